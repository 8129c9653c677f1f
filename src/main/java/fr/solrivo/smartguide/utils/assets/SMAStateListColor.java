package fr.solrivo.smartguide.utils.assets;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Construit une ColorStateList : selected(couleur) puis inverse(couleur) qui renvoie la liste
 * (couleur sélectionnée pour state_selected, l'autre par défaut).
 */
public class SMAStateListColor {

    /**
     * This is 0 (transparent) when selected() is never called before inverse().
     */
    private int selectedColor;

    public SMAStateListColor selected(String color) {
        this.selectedColor = Color.parseColor(color);
        return this;
    }

    public ColorStateList inverse(String color) {
        // The empty state set matches every state, so it must stay after state_selected.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{selectedColor, Color.parseColor(color)});
    }
}
