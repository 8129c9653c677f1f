/*
 * Builds the two-layer drawable a ProgressBar or SeekBar expects: a solid background with a
 * horizontally clipped solid progress color on top.
 */
package fr.solrivo.smartguide.utils.assets;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

/**
 * Construit le fond d'une SeekBar : backgroundProgressColor(couleur), progressColor(couleur),
 * puis getLayer() renvoie un LayerDrawable (android.R.id.background et android.R.id.progress).
 */
public class SMALayerDrawable {

    /**
     * Both colors stay transparent until set; a malformed color string makes Color.parseColor
     * throw IllegalArgumentException.
     */
    private int backgroundColor = Color.TRANSPARENT;
    private int progressColor = Color.TRANSPARENT;

    public SMALayerDrawable backgroundProgressColor(String color) {
        this.backgroundColor = Color.parseColor(color);
        return this;
    }

    public SMALayerDrawable progressColor(String color) {
        this.progressColor = Color.parseColor(color);
        return this;
    }

    public Drawable getLayer() {
        // The bar sets this layer's level from 0 to 10000; at 30 % progress the level is 3000, and
        // only the first 30 % of the width, from the start side, is drawn.
        ClipDrawable progress = new ClipDrawable(new ColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layer = new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), progress});
        // The bar finds its layers by these ids, and index 0 is drawn first, so the background
        // stays under the progress.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        return layer;
    }
}
