/*
 * Builds ViewControllerDescription objects for screens opened from content, and the fragments of
 * the root tabs. Every builder starts from viewController, which gives id 0, the action and the
 * same title under title and default_title. Each builder then adds the keys its target fragment
 * reads, and poiViewController adds the tour and POI indexes. getFragmentList resolves each root
 * description's action through ActionFinder to a class name and creates that fragment by
 * reflection. getViewControllerByIdx looks up one structure screen.
 */
package fr.solrivo.smartguide.utils

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.fragment.MediaPagerFragment

/**
 * Fabrique des descriptions d'écrans (ViewControllerDescription) ouverts depuis le contenu, avec
 * les clés de description que lit le fragment cible, et des fragments des onglets de la structure.
 */
object StructureManager {

    // Action de chaque type de POI (Constants.PoiType)
    private val POI_ACTIONS = listOf("POIShortTextFragment", "POIFullScreenFragment", "POILongTextFragment",
        "POIWebViewFragment", "POIFatherSonsFragment", "POICarouselFragment", "POIVideoFragment")

    private fun viewController(action: String, title: String?): ViewControllerDescription {
        // Id 0 for every description built here; the screen is identified by its action and
        // description keys.
        val vcd = ViewControllerDescription(0, action)
        // title and default_title start equal, and both are null for the media pager.
        vcd.setDescription("title", title)
        vcd.setDescription("default_title", title)
        return vcd
    }

    private fun poiViewController(action: String, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        val vcd = viewController(action, title)
        vcd.setDescription("global_tour_idx", tourIdx)
        vcd.setDescription("poi_poi_idx", poiIdx)
        return vcd
    }

    @JvmStatic
    fun getVideoViewController(context: Context?, title: String?, path: String?): ViewControllerDescription {
        val vcd = viewController("VideoFragment", title)
        // The video path is stored under webview_url, the same key getWebViewController uses for
        // its url.
        vcd.setDescription("webview_url", path)
        return vcd
    }

    @JvmStatic
    fun getMapViewController(context: Context?, engine: String?, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        // Any engine value opens the same MapFragment screen, with only the tour and POI indexes.
        return poiViewController("MapFragment", title, tourIdx, poiIdx)
    }

    @JvmStatic
    fun getPanoramaViewController(context: Context?, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        return poiViewController("PanoramaFragment", title, tourIdx, poiIdx)
    }

    @JvmStatic
    @JvmOverloads
    fun getMediaPagerViewController(context: Context?, position: Int = 0, onlyAdditional: Boolean = true): ViewControllerDescription {
        // The action here is the fully qualified class name, while the other builders use simple
        // names.
        val vcd = viewController(MediaPagerFragment::class.java.name, null)
        // Defaults are position 0 with only additional media, through @JvmOverloads for Java
        // callers.
        vcd.setDescription("media_pager_position", position)
        vcd.setDescription("media_pager_display_only_additional_medias", onlyAdditional)
        return vcd
    }

    /**
     * L'écran d'un POI selon son type ; nextPrevious est la liste parcourue par la barre du bas.
     */
    @JvmStatic
    @JvmOverloads
    fun getPOIViewController(context: Context?, title: String?, playerType: Int, tourIdx: Int, poiIdx: Int, nextPrevious: List<Int>? = null): ViewControllerDescription {
        // playerType indexes POI_ACTIONS from 0: type 5 opens POICarouselFragment and type 6 opens
        // POIVideoFragment. A value outside 0..6 throws IndexOutOfBoundsException.
        val vcd = poiViewController(POI_ACTIONS[playerType], title, tourIdx, poiIdx)
        // Copied into an ArrayList; with no list the key is left absent.
        nextPrevious?.let { vcd.setDescription("poi_next_previous_list", ArrayList(it)) }
        return vcd
    }

    @JvmStatic
    fun getListRelatedPOIViewController(context: Context?, tourIdx: Int, title: String?, relatedPois: List<Int>, cellType: Int): ViewControllerDescription {
        val vcd = viewController("ListPOIFragment", title)
        vcd.setDescription("global_tour_idx", tourIdx)
        // When this key is present, ListPOIFragment lists these POIs instead of the tour's.
        vcd.setDescription("list_pois_idx", ArrayList(relatedPois))
        vcd.setDescription("list_cell_type", cellType)
        return vcd
    }

    @JvmStatic
    fun getMediaImageViewController(context: Context?, title: String?, mediaIdx: Int): ViewControllerDescription {
        // Summary shown, full screen and scale type 1, which MediaImageFragment reads as fit
        // centred.
        return getImageViewController(context, title, mediaIdx, true, true, 1)
    }

    /**
     * Une image du contenu ; displaySummary affiche sa légende, fullScreen la montre sur fond noir.
     */
    @JvmStatic
    fun getImageViewController(context: Context?, title: String?, mediaIdx: Int, displaySummary: Boolean, fullScreen: Boolean, scaleType: Int): ViewControllerDescription {
        val vcd = viewController("MediaImageFragment", title)
        vcd.setDescription("media_idx", mediaIdx)
        vcd.setDescription("media_display_summary", displaySummary)
        vcd.setDescription("media_full_screen", fullScreen)
        vcd.setDescription("poi_int_image_scale_type", scaleType)
        return vcd
    }

    @JvmStatic
    fun getWebViewController(context: Context?, url: String?, title: String?, loadInFragment: Boolean): ViewControllerDescription {
        val vcd = viewController("WebViewFragment", title)
        vcd.setDescription("webview_url", url)
        vcd.setDescription("webiew_load_in_fragment", loadInFragment)
        return vcd
    }

    @JvmStatic
    fun getSelfieViewController(context: Context?, title: String?): ViewControllerDescription {
        return viewController("SelfieFragment", title)
    }

    /**
     * Les écrans racines de la structure (les onglets), dans l'ordre de AppStructure.viewControllers.
     */
    @JvmStatic
    fun getOrderedViewControllers(context: Context?, tabs: Boolean): List<ViewControllerDescription> {
        // Throws NullPointerException if AppStructure has no instance yet.
        val structure = AppStructure.getInstance()!!
        // Indexes with no description are dropped, so the result can be shorter than
        // viewControllers while keeping their order.
        return structure.viewControllers.mapNotNull { structure.getViewControllerDescription(it) }
    }

    /**
     * Un fragment par écran racine, avec sa description et la session en arguments.
     */
    @JvmStatic
    fun getFragmentList(context: Context?, sessionIdx: Int): List<Fragment> {
        // One fragment per description, in the same order. An action unknown to ActionFinder fails
        // at the !!, and a class name that cannot be loaded makes Class.forName throw.
        return getOrderedViewControllers(context, true).map { vcd ->
            val fragment = Class.forName(ActionFinder.getInstance().getAction(vcd.action)!!).newInstance() as Fragment
            fragment.arguments = Bundle().apply {
                // Fragments such as MapFragment and MediaImageFragment read their description back
                // from this extra_view_controller key.
                putSerializable("extra_view_controller", vcd)
                putInt("extra_app_session_idx", sessionIdx)
            }
            fragment
        }
    }
}

/**
 * L'écran de la structure d'index idx, null s'il n'existe pas.
 */
fun getViewControllerByIdx(idx: Int): ViewControllerDescription? {
    // Null when AppStructure has no instance or when no screen has this index.
    return AppStructure.getInstance()?.getViewControllerDescription(idx)
}
