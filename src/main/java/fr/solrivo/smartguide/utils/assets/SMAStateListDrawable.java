package fr.solrivo.smartguide.utils.assets;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * StateListDrawable construit par chaînage. Chaque valeur est une couleur "#rrggbb" /
 * "#aarrggbb" ou un nom de fichier image ; inverse() ajoute l'état par défaut et se place en
 * dernier.
 */
public class SMAStateListDrawable extends StateListDrawable {

    private final SMAAssetManager assetManager;

    public SMAStateListDrawable(SMAAssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public SMAStateListDrawable pressed(String value) {
        return add(new int[]{android.R.attr.state_pressed}, value);
    }

    public SMAStateListDrawable focused(String value) {
        return add(new int[]{android.R.attr.state_focused}, value);
    }

    public SMAStateListDrawable checked(String value) {
        return add(new int[]{android.R.attr.state_checked}, value);
    }

    public SMAStateListDrawable selected(String value) {
        return add(new int[]{android.R.attr.state_selected}, value);
    }

    /**
     * The empty state set matches every state, so states added after this one are never used. It
     * must be called last.
     */
    public SMAStateListDrawable inverse(String value) {
        return add(new int[]{}, value);
    }

    private SMAStateListDrawable add(int[] stateSet, String value) {
        Drawable drawable = null;
        // A "#" prefix means a color, anything else a file name. A null value reaches getDrawable,
        // which returns null.
        if (value != null && value.startsWith("#")) {
            try {
                drawable = assetManager.getColorDrawable(value);
            } catch (IllegalArgumentException e) {
                // couleur mal formée : l'état n'est pas ajouté
                e.printStackTrace();
            }
        } else {
            drawable = assetManager.getDrawable(value);
        }
        // A malformed color, missing file or undecodable image leaves this state out without
        // failing the chain.
        if (drawable != null)
            addState(stateSet, drawable);
        return this;
    }
}
