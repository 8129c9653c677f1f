/*
 * Base for fragments that show a configurable list or grid of rows. Subclasses supply the rows
 * through getDataView and handle taps in onItemClick, while this class reads all styling from the
 * view controller description passed in the fragment arguments. onCreateView runs
 * initContentViews, which hands the rows and a bind callback to the list view and sets up the
 * filter bar, then initDesign, which copies colours, fonts, sizes and margins into the style
 * fields, then initListView for grid margins. Each row bound later goes through onBindView, which
 * picks a bind method by the row's layout resource and reads the style fields at that moment.
 * While resumed, the fragment listens for tour changes and reloads the rows and the filter-bar
 * count.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.TourChangedListener;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.FormattedHtmlText;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;

import java.util.List;
import java.util.Objects;

import org.slf4j.LoggerFactory;

import timber.log.Timber;

public abstract class ListFragment extends BaseFragment implements TourChangedListener {

    private final String TAG = "ListFragment";

    /**
     * Set in initContentViews from R.id.list, and only when a view controller is present in the
     * arguments.
     */
    protected SMAListView listView;
    /**
     * Root view inflated in onCreateView; every findViewById in the init methods and in
     * onTourChangedListener searches it, so it must be set before they run.
     */
    protected View view;

    /**
     * Read from the "extra_view_controller" argument; every style and column setting comes from
     * its getDescription lookups, keyed by string resources.
     */
    protected ViewControllerDescription viewController;
    /**
     * Column count from the grid-column key. A value above 1 turns on the grid margins in
     * initListView and swaps the separator touch listener for the image-dimming one.
     */
    protected int nbColumns = 1;

    /**
     * The defaults below stay in force for any key the view controller lacks, since initDesign
     * assigns a field only when its lookup is non-null. BACKGROUND_COLOR starts null, so no
     * background colour is applied unless one is configured; BACKGROUND_IMAGE starts empty, which
     * initDesign treats as no image.
     */
    protected String BACKGROUND_COLOR, BACKGROUND_IMAGE = "";
    /**
     * Either empty, which makes setBackground use LIST_BACKGROUND_CELLS_COLOR, or an asset base
     * name used for per-tour and per-point file lookups; a value starting with '#' sets no cell
     * background at all.
     */
    protected String LIST_BACKGROUND_CELLS_IMAGE = "";
    /**
     * Must contain a '#', because setBackground splits on it to build the pressed colour.
     */
    protected String LIST_BACKGROUND_CELLS_COLOR = "#ffffff";
    protected String LIST_COLOR_TITLE = "#000000";
    protected String LIST_COLOR_SUBTITLE = "#989898";
    protected String LIST_FILTER_BACKGROUND = "#F1F1F1";
    protected String LIST_FILTER_TEXT = "#000000";
    protected String LIST_FONT_TITLE = null;
    protected String LIST_FONT_SUBTITLE = null;
    /**
     * Sizes passed to setTextSize, which reads them as scaled pixels; 0 skips the call.
     */
    protected int LIST_SIZE_TITLE = 15;
    protected int LIST_SIZE_SUBTITLE = 12;
    /**
     * Cell icon asset; a sibling named "<base>_selected.png" is used for the pressed state when it
     * exists.
     */
    protected String LIST_FILE_ICON = "icon_cellule.png";
    /**
     * 1 and 2 pick fit-centre and fit-start; 0 and any other value give centre crop, see
     * setImageScaleType.
     */
    protected int IMAGE_SCALE_TYPE = 0;
    /**
     * Converted from dp in bindDefault, but bindDefaultGrid passes the raw number as pixels.
     */
    protected int IMAGE_CORNER_RADIUS = 0;
    /**
     * Margin in dp around images and at the start of separators. initListView splits it between
     * the grid's left and right margins, and bindDefaultGrid uses the raw number as pixel padding.
     */
    protected int IMAGE_MARGIN = 10;
    /**
     * 0 means unset. bindDefault replaces it with 96 the first time it binds a row with an image,
     * and the field keeps that value afterwards.
     */
    protected int IMAGE_SIZE = 0;
    protected String LIST_HEADER_BACKGROUND = "#000000";
    /**
     * Header height in dp, used by bindHeader to derive vertical padding; 0 skips the padding.
     */
    protected int LIST_HEADER_SIZE = 20;
    protected String LIST_HEADER_TEXT_COLOR = "#ffffff";
    protected String LIST_HEADER_TEXT_FONT = null;
    protected int LIST_HEADER_TEXT_SIZE = 12;
    /**
     * Null or empty leaves the separator colour unchanged while the row is pressed.
     */
    protected String LIST_SEPARATOR_COLOR_ACTIVE = null;
    protected String LIST_SEPARATOR_COLOR = null;
    protected String LIST_GLOSSARY_COLOR_CARD = "#ffffff";
    protected String LIST_GLOSSARY_COLOR_CARD_SELECTED = "#cccccc";
    protected String PINTEREST_CARD_BACKGROUND = "#ffffff";
    protected View backgroundView;
    /**
     * Separator height in pixels. -1 means unset: setSeparator then keeps the layout's height, and
     * bindDefault counts it as 0.5 dp below the image card.
     */
    protected int LIST_SEPARATOR_HEIGHT = -1;
    /**
     * 1 shows a styled separator; any other value makes it invisible while keeping its space.
     */
    protected int SEPARATOR_STYLE = 1;
    private FormattedHtmlText formattedHtmlText;
    /**
     * Index appended to "ACTIVE_TAGS_" to pick which set of active filter tags decides whether the
     * filter bar shows.
     */
    protected int filterIdx = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(getLayout(), container, false);

        // The listener is added only for the span of the init calls and removed before returning;
        // onResume adds it again for the time the fragment is visible, and onPause removes it.
        AppContent.getInstance().addTourChangedListener(this);

        // Order matters. initContentViews reads the view controller and registers the bind
        // callback. initDesign then fills the style fields, which the callback reads at bind time.
        // initListView needs both nbColumns and IMAGE_MARGIN.
        initContentViews();
        initDesign(this.getClass().getSimpleName());
        initListView();

        AppContent.getInstance().removeTourChangedListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so tour changes only reach this fragment while it is
        // resumed.
        AppContent.getInstance().addTourChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppContent.getInstance().removeTourChangedListener(this);
    }

    @Override
    protected void initContentViews() {
        // Arguments may be absent; viewController then stays as it was. If it is still null, the
        // whole setup below is skipped and only an error is logged.
        final Bundle args = getArguments();
        if (args != null) {
            this.viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }
        if (this.viewController != null) {
            this.listView = view.findViewById(R.id.list);
            // The grid-column value is cast to Integer, so the description must hold an Integer
            // for this key; an absent key means one column.
            this.nbColumns = (this.viewController.getDescription(resourceString(R.string.list_int_grid_column)) != null) ? (Integer) this.viewController.getDescription(resourceString(R.string.list_int_grid_column)) : 1;
            // Created here from the activity and used by every bind method that shows a subtitle,
            // so binding depends on this branch having run.
            formattedHtmlText = new FormattedHtmlText(requireActivity());
            // The filter index picks which active-tag set the filter bar checks, here and in
            // onTourChangedListener.
            if (this.viewController.getDescription(resourceString(R.string.list_filter_controller_idx)) != null)
                filterIdx = (int) this.viewController.getDescription(resourceString(R.string.list_filter_controller_idx));

            final List<SMADataView> dataView = getDataView();
            // This count is taken once, here, for the result count shown in the filter bar. The
            // last card in bindCard is found from the rows bound now, which a tour change reloads.
            final int sizeFilterList = dataView.size();
            // The callback runs for each row the list binds. It passes the adapter's current item
            // count as the size bindCard compares positions to, then sets click and touch
            // listeners on the row view each time it is bound.
            this.listView.initData(this.nbColumns, dataView, (rowView, row) -> {
                onBindView(rowView, row, this.listView.getAdapter().getItemCount());

                // The click listener removes itself after its first call, so the same bound view
                // ignores further taps until the callback binds it again.
                rowView.setOnClickListener(v -> {
                    onItemClick(row);
                    rowView.setOnClickListener(null);
                });

                // Colours the row's separator while pressed. ACTION_DOWN applies the active colour
                // when one is set, and UP or CANCEL restores the configured colour or light_grey.
                // Returning false leaves the event to the view's own handling.
                rowView.setOnTouchListener((v, event) -> {
                    final View separator = v.findViewById(R.id.row_separator);
                    if (separator != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (LIST_SEPARATOR_COLOR_ACTIVE != null && !LIST_SEPARATOR_COLOR_ACTIVE.isEmpty())
                                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR_ACTIVE));
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                // Only UP counts as a tap; CANCEL just restores the colour.
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                    v.performClick();
                                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));
                                else
                                    separator.setBackgroundColor(getResources().getColor(R.color.light_grey));
                                break;
                        }
                    }
                    return false;
                });

                // A view keeps only one touch listener, so in a grid this one replaces the
                // separator listener above. Grid cells dim their image while pressed and leave
                // separators untouched.
                if (this.nbColumns > 1) {
                    rowView.setOnTouchListener((v, event) -> {
                        final ImageView imageView = v.findViewById(R.id.row_image);
                        // a cell whose image is not loaded (yet) has nothing to dim
                        if (imageView != null && imageView.getDrawable() != null) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // 0x77000000 lays semi-transparent black over the image (alpha
                                    // 0x77 = 119/255), which darkens it while pressed. The filter
                                    // is cleared on UP and CANCEL.
                                    imageView.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                    // invalidate redraws the image so the filter change shows at
                                    // once.
                                    imageView.invalidate();
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    if (event.getAction() == MotionEvent.ACTION_UP)
                                        v.performClick();
                                    imageView.getDrawable().clearColorFilter();
                                    imageView.invalidate();
                                    break;
                            }
                        }
                        return false;
                    });
                }
            });

            // When the bar shows, it takes the configured colours and a plural "matching result"
            // text built from the row count. For example, 3 rows give the quantity string for 3
            // with 3 as its argument. Both colours go through Color.parseColor, which throws on an
            // invalid colour string.
            final RelativeLayout filterLayout = view.findViewById(R.id.filter_bar);
            if (this.viewController.getDescription(resourceString(R.string.list_filter_background_color)) != null)
                LIST_FILTER_BACKGROUND = (String) this.viewController.getDescription(resourceString(R.string.list_filter_background_color));

            if (this.viewController.getDescription(resourceString(R.string.list_filter_text_color)) != null)
                LIST_FILTER_TEXT = (String) this.viewController.getDescription(resourceString(R.string.list_filter_text_color));

            // Stays true when the app content is null or the tag list for "ACTIVE_TAGS_" +
            // filterIdx (for example "ACTIVE_TAGS_0" by default) is empty; the bar is hidden only
            // in that case.
            boolean noActiveFilterTag = true;

            if(AppContent.getInstance() != null) {
                if (!AppContent.getInstance().getActiveTags("ACTIVE_TAGS_" + filterIdx).isEmpty())
                    noActiveFilterTag = false;
            }
            if (!noActiveFilterTag) {
                filterLayout.setBackgroundColor(Color.parseColor(LIST_FILTER_BACKGROUND));
                ((TextView) view.findViewById(R.id.filter_result_text)).setTextColor(Color.parseColor(LIST_FILTER_TEXT));
                ((TextView) view.findViewById(R.id.filter_result_text)).setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT, sizeFilterList, sizeFilterList));
            } else
                filterLayout.setVisibility(View.GONE);
        } else {
            // The same error goes to both Timber and SLF4J, and onCreateView still returns the
            // inflated view.
            Timber.tag(TAG).e("Error initContentViews : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initContentViews : No view controller in structure");
        }
    }

    @Override
    public void onTourChangedListener() {
        // getDataView runs twice: once for the rows handed to reloadData and once for the count
        // shown in the filter bar.
        listView.reloadData(getDataView());
        final int sizeFilterList = getDataView().size();
        boolean noActiveFilterTag = true;
        if(AppContent.getInstance() != null) {
            if (!AppContent.getInstance().getActiveTags("ACTIVE_TAGS_" + filterIdx).isEmpty())
                noActiveFilterTag = false;
        }
        // Unlike initContentViews, this also makes the bar visible again when tags become active,
        // and it keeps the colours set at creation.
        view.findViewById(R.id.filter_bar).setVisibility(noActiveFilterTag ? View.GONE : View.VISIBLE);
        if (!noActiveFilterTag)
            ((TextView) view.findViewById(R.id.filter_result_text)).setText(requireActivity().getResources().getQuantityString(R.plurals.MATCHING_RESULT, sizeFilterList, sizeFilterList));

    }

    @Override
    protected void initDesign(String currentPageName) {

        // The view controller is read again only if initContentViews did not set it, so in the
        // onCreateView order both methods use the same object.
        final Bundle args = getArguments();
        if (args != null && this.viewController == null) {
            this.viewController = (ViewControllerDescription) args.getSerializable("extra_view_controller");
        }

        if (this.viewController != null) {
            // Each block below copies one key into its field only when the description holds a
            // value. Int keys are cast, so they must hold Integers, and colour keys are later
            // parsed with Color.parseColor.
            if (this.viewController.getDescription(resourceString(R.string.list_int_image_scale_type)) != null)
                IMAGE_SCALE_TYPE = (int) this.viewController.getDescription(resourceString(R.string.list_int_image_scale_type));

            if (this.viewController.getDescription(resourceString(R.string.list_int_image_radius)) != null)
                IMAGE_CORNER_RADIUS = (int) this.viewController.getDescription(resourceString(R.string.list_int_image_radius));

            // An explicit margin wins. Otherwise cell type 2 forces a zero margin, and any other
            // cell type keeps the default 10.
            if (this.viewController.getDescription(resourceString(R.string.list_int_image_margin)) != null) {
                IMAGE_MARGIN = (int) this.viewController.getDescription(resourceString(R.string.list_int_image_margin));
            } else if (this.viewController.getDescription(resourceString(R.string.list_cell_type)) != null && (int) this.viewController.getDescription(resourceString(R.string.list_cell_type)) == 2)
                IMAGE_MARGIN = 0;

            if (this.viewController.getDescription(resourceString(R.string.list_int_image_size)) != null)
                IMAGE_SIZE = (int) this.viewController.getDescription(resourceString(R.string.list_int_image_size));

            if (this.viewController.getDescription(resourceString(R.string.list_bkg_cell_image)) != null)
                LIST_BACKGROUND_CELLS_IMAGE = (String) this.viewController.getDescription(resourceString(R.string.list_bkg_cell_image));

            if (this.viewController.getDescription(resourceString(R.string.list_bkg_cell_color)) != null)
                LIST_BACKGROUND_CELLS_COLOR = (String) this.viewController.getDescription(resourceString(R.string.list_bkg_cell_color));

            if (this.viewController.getDescription(resourceString(R.string.list_color_card_bkg)) != null)
                LIST_GLOSSARY_COLOR_CARD = (String) this.viewController.getDescription(resourceString(R.string.list_color_card_bkg));

            if (this.viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg)) != null)
                LIST_GLOSSARY_COLOR_CARD_SELECTED = (String) this.viewController.getDescription(resourceString(R.string.list_color_card_selected_bkg));

            if (this.viewController.getDescription(resourceString(R.string.list_color_cell_title)) != null)
                LIST_COLOR_TITLE = (String) this.viewController.getDescription(resourceString(R.string.list_color_cell_title));

            if (this.viewController.getDescription(resourceString(R.string.list_color_cell_subtitle)) != null)
                LIST_COLOR_SUBTITLE = (String) this.viewController.getDescription(resourceString(R.string.list_color_cell_subtitle));

            if (this.viewController.getDescription(resourceString(R.string.list_font_cell_title)) != null)
                LIST_FONT_TITLE = (String) this.viewController.getDescription(resourceString(R.string.list_font_cell_title));

            if (this.viewController.getDescription(resourceString(R.string.list_font_cell_subtitle)) != null)
                LIST_FONT_SUBTITLE = (String) this.viewController.getDescription(resourceString(R.string.list_font_cell_subtitle));

            // Title and subtitle sizes pass through Utils correction methods before being stored,
            // unlike the header text size, which is stored as given.
            if (this.viewController.getDescription(resourceString(R.string.list_size_cell_title)) != null)
                LIST_SIZE_TITLE = Utils.getCorrectedTitleFontSize((int) this.viewController.getDescription(resourceString(R.string.list_size_cell_title)));

            if (this.viewController.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null)
                LIST_SIZE_SUBTITLE = Utils.getCorrectedDefaultFontSize((int) this.viewController.getDescription(resourceString(R.string.list_size_cell_subtitle)));

            if (this.viewController.getDescription(resourceString(R.string.list_bkg_header)) != null)
                LIST_HEADER_BACKGROUND = (String) this.viewController.getDescription(resourceString(R.string.list_bkg_header));

            if (this.viewController.getDescription(resourceString(R.string.list_color_header_text)) != null)
                LIST_HEADER_TEXT_COLOR = (String) this.viewController.getDescription(resourceString(R.string.list_color_header_text));

            if (this.viewController.getDescription(resourceString(R.string.list_font_header_text)) != null)
                LIST_HEADER_TEXT_FONT = (String) this.viewController.getDescription(resourceString(R.string.list_font_header_text));

            if (this.viewController.getDescription(resourceString(R.string.list_size_header_text)) != null)
                LIST_HEADER_TEXT_SIZE = (int) this.viewController.getDescription(resourceString(R.string.list_size_header_text));

            if (this.viewController.getDescription(resourceString(R.string.list_size_header)) != null)
                LIST_HEADER_SIZE = (int) this.viewController.getDescription(resourceString(R.string.list_size_header));

            if (this.viewController.getDescription(resourceString(R.string.list_file_cell_icon)) != null)
                LIST_FILE_ICON = (String) this.viewController.getDescription(resourceString(R.string.list_file_cell_icon));

            // The colour is applied first and then replaced by the image if one is configured,
            // since setBackground replaces a view's previous background.
            backgroundView = view.findViewById(R.id.background);
            if (this.viewController.getDescription(resourceString(R.string.list_background_image)) != null)
                BACKGROUND_IMAGE = (String) this.viewController.getDescription(resourceString(R.string.list_background_image));

            if (this.viewController.getDescription(resourceString(R.string.list_background_color)) != null)
                BACKGROUND_COLOR = (String) this.viewController.getDescription(resourceString(R.string.list_background_color));

            if (BACKGROUND_COLOR != null)
                backgroundView.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));

            if (BACKGROUND_IMAGE != null && !BACKGROUND_IMAGE.equals("")) {
                backgroundView.setBackground(assetManager.getDrawable(BACKGROUND_IMAGE));
            }

            if (this.viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background)) != null)
                PINTEREST_CARD_BACKGROUND = (String) this.viewController.getDescription(resourceString(R.string.list_color_pinterest_card_background));

            if (this.viewController.getDescription(resourceString(R.string.list_separator_color)) != null)
                LIST_SEPARATOR_COLOR = (String) this.viewController.getDescription(resourceString(R.string.list_separator_color));

            if (this.viewController.getDescription(resourceString(R.string.list_separator_color_active)) != null)
                LIST_SEPARATOR_COLOR_ACTIVE = (String) this.viewController.getDescription(resourceString(R.string.list_separator_color_active));

            // toString accepts both numeric and string values. Text that is not an integer is
            // logged, and LIST_SEPARATOR_HEIGHT keeps -1.
            if (this.viewController.getDescription(resourceString(R.string.list_separator_height)) != null) {
                try {
                    LIST_SEPARATOR_HEIGHT = Integer.parseInt(this.viewController.getDescription(resourceString(R.string.list_separator_height)).toString());
                } catch (NumberFormatException e) {
                    Timber.tag(TAG).d("Structure : separatorHeight is not an integer ( " + e + " )");
                }
            }

            if (this.viewController.getDescription(resourceString(R.string.list_separator_style)) != null)
                SEPARATOR_STYLE = (int) this.viewController.getDescription(resourceString(R.string.list_separator_style));
        } else {
            Timber.tag(TAG).e("Error initDesign : No view controller in structure");
            LoggerFactory.getLogger(ListFragment.class).error("Error initDesign : No view controller in structure");
        }
    }

    private void initListView() {
        // Grid only: the list gets half of IMAGE_MARGIN, converted from dp, on its left and right.
        // For example, 10 dp at density 2 gives 20 px, so 10 px per side.
        if (this.nbColumns > 1) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            layoutParams.setMargins(Utils.dpToPx(requireActivity(), IMAGE_MARGIN) / 2, 0, Utils.dpToPx(requireActivity(), IMAGE_MARGIN) / 2, 0);
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Picks a bind method by the row's layout resource. Layouts not listed here, such as
     * list_main_default_no_margin_image from getCellLayout type 6, fall back to bindDefault. An
     * OutOfMemoryError during binding is caught, its trace printed and a collection requested,
     * leaving the row partly bound.
     */
    public void onBindView(View view, SMADataView row, int sizeFilterList) {
        try {
            if (row.resourceViewIdx == R.layout.list_row_header)
                this.bindHeader(view, row);
            else if (row.resourceViewIdx == R.layout.list_row_default)
                this.bindDefault(view, row);
            else if (row.resourceViewIdx == R.layout.list_row_card)
                this.bindCard(view, row, sizeFilterList);
            else if (row.resourceViewIdx == R.layout.list_row_menu || row.resourceViewIdx == R.layout.list_row_simple)
                this.bindMenu(view, row);
            else if (row.resourceViewIdx == R.layout.list_row_card_lexique)
                this.bindLexique(view, row);
            else if (row.resourceViewIdx == R.layout.list_grid_default)
                this.bindDefaultGrid(view, row);
            else if (row.resourceViewIdx == R.layout.list_row_no_image)
                this.bindNoImage(view, row);
            else if (row.resourceViewIdx == R.layout.list_row_pinterest)
                bindPinterestList(view, row);
            else this.bindDefault(view, row);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    /**
     * Rows to show; called once in initContentViews and twice on each tour change.
     */
    public abstract List<SMADataView> getDataView();

    /**
     * Called when a bound row view is tapped, with the row it was bound to.
     */
    public abstract void onItemClick(final SMADataView row);

    /**
     * A subclass may return another layout, but it must hold the ids this class looks up: list,
     * filter_bar, filter_result_text and background.
     */
    protected int getLayout() {
        return R.layout.fragment_list;
    }

    /**
     * Maps a cell type number to a row layout. 1 and every unlisted number give list_row_default,
     * and 101 gives the grid cell.
     */
    protected int getCellLayout(int type) {
        switch (type) {
            case 0:
                return R.layout.list_row_header;
            case 2:
                return R.layout.list_row_card;
            case 3:
                return R.layout.list_row_menu;
            case 4:
                return R.layout.list_row_card_lexique;
            case 5:
                return R.layout.list_row_no_image;
            case 6:
                return R.layout.list_main_default_no_margin_image;
            case 7:
                return R.layout.list_row_pinterest;
            case 8:
                return R.layout.list_row_simple;
            case 101:
                return R.layout.list_grid_default;
            default:
                return R.layout.list_row_default;
        }
    }

    /**
     * Builds a pressed/normal background for a row, and with an image base name the most specific
     * existing asset wins. For base "cell.png", tour 2 and point 5, it tries cell_tour2_poi5.png,
     * then cell_poi5.png, then cell_tour2.png, then cell.png. Each pressed state uses the same
     * name with _active before .png, and the indices must be Integers when present.
     */
    private void setBackground(Object tourSimpleIdx, Object poiSimpleIdx, LinearLayout viewLinearLayout) {
        String file, active;
        if (LIST_BACKGROUND_CELLS_IMAGE != null && !LIST_BACKGROUND_CELLS_IMAGE.equals("")) {
            // A value starting with '#' enters neither branch, so the row keeps its layout
            // background.
            if (!LIST_BACKGROUND_CELLS_IMAGE.startsWith("#")) {
                String fileRoot = LIST_BACKGROUND_CELLS_IMAGE;
                // Only a .png suffix is stripped, and the split keeps the text before the first
                // dot. A name without .png is used whole, so "cell" becomes "cell.png".
                if (fileRoot.endsWith(".png"))
                    fileRoot = fileRoot.split("\\.")[0];

                // Both indices are needed for the per-tour and per-point lookups; with either one
                // missing, only the base file is used.
                if (tourSimpleIdx != null && poiSimpleIdx != null) {
                    String tour = "_tour" + (int) tourSimpleIdx;
                    String poi = "_poi" + (int) poiSimpleIdx;
                    if (assetManager.exists(fileRoot + tour + poi + ".png")) {
                        file = fileRoot + tour + poi + ".png";
                        active = fileRoot + tour + poi + "_active.png";
                    } else if (assetManager.exists(fileRoot + poi + ".png")) {
                        file = fileRoot + poi + ".png";
                        active = fileRoot + poi + "_active.png";
                    } else if (assetManager.exists(fileRoot + tour + ".png")) {
                        file = fileRoot + tour + ".png";
                        active = fileRoot + tour + "_active.png";
                    } else {
                        file = fileRoot + ".png";
                        active = fileRoot + "_active.png";
                    }
                } else {
                    file = fileRoot + ".png";
                    active = fileRoot + "_active.png";
                }

                viewLinearLayout.setBackground(assetManager.getStateListDrawable().pressed(active).inverse(file));
            }
        } else {
            // The pressed colour is the cell colour with alpha 0xcc (204/255), so "#ffffff"
            // becomes "#ccffffff". The colour must contain '#' and carry no alpha of its own for
            // the result to parse.
            final String colorOpacity = "#cc" + LIST_BACKGROUND_CELLS_COLOR.split("#")[1];
            viewLinearLayout.setBackground(assetManager.getStateListDrawable().pressed(colorOpacity).inverse(LIST_BACKGROUND_CELLS_COLOR));
        }
    }

    /**
     * Headers take a colour or asset background, the header font settings, and padding derived
     * from the header height; they are made non-clickable and disabled.
     */
    private void bindHeader(final View view, final SMADataView row) {
        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (LIST_HEADER_BACKGROUND != null) {
            // A value starting with '#' is a colour; anything else is an asset name.
            if (LIST_HEADER_BACKGROUND.startsWith("#"))
                viewLinearLayout.setBackground(assetManager.getColorDrawable(LIST_HEADER_BACKGROUND));
            else
                viewLinearLayout.setBackground(assetManager.getDrawable(LIST_HEADER_BACKGROUND));
        }
        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null)
                textTitle.setText(row.getTitle());

            if (LIST_HEADER_TEXT_FONT != null)
                textTitle.setTypeface(assetManager.getTypeFace(LIST_HEADER_TEXT_FONT));

            if (LIST_HEADER_TEXT_COLOR != null)
                textTitle.setTextColor(Color.parseColor(LIST_HEADER_TEXT_COLOR));

            if (LIST_HEADER_TEXT_SIZE != 0)
                textTitle.setTextSize(LIST_HEADER_TEXT_SIZE);
        }
        if (LIST_HEADER_SIZE != 0) {
            // The padding mixes pixels with the text size number. A 20 dp header at density 2 is
            // 40 px; minus 12 gives 28, so 14 px above and below.
            final int verticalPadding = (Utils.dpToPx(requireActivity(), LIST_HEADER_SIZE) - LIST_HEADER_TEXT_SIZE) / 2;
            viewLinearLayout.setPadding(0, verticalPadding, 0, verticalPadding);
        }
        view.setClickable(false);
        view.setEnabled(false);
    }

    /**
     * Binds the standard row: background via setBackground, an optional image sized inside an
     * image card, title, subtitle, cell icon, separator and a tag cover image.
     */
    private void bindDefault(final View view, final SMADataView row) {

        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (viewLinearLayout != null)
            setBackground(row.get("tourIdx"), row.get("idx"), viewLinearLayout);

        final ImageView imageContent = view.findViewById(R.id.row_image);

        // A null or empty image name hides the ImageView, and the card sizing below then does not
        // run.
        if (row.getImage() != null && !row.getImage().equals("")) {
            imageContent.setVisibility(View.VISIBLE);

            setImageScaleType(imageContent);

            // Names starting with "http" are loaded by Glide from the URL. Others are resolved to
            // an asset drawable through Utils.getImageNameToLoad, here with 1 as its second
            // argument.
            if (row.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(row.getImage())
                        .into(imageContent);
            } else {
                final SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(row.getImage(), 1, assetManager));
                Glide.with(requireActivity())
                        .load(drawable)
                        .into(imageContent);
            }

            final CardView imageCard = view.findViewById(R.id.image_card);

            if (IMAGE_SIZE == 0)
                IMAGE_SIZE = 96;

            // The separator height is added below the image card so the image clears the
            // separator; unset (-1) counts as 0.5 dp.
            int separatorHeight = (LIST_SEPARATOR_HEIGHT == -1) ? Utils.dpToPx(requireActivity(), 0.5f) : LIST_SEPARATOR_HEIGHT;

            if (imageCard != null) {
                final ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) imageCard.getLayoutParams();
                final ViewGroup.LayoutParams imageParams = imageContent.getLayoutParams();
                // With a margin, the image side shrinks by one margin. IMAGE_SIZE 96 and margin 10
                // at density 2 give 20 px card margins (plus the separator height at the bottom)
                // and a 192 - 20 = 172 px square image. Without one, the card gets only an 8 dp
                // right gap and the image the full 192 px.
                if (IMAGE_MARGIN != 0) {
                    int margin = Utils.dpToPx(requireActivity(), IMAGE_MARGIN);
                    cardParams.setMargins(margin, margin, margin, margin + separatorHeight);
                    imageParams.height = Utils.dpToPx(requireActivity(), IMAGE_SIZE) - margin;
                    imageParams.width = Utils.dpToPx(requireActivity(), IMAGE_SIZE) - margin;
                } else {
                    cardParams.setMargins(0, 0, Utils.dpToPx(requireActivity(), 8.0f), separatorHeight);
                    imageParams.height = Utils.dpToPx(requireActivity(), IMAGE_SIZE);
                    imageParams.width = Utils.dpToPx(requireActivity(), IMAGE_SIZE);
                }
                imageCard.setLayoutParams(cardParams);
                // The corner radius is converted from dp here, unlike in bindDefaultGrid.
                imageCard.setRadius(Utils.dpToPx(requireActivity(), IMAGE_CORNER_RADIUS));
                imageContent.setLayoutParams(imageParams);
            }
        } else {
            imageContent.setVisibility(View.GONE);
        }

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null) {
                // Titles are parsed as HTML, so markup in the title is rendered rather than shown
                // as text.
                textTitle.setText(Html.fromHtml(row.getTitle()));
            }
            if (LIST_FONT_TITLE != null) {
                textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            }
            if (LIST_COLOR_TITLE != null) {
                textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            }
            if (LIST_SIZE_TITLE != 0) {
                textTitle.setTextSize(LIST_SIZE_TITLE);
            }
        }

        final TextView textSubtitle = view.findViewById(R.id.row_subtitle);
        if (textSubtitle != null) {
            if (row.getSubtitle() != null && !row.getSubtitle().isEmpty()) {
                // A literal backslash followed by n, as two characters in the subtitle, becomes
                // the system line separator before HTML formatting.
                String text = row.getSubtitle().replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
                textSubtitle.setText(formattedHtmlText.getFormattedHtmlText(text));
                if (LIST_FONT_SUBTITLE != null)
                    textSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if (LIST_COLOR_SUBTITLE != null)
                    textSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if (LIST_SIZE_SUBTITLE != 0) {
                    textSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
                }
            } else
                textSubtitle.setVisibility(View.GONE);
        }
        final ImageView iconImage = view.findViewById(R.id.row_icon);
        // For "icon_cellule.png" the pressed asset is "icon_cellule_selected.png"; without it, the
        // plain icon is used in all states. The icon view must exist in the layout whenever
        // LIST_FILE_ICON is set.
        if (LIST_FILE_ICON != null) {
            if (assetManager.exists(LIST_FILE_ICON.split("\\.")[0] + "_selected.png"))
                iconImage.setImageDrawable(assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png").inverse(LIST_FILE_ICON));
            else
                iconImage.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        setSeparator(view);

        // Only the first tag picks the cover image, named "cover_image_tag_<tag>.png"; TAGS must
        // hold a String array when present.
        final ImageView coverImageTags = view.findViewById(R.id.row_tag_image);
        final String[] t = (String[]) row.get("TAGS");
        if (t != null && t.length >= 1) {
            if (coverImageTags != null)
                coverImageTags.setBackground(assetManager.getDrawable("cover_image_tag_" + t[0] + ".png"));
        }
    }


    /**
     * Same steps as bindDefault, without any image handling.
     */
    private void bindNoImage(final View view, final SMADataView row) {
        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (viewLinearLayout != null)
            setBackground(row.get("tourIdx"), row.get("idx"), viewLinearLayout);

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null) {
                textTitle.setText(Html.fromHtml(row.getTitle()));
            }

            if (LIST_FONT_TITLE != null) {
                textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            }

            if (LIST_COLOR_TITLE != null) {
                textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            }

            if (LIST_SIZE_TITLE != 0) {
                textTitle.setTextSize(LIST_SIZE_TITLE);
            }
        }

        final TextView textSubtitle = view.findViewById(R.id.row_subtitle);
        if (textSubtitle != null) {
            if (row.getSubtitle() != null && !row.getSubtitle().isEmpty()) {
                String text = row.getSubtitle().replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
                textSubtitle.setText(formattedHtmlText.getFormattedHtmlText(text));
                if (LIST_FONT_SUBTITLE != null)
                    textSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if (LIST_COLOR_SUBTITLE != null)
                    textSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if (LIST_SIZE_SUBTITLE != 0) {
                    textSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
                }
            } else
                textSubtitle.setVisibility(View.GONE);
        }
        final ImageView iconImage = view.findViewById(R.id.row_icon);
        if (LIST_FILE_ICON != null) {
            if (assetManager.exists(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")) {
                iconImage.setImageDrawable(assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png").inverse(LIST_FILE_ICON));
            } else
                iconImage.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        setSeparator(view);

        final ImageView coverImageTags = view.findViewById(R.id.row_tag_image);
        final String[] t = (String[]) row.get("TAGS");
        if (t != null && t.length >= 1) {
            if (coverImageTags != null) {
                coverImageTags.setBackground(assetManager.getDrawable("cover_image_tag_" + t[0] + ".png"));
            }
        }
    }

    /**
     * Binds a card row: background, 15 dp card margins, optional image, title, subtitle, icon and
     * tag cover. Unlike bindDefault, it sets no separator.
     */
    private void bindCard(final View view, final SMADataView row, int sizeFilterList) {
        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (viewLinearLayout != null) {
            setBackground(row.get("tourIdx"), row.get("idx"), viewLinearLayout);
        }

        final CardView card = view.findViewById(R.id.card);
        if (card != null) {
            // New RelativeLayout params replace the card's own, so the card's parent must be a
            // RelativeLayout for them to take effect.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int cardMargin = Utils.dpToPx(requireActivity(), 15.0f);
            // Only the last row also gets a 15 dp bottom margin. The row's position is compared
            // with the count passed from the bind callback, so with 4 rows, position 3 gets it.
            if (row.getInt("position") == sizeFilterList - 1)
                layoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
            else
                layoutParams.setMargins(cardMargin, cardMargin, cardMargin, 0);

            card.setLayoutParams(layoutParams);
        }

        final ImageView imageContent = view.findViewById(R.id.row_image);
        if (row.getImage() != null && !row.getImage().equals("")) {
            imageContent.setVisibility(View.VISIBLE);
            setImageScaleType(imageContent);
            // Only locally loaded images get the square-format pass below; URL images keep their
            // layout size.
            if (row.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(row.getImage())
                        .into(imageContent);
            } else {
                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(row.getImage(), 1, assetManager));
                Glide.with(requireActivity())
                        .load(drawable)
                        .into(imageContent);

                // With format 1, the image is made square at its next draw by setting its height to
                // its current width. The listener then removes itself, so rebinding a card while
                // scrolling adds none that stays.
                imageContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        imageContent.getViewTreeObserver().removeOnPreDrawListener(this);
                        // CARD_CELL_IMAGE_FORMAT must be an Integer when present; any format other
                        // than 1 keeps the layout's size.
                        if (row.get("CARD_CELL_IMAGE_FORMAT") != null && (int) row.get("CARD_CELL_IMAGE_FORMAT") == 1) {
                            imageContent.getLayoutParams().height = imageContent.getWidth();
                            imageContent.getLayoutParams().width = imageContent.getWidth();
                        }
                        return true;
                    }
                });
            }
        } else
            imageContent.setVisibility(View.GONE);
        // The margins apply even when the image is hidden, and a zero IMAGE_MARGIN leaves the
        // layout's own margins. The image's params must be MarginLayoutParams for this cast.
        final ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageContent.getLayoutParams();
        if (IMAGE_MARGIN != 0) {
            int margin = Utils.dpToPx(requireActivity(), IMAGE_MARGIN);
            imageParams.setMargins(margin, margin,  margin, margin);
        }
        imageContent.setLayoutParams(imageParams);

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null) {
                textTitle.setText(Html.fromHtml(row.getTitle()));
            }

            if (LIST_FONT_TITLE != null) {
                textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            }

            if (LIST_COLOR_TITLE != null) {
                textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            }

            if (LIST_SIZE_TITLE != 0) {
                textTitle.setTextSize(LIST_SIZE_TITLE);
            }
        }

        final TextView textSubtitle = view.findViewById(R.id.row_subtitle);
        if (textSubtitle != null) {
            if (row.getSubtitle() != null && !row.getSubtitle().isEmpty()) {
                String text = row.getSubtitle().replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
                textSubtitle.setText(formattedHtmlText.getFormattedHtmlText(text));
                if (LIST_FONT_SUBTITLE != null)
                    textSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if (LIST_COLOR_SUBTITLE != null)
                    textSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if (LIST_SIZE_SUBTITLE != 0) {
                    textSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
                }
            } else
                textSubtitle.setVisibility(View.GONE);
        }
        final ImageView iconImage = view.findViewById(R.id.row_icon);
        if (LIST_FILE_ICON != null) {
            if (assetManager.exists(LIST_FILE_ICON.split("\\.")[0] + "_selected.png")) {
                iconImage.setImageDrawable(assetManager.getStateListDrawable().pressed(LIST_FILE_ICON.split("\\.")[0] + "_selected.png").inverse(LIST_FILE_ICON));
            } else
                iconImage.setImageDrawable(assetManager.getDrawable(LIST_FILE_ICON));
        }

        final ImageView coverImageTags = view.findViewById(R.id.row_tag_image);
        final String[] t = (String[]) row.get("TAGS");
        if (t != null && t.length >= 1) {
            if (coverImageTags != null) {
                coverImageTags.setBackground(assetManager.getDrawable("cover_image_tag_" + t[0] + ".png"));
            }
        }
    }

    /**
     * Binds menu and simple rows. Unlike the other rows, the image is set straight from the asset
     * manager without Glide, the icon comes from the row's own icon name rather than
     * LIST_FILE_ICON, and no title size is set.
     */
    private void bindMenu(final View view, final SMADataView row) {
        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (viewLinearLayout != null) {
            setBackground(row.get("tourIdx"), row.get("idx"), viewLinearLayout);
        }

        final ImageView imageContent = view.findViewById(R.id.row_image);
        if (imageContent != null) {
            if (row.getImage() != null && !row.getImage().equals("")) {
                imageContent.setVisibility(View.VISIBLE);
                setImageScaleType(imageContent);
                imageContent.setImageDrawable(assetManager.getDrawable(row.getImage()));
            } else
                imageContent.setVisibility(View.GONE);
        }

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null) {
                textTitle.setText(Html.fromHtml(row.getTitle()));
            }
            if (LIST_FONT_TITLE != null)
                textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            if (LIST_COLOR_TITLE != null)
                textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
        }

        final ImageView iconImage = view.findViewById(R.id.row_icon);
        if (iconImage != null) {
            if (row.getIcon() != null && !row.getIcon().equals("")) {
                iconImage.setVisibility(View.VISIBLE);
                iconImage.setImageDrawable(assetManager.getDrawable(row.getIcon()));
            } else
                iconImage.setVisibility(View.GONE);
        }

        setSeparator(view);

        final ImageView coverImageTags = view.findViewById(R.id.row_tag_image);
        if (coverImageTags != null) {
            final String[] t = (String[]) row.get("TAGS");
            if (t != null && t.length >= 1) {
                coverImageTags.setBackground(assetManager.getDrawable("cover_image_tag_" + t[0] + ".png"));
            }
        }
    }

    /**
     * Glossary cards use the plain card colour as background instead of setBackground, and pass 0
     * as the second argument to Utils.getImageNameToLoad.
     */
    private void bindLexique(final View view, final SMADataView row) {
        final ImageView imageContent;
        final LinearLayout viewLinearLayout = view.findViewById(R.id.row_container);
        if (viewLinearLayout != null)
            viewLinearLayout.setBackground(assetManager.getColorDrawable(LIST_GLOSSARY_COLOR_CARD));
        imageContent = view.findViewById(R.id.row_image);
        if (row.getImage() != null && !row.getImage().equals("")) {
            imageContent.setVisibility(View.VISIBLE);
            setImageScaleType(imageContent);
            if (row.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(row.getImage())
                        .into(imageContent);
            } else {
                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(row.getImage(), 0, assetManager));
                Glide.with(requireActivity())
                        .load(drawable)
                        .into(imageContent);
            }
        } else
            imageContent.setVisibility(View.GONE);

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (textTitle != null) {
            if (row.getTitle() != null) {
                textTitle.setText(Html.fromHtml(row.getTitle()));
            }

            if (LIST_FONT_TITLE != null) {
                textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));
            }

            if (LIST_COLOR_TITLE != null) {
                textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));
            }
        }

        final TextView textSubtitle = view.findViewById(R.id.row_subtitle);
        if (textSubtitle != null) {
            if (row.getSubtitle() != null && !row.getSubtitle().isEmpty()) {
                String text = row.getSubtitle().replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
                textSubtitle.setText(formattedHtmlText.getFormattedHtmlText(text));
                if (LIST_FONT_SUBTITLE != null)
                    textSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
                if (LIST_COLOR_SUBTITLE != null)
                    textSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
                if (LIST_SIZE_SUBTITLE != 0) {
                    textSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
                }
            } else
                textSubtitle.setVisibility(View.GONE);
        }

        setSeparator(view);

        final ImageView coverImageTags = view.findViewById(R.id.row_tag_image);
        final String[] t = (String[]) row.get("TAGS");
        if (t != null && t.length >= 1) {
            if (coverImageTags != null) {
                coverImageTags.setBackground(assetManager.getDrawable("cover_image_tag_" + t[0] + ".png"));
            }
        }
    }

    /**
     * Grid cells show only an image. IMAGE_CORNER_RADIUS and IMAGE_MARGIN are applied as raw
     * pixels, not dp, and only when there is an image.
     */
    private void bindDefaultGrid(final View view, final SMADataView row) {
        final ImageView image = view.findViewById(R.id.row_image);
        final CardView card = view.findViewById(R.id.image_card);
        if (row.getImage() != null && !row.getImage().equals("")) {
            image.setVisibility(View.VISIBLE);
            setImageScaleType(image);
            card.setRadius(IMAGE_CORNER_RADIUS);
            LinearLayout layout = view.findViewById(R.id.grid_layout);
            layout.setPadding(IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN, IMAGE_MARGIN);
            if (row.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(row.getImage())
                        .into(image);
            } else {
                final SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(row.getImage(), 2, assetManager));
                Glide.with(requireActivity())
                        .load(drawable)
                        .into(image);
            }
        } else image.setVisibility(View.GONE);
    }

    /**
     * The container here is a CardView tinted with PINTEREST_CARD_BACKGROUND. A missing image,
     * title or subtitle hides its view, while fonts, colours and sizes are applied in any case.
     */
    private void bindPinterestList(View view, SMADataView row) {
        CardView cardView;
        final ImageView imageContent;

        cardView = view.findViewById(R.id.row_container);
        cardView.setCardBackgroundColor(Color.parseColor(PINTEREST_CARD_BACKGROUND));
        imageContent = view.findViewById(R.id.row_image);

        if (row.getImage() != null && !row.getImage().equals("")) {
            if (row.getImage().startsWith("http")) {
                Glide.with(requireActivity())
                        .load(row.getImage())
                        .into(imageContent);
            } else {
                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(row.getImage(), 2, assetManager));
                Glide.with(requireActivity())
                        .load(drawable)
                        .into(imageContent);
            }
        } else
            imageContent.setVisibility(View.GONE);

        final TextView textTitle = view.findViewById(R.id.row_title);
        if (row.getTitle() != null && !row.getTitle().equals("")) {
            textTitle.setText(Html.fromHtml(row.getTitle()));
        } else
            textTitle.setVisibility(View.GONE);

        if (LIST_FONT_TITLE != null)
            textTitle.setTypeface(assetManager.getTypeFace(LIST_FONT_TITLE));

        if (LIST_COLOR_TITLE != null)
            textTitle.setTextColor(Color.parseColor(LIST_COLOR_TITLE));

        if (LIST_SIZE_TITLE != 0)
            textTitle.setTextSize(LIST_SIZE_TITLE);

        final TextView textSubtitle = view.findViewById(R.id.row_subtitle);
        if (row.getSubtitle() != null && !row.getSubtitle().isEmpty()) {
            String text = row.getSubtitle().replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
            textSubtitle.setText(formattedHtmlText.getFormattedHtmlText(text));
        } else textSubtitle.setVisibility(View.GONE);
        if (LIST_FONT_SUBTITLE != null)
            textSubtitle.setTypeface(assetManager.getTypeFace(LIST_FONT_SUBTITLE));
        if (LIST_COLOR_SUBTITLE != null)
            textSubtitle.setTextColor(Color.parseColor(LIST_COLOR_SUBTITLE));
        if (LIST_SIZE_SUBTITLE != 0)
            textSubtitle.setTextSize(LIST_SIZE_SUBTITLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change to landscape makes the activity request portrait again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Styles the row separator when the layout has one. With style 1 it is inset at the start by
     * IMAGE_MARGIN dp, recoloured if a colour is set, and given LIST_SEPARATOR_HEIGHT pixels if
     * set. Other styles make it invisible, keeping its space.
     */
    private void setSeparator(View view) {
        View separator = view.findViewById(R.id.row_separator);
        if (separator != null) {
            if(SEPARATOR_STYLE == 1) {
                ViewGroup.LayoutParams params = separator.getLayoutParams();
                // Only these three param types get the start margin; any other keeps its own.
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                } else if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                } else if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).setMarginStart(Utils.dpToPx(requireActivity(), IMAGE_MARGIN));
                }

                if (LIST_SEPARATOR_COLOR != null && !LIST_SEPARATOR_COLOR.isEmpty())
                    separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR));

                // The height is used as raw pixels, with no dp conversion.
                if (LIST_SEPARATOR_HEIGHT != -1) {
                    ViewGroup.LayoutParams paramsHeight = separator.getLayoutParams();
                    paramsHeight.height = LIST_SEPARATOR_HEIGHT;
                    separator.setLayoutParams(paramsHeight);
                }
            } else
                separator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applied before each image load so the image follows IMAGE_SCALE_TYPE: 1 fits centre, 2 fits
     * start, anything else crops to centre.
     */
    private void setImageScaleType(ImageView image) {
        switch (IMAGE_SCALE_TYPE) {
            case 1:
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case 2:
                image.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            default:
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
        }
    }
}
