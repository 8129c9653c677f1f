package fr.solrivo.smartguide.utils.assets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

/**
 * Image décodée depuis les fichiers de la session. density(d) déclare l'image comme dessinée
 * pour une densité de d x 160 dpi, ce qui change sa taille intrinsèque à l'écran.
 */
public class SMADrawable extends BitmapDrawable {

    private final int targetDensity;

    public SMADrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        // The screen density is captured at construction and used as the target for every
        // intrinsic size.
        this.targetDensity = resources.getDisplayMetrics().densityDpi;
    }

    /**
     * @param density multiplicateur de densité de l'image (1 = mdpi, 3 = 480 dpi, 4 = 640 dpi)
     */
    public SMADrawable density(int density) {
        // For example, density(3) marks a 300 px bitmap as 480 dpi. It then measures 300 px on a
        // 480 dpi screen and 100 px on a 160 dpi screen.
        getBitmap().setDensity(DisplayMetrics.DENSITY_DEFAULT * density);
        invalidateSelf();
        return this;
    }

    // la taille mise en cache par BitmapDrawable ne suit pas Bitmap.setDensity : on la recalcule
    @Override
    public int getIntrinsicWidth() {
        return getBitmap().getScaledWidth(targetDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return getBitmap().getScaledHeight(targetDensity);
    }
}
