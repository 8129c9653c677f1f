package fr.solrivo.smartguide.data.structure

import fr.solrivo.smartguide.data.content.AppContent
import java.io.Serializable
import javax.inject.Singleton

/**
 * Objet contenant la structure de l'application à sa lecture. Contient la liste des [ViewControllerDescription]
 * ainsi que la liste des [ClassStyleDescription].
 *
 *
 * Classe singleton.
 */
@Singleton
class AppStructure private constructor() : Serializable {
    companion object {
        private var instance: AppStructure? = AppStructure()

        // Recrée la structure si l'instance a été remise à null
        @JvmStatic
        fun getInstance(): AppStructure? {
            // The instance can be cleared through setInstance(null); the next read then builds an
            // empty structure with all defaults rather than returning null.
            if (instance == null) {
                setInstance(AppStructure())
            }
            return instance
        }

        @JvmStatic
        fun setInstance(appStructure: AppStructure?) {
            instance = appStructure
        }
    }

    private val TAG = "AppStructure"

    var title: String? = null
    var action: String? = null
    var viewControllers: List<Int> = ArrayList()
    var backgroundSplash: String? = null
    var isIntroductionActivity: Boolean = false
    var isFavoritesEnabled: Boolean = false
    var orientation: Int = 0
    var globalTitleFont: String? = null
    var globalTitleFontSizeCorrector = 0.0
    var globalDefaultFont: String? = null
    var isLoadInApp: Boolean = false
    var insertedInAppPosition: Int? = null
    var globalDefaultFontSizeCorrector: Double = 0.toDouble()
    var viewControllerDescriptions: List<ViewControllerDescription> = ArrayList()
    var classStyleDescriptions: List<ClassStyleDescription> = ArrayList()
    val filters: MutableList<FilterDescription> = ArrayList()

    private var schemaVersion: Int = 0
    var beaconSdk: Int = 0
    var isHideSkipButton: Boolean = false
    var globalFilter: Boolean = false
    var isHidePoiNotDetected: Boolean = false

    var disableSpeakersSound = false

    /**
     * Deserialization hands back the current shared instance, so a deserialized copy is replaced
     * by whatever the companion holds, which may be null.
     */
    private fun readResolve(): Any? {
        return instance
    }

    /**
     * Returns the first style whose action matches, so later duplicates are never reached; null
     * when nothing matches.
     */
    fun getClassStyleDescription(action: String): ClassStyleDescription? {
        for (classStyleDescription in classStyleDescriptions) {
            if (classStyleDescription.action == action) {
                return classStyleDescription
            }
        }
        return null
    }

    /**
     * First match on idx wins; null when no description carries that idx.
     */
    fun getViewControllerDescription(idx: Int): ViewControllerDescription? {
        for (vcd in viewControllerDescriptions) {
            if (vcd.idx == idx) {
                return vcd
            }
        }
        return null
    }

    fun getFilterDescription(idx: Int): FilterDescription? {
        for (vcd in filters) {
            if (vcd.idx == idx) {
                return vcd
            }
        }
        // Reached only when no filter matches idx; null when the structure has no filters.
        return filters.getOrNull(0) // On a pas trouvé de filtre avec le bon index, on retourne le filtre par defaut (le premier).
    }

    fun initActiveTags() {
        for (filter in filters) {
            // Filters whose default selection is null or empty, or any filter while no AppContent
            // exists, keep their active tags untouched.
            if (filter.groupsSelectionDefault != null && !filter.groupsSelectionDefault!!.isEmpty() && AppContent.getInstance() != null) { // Le tableau est différent null on peut donc l'utiliser
                // Each filter's tags live under their own key built from its idx, so clearing one
                // filter leaves the others' tags in place.
                AppContent.getInstance()?.clearActiveTags("ACTIVE_TAGS_" + filter.idx) // On clear le tableau
                // On ajoute les tags du tableau
                for (tag in filter.groupsSelectionDefault!!.values) {
                    AppContent.getInstance()?.addActiveTags(tag, "ACTIVE_TAGS_" + filter.idx)
                }
            }
        }
    }

    /**
     * Unlike the single-item lookups, this returns every description with the given action, in
     * list order, and an empty list when none match.
     */
    fun searchForViewControllerList(action: String): MutableList<ViewControllerDescription> {
        val viewControllerDescriptionList: MutableList<ViewControllerDescription> = ArrayList()
        for (vcd in viewControllerDescriptions) {
            if (vcd.action == action) {
                viewControllerDescriptionList.add(vcd)
            }
        }
        return viewControllerDescriptionList
    }

    /**
     * Only the header fields and both description lists are printed; the flags, fonts and filters
     * are left out.
     */
    override fun toString(): String {
        var string: String = """schemaVersion = $schemaVersion
title = $title
action = $action
viewControllers = $viewControllers
backgroundSplash = $backgroundSplash
======== DESCRIPTION =========
"""

        for (vcd in viewControllerDescriptions) {
            string += vcd.toString()
        }

        string += "======== CLASS STYLE DESCRIPTION ========\n"

        for (csd in classStyleDescriptions) {
            string += csd.toString()
        }

        return string
    }

}
