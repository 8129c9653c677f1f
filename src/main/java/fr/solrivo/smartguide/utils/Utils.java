package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

/**
 * Petites méthodes statiques partagées : tailles d'images, densité, tailles de police, icônes
 * à états et traductions.
 */
public class Utils {

    // Suffixes des variantes d'images, du plus petit (0) au plus grand (3)
    private static final String[] IMAGE_SUFFIXES = {"_S.jpg", "_M.jpg", "_L.jpg", "_XL.jpg"};

    private Utils() {
    }

    /**
     * Nom du fichier à charger pour une image de la taille voulue.
     * Essaie la variante demandée, puis les plus grandes, puis les plus petites ; sans aucune
     * variante, renvoie le nom tel quel (il peut déjà être un nom de fichier complet).
     * @param name le nom du media, sans extension
     * @param variant 0 (S), 1 (M), 2 (L) ou 3 (XL)
     */
    public static String getImageNameToLoad(String name, int variant, SMAAssetManager assetManager) {
        if (name == null || assetManager == null) {
            return name;
        }
        // Clamps out-of-range variants. For example, 7 becomes 3 (XL) and -2 becomes 0 (S).
        int start = Math.max(0, Math.min(variant, IMAGE_SUFFIXES.length - 1));
        for (int i = start; i < IMAGE_SUFFIXES.length; i++) {
            if (assetManager.exists(name + IMAGE_SUFFIXES[i])) return name + IMAGE_SUFFIXES[i];
        }
        // Smaller variants are tried only after every larger one. For example, variant 1 tries _M,
        // _L, _XL, then _S.
        for (int i = start - 1; i >= 0; i--) {
            if (assetManager.exists(name + IMAGE_SUFFIXES[i])) return name + IMAGE_SUFFIXES[i];
        }
        // This is reached when no variant file exists, and the name comes back unchanged.
        return name;
    }

    /**
     * Densité de l'écran (1.0 en mdpi, 2.0 en xhdpi...)
     */
    public static float getDp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Taille de texte corrigée par le correcteur global de la structure (ignoré s'il vaut 0)
     */
    public static int getCorrectedDefaultFontSize(int size) {
        AppStructure structure = AppStructure.getInstance();
        // Without a structure the corrector is 0, so the size stays unchanged.
        return correct(size, structure != null ? structure.getGlobalDefaultFontSizeCorrector() : 0.0);
    }

    /**
     * Taille de titre corrigée par le correcteur global de la structure (ignoré s'il vaut 0)
     */
    public static int getCorrectedTitleFontSize(int size) {
        AppStructure structure = AppStructure.getInstance();
        return correct(size, structure != null ? structure.getGlobalTitleFontSizeCorrector() : 0.0);
    }

    private static int correct(int size, double corrector) {
        // A corrector of 0 means "no correction". Otherwise the result is rounded: 14 * 1.2 = 16.8
        // gives 17.
        return corrector != 0.0 ? (int) Math.round(size * corrector) : size;
    }

    /**
     * Icône à états : l'image sélectionnée pour les états pressé et sélectionné, l'image normale
     * sinon.
     * @param file l'image normale, ex. "player_map.png"
     * @param selectedFile l'image sélectionnée ; vide : "player_map_selected.png" si elle existe,
     *                     sinon l'image normale
     */
    public static Drawable getIconStateList(String file, String selectedFile, SMAAssetManager assetManager) {
        String selected = selectedFile;
        if (selected == null || selected.isEmpty()) {
            // Every ".png" in the name is removed before the suffix is added. For example,
            // "player_map.png" becomes "player_map_selected.png".
            selected = file.replace(".png", "") + "_selected.png";
            if (!assetManager.exists(selected)) {
                selected = file;
            }
        }
        // StateListDrawable uses the first matching state, so the pressed and selected states must
        // come before the default added by inverse().
        return assetManager.getStateListDrawable()
                .pressed(selected)
                .selected(selected)
                .inverse(file);
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel. For example, 16 dp at density 2.0 gives 32
        // px.
        return Math.round(dp * getDp(context));
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * getDp(context));
    }

    /**
     * Ressource string dont le nom est key, ou null quand elle n'existe pas
     */
    public static String getString(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) {
            return null;
        }
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has this name.
        return id != 0 ? context.getString(id) : null;
    }
}
