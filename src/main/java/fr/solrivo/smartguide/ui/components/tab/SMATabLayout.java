package fr.solrivo.smartguide.ui.components.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.utils.Utils;

/**
 * Barre d'onglets construite par appels chaînés (titres, icônes, couleurs, taille, police) puis create(mode).
 * Chaque onglet porte sa propre vue icône + titre : TabLayout remet sinon la taille de texte de son thème à la mesure.
 */
public class SMATabLayout extends TabLayout {

    private static final int ICON_SIZE_DP = 24;

    private List<String> titles = new ArrayList<>();
    private List<Drawable> icons = new ArrayList<>();
    private ColorStateList titleColors;
    private int textSize;
    private Typeface typeface;

    public SMATabLayout(Context context) {
        super(context);
    }

    public SMATabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMATabLayout titles(List<String> titles) {
        this.titles = titles != null ? titles : new ArrayList<>();
        return this;
    }

    public SMATabLayout icons(List<Drawable> icons) {
        this.icons = icons != null ? icons : new ArrayList<>();
        return this;
    }

    /**
     * @param colors couleur du titre, selon state_selected
     */
    public SMATabLayout stateListColorTitle(ColorStateList colors) {
        this.titleColors = colors;
        return this;
    }

    /**
     * Le pager sélectionne l'onglet de la page affichée.
     */
    public SMATabLayout viewPager(SMAViewPager pager) {
        if (pager != null)
            pager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(this));
        return this;
    }

    /**
     * @param textSize taille du titre en sp
     */
    public SMATabLayout textSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * @param typeface police des titres, null pour celle par défaut
     */
    public SMATabLayout typeFace(Typeface typeface) {
        this.typeface = typeface;
        applyTitleStyle();
        return this;
    }

    /**
     * Recrée un onglet par titre, avec son icône si elle existe.
     */
    public void create(SMATabMode mode) {
        // create() can be called again. Old tabs are removed first so the tabs are not duplicated.
        removeAllTabs();
        // Only VERTICAL stacks the title under the icon. Any other value, null included, sets
        // inline labels.
        setInlineLabel(mode != SMATabMode.VERTICAL);
        // les icônes gardent les couleurs de leurs fichiers
        setTabIconTint(null);
        for (int i = 0; i < titles.size(); i++) {
            // The custom view is set before setText and setIcon, so TabLayout fills its
            // android.R.id.icon and android.R.id.text1 children rather than its default views.
            Tab tab = newTab().setCustomView(createTabView());
            tab.setText(titles.get(i));
            // If there are fewer icons than titles, the remaining tabs have no icon. Extra icons
            // are ignored.
            if (i < icons.size())
                tab.setIcon(icons.get(i));
            addTab(tab);
        }
        // Styling only reaches existing tabs. Colors and text size given before create() take
        // effect here, while typeFace also restyles tabs immediately.
        applyTitleStyle();
    }

    /**
     * Vue d'un onglet : les ids android.R.id.icon et android.R.id.text1 sont remplis par TabLayout.
     */
    private View createTabView() {
        LinearLayout tabView = new LinearLayout(getContext());
        tabView.setOrientation(LinearLayout.VERTICAL);
        tabView.setGravity(Gravity.CENTER);

        ImageView icon = new ImageView(getContext());
        icon.setId(android.R.id.icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int iconSize = Utils.dpToPx(getContext(), ICON_SIZE_DP);
        tabView.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView title = new TextView(getContext());
        title.setId(android.R.id.text1);
        title.setGravity(Gravity.CENTER);
        // Long titles stay on one line and end with an ellipsis instead of growing the tab.
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        tabView.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return tabView;
    }

    private void applyTitleStyle() {
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            if (tab == null || tab.getCustomView() == null)
                continue;
            TextView title = tab.getCustomView().findViewById(android.R.id.text1);
            if (titleColors != null)
                title.setTextColor(titleColors);
            // A size of 0 or less keeps the TextView's default size.
            if (textSize > 0)
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // The typeface is always applied, so null resets titles to the default font.
            title.setTypeface(typeface);
        }
    }
}
