package fr.solrivo.smartguide.utils

import android.content.Context
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Tour

/**
 * Object dedicated to favorites management
 */
object Favorites {
    /**
     * Stored as "/type:id/type:id"; only the part after the first colon is compared.
     */
    val KEY = "FAVORITES"

    @JvmStatic
    fun getFavorites(context: Context): String {
        SharedPref.init(context)
        // An empty string means no favorites yet.
        return SharedPref.read(KEY, "")
    }

    /**
     * isPoiFavorite
     * @param context The app context
     * @param id The full id of the poi to check
     * @return true if is favorite, else false
     */
    @JvmStatic
    fun isPoiFavorite(context: Context, id: String): Boolean {
        SharedPref.init(context)
        val favorites = SharedPref.read(KEY, "")
        // The id must contain a colon; without one this index throws.
        val idNumber = id.split(":".toRegex()).toTypedArray()[1]
        // compare whole ids so that one id is not matched inside another
        return favorites.split("/").any { it.split(":").getOrNull(1) == idNumber }
    }

    /**
     * addPoiAsFavorite
     * @param context The app context
     * @param id The full id of the related poi
     */
    @JvmStatic
    fun addPoiAsFavorite(context: Context, id: String) {
        SharedPref.init(context)
        var favorites = SharedPref.read(KEY, "")
        // Prepending "/" each time keeps every entry preceded by a separator; the regex then
        // collapses runs such as "//" from an empty start.
        favorites = "$favorites/$id"
        favorites = Regex("[/]{2,}").replace(favorites, "/")
        SharedPref.write(KEY, favorites)

        // we also add the poi directly to the tour
        for (i in AppContent.getInstance()?.tours!!.indices) {
            // The tour with idx -1 holds favorites and mirrors the stored list.
            if (AppContent.getInstance()?.tours!![i].idx == -1) {
                val splittedId = id.split(":".toRegex()).toTypedArray()
                // we must check to not add this item twice !
                for (j in AppContent.getInstance()?.tours!![i].pois_idx.indices) {
                    if (AppContent.getInstance()?.tours!![i].pois_idx[j] == splittedId[1].toInt()) {
                        // Returning here stops the loop, so at most one idx -1 tour is checked
                        // before a duplicate ends the call.
                        return
                    }
                }
                AppContent.getInstance()?.tours!![i].pois_idx.add(splittedId[1].toInt())
            }
        }
    }

    /**
     * removePoiAsFavorite
     * @param context The app context
     * @param id The full id of the related poi
     */
    @JvmStatic
    fun removePoiAsFavorite(context: Context, id: String) {
        SharedPref.init(context)
        val favoritesIdList = SharedPref.read(KEY, "").split("/".toRegex()).toTypedArray()
        var newFavoritesIdList = ""
        for (favorite in favoritesIdList) {
            if (favorite.isNotEmpty()) {
                // Entries are compared by the part after the colon only, so "a:5" also removes
                // "b:5".
                if (favorite.split(":".toRegex()).toTypedArray()[1] != id.split(":".toRegex()).toTypedArray()[1]) {
                    newFavoritesIdList = "$newFavoritesIdList/$favorite"
                }
            }
        }
        // An all-removed list is written as an empty string, matching the no-favorites value.
        SharedPref.write(KEY, newFavoritesIdList)

        // we also remove the poi directly from the tour
        val splittedId = id.split(":".toRegex()).toTypedArray()
        for (i in AppContent.getInstance()?.tours!!.indices) {
            if (AppContent.getInstance()?.tours!![i].idx == -1) {
                val poisIdxIterator = AppContent.getInstance()?.tours!![i].pois_idx.iterator()
                while (poisIdxIterator.hasNext()) {
                    if (poisIdxIterator.next() == splittedId[1].toInt()) {
                        // The iterator's own remove is used so deletion during iteration does not
                        // throw.
                        poisIdxIterator.remove()
                    }
                }
            }
        }
    }
}
