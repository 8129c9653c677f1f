package fr.solrivo.smartguide.data.content

import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.FilterDescription
import fr.solrivo.smartguide.utils.SharedPref
import java.io.Serializable

/**
 * Classe de conteneur de l'ensemble des données du contenu de l'application
 * Pattern Singleton afin de centraliser les différentes données en un seul point

 * La méthode getInstance() assure qu'une seule instance de la classe existe dans l'application
 * Fonctionne avec la méthode setInstance() qui remplace l'objet par une autre instance ;
 * à la désérialisation, c'est l'instance courante qui est renvoyée.
 */
class AppContent private constructor() : Serializable {

    private var schemaVersion = 0
    private var SCHEMA_VERSION_APP_CONTENT = 3 // version de schéma attendue

    var pois: List<POI> = ArrayList()
        private set

    var tours: List<Tour> = ArrayList()
        private set
    var medias: List<Media> = ArrayList()
        private set
    var maps: List<Map> = ArrayList()
        private set
    var beacons: List<Beacon> = ArrayList() // (beacons => balises)
        set(beacon) {
            field = beacon
        }
    val tags: List<Beacon>
        get() = beacons

    private var idx = 0
    private var name: String? = null

    private var tourChangedListeners = ArrayList<TourChangedListener>()

    fun getPOI(idx: Int): POI? {
        for (poi in pois) {
            if (poi.idx == idx) {
                return poi
            }
        }
        return null
    }

    /**
     * Notifie tous les listeners que le tour a changé
     */
    fun updateTour() {
        // Listeners run synchronously in registration order. A listener that adds or removes a
        // listener during this loop causes a ConcurrentModificationException.
        for (l in tourChangedListeners) {
            l.onTourChangedListener()
        }
    }

    fun getTour(idx: Int): Tour? {
        return getTour(idx, 0)
    }

    /**
     * Retourne une tour filtrée indépendamment des autres tours et de la classe actuelle ( au sens objet )
     */
    fun getTour(idx: Int, filterIdx: Int): Tour? {
        var tour: Tour? = null
        for (t in tours) {
            if (t.idx == idx) {
                tour = t
                // filterIdx est utilisé par les filtres,
                if (filterIdx != 0) {
                    // crée un nouveau tour qui sera le tour filtré,
                    // le tour initial n'est pas modifié
                    val shareKey = "ACTIVE_TAGS_" + filterIdx
                    // Filtering only happens when the filter's stored tag set is non-empty.
                    // Otherwise the original Tour object is returned as is, not a copy, so callers
                    // share it.
                    if (getActiveTags(shareKey).isNotEmpty()) {
                        val appStructure = AppStructure.getInstance()!!
                        val filterDescription = appStructure.getFilterDescription(filterIdx)!!
                        // A new Tour is built so the filtered pois_idx never overwrites the tour
                        // held in the tours list.
                        tour = Tour()
                        tour.idx = t.idx
                        tour.title = t.title
                        tour.summary = t.summary
                        tour.map_idx = t.map_idx
                        tour.pois_idx = t.pois_idx // aucun filtre
                        val activeTags = ArrayList<String>()
                        activeTags.addAll(getActiveTags(shareKey).toList())
                        // apply filter not including combinations
                        tour.pois_idx = filteringTour(filterDescription, t, activeTags)

                        // combination
                        if (filterDescription.includeCombinations) {
                            val mapActiveTgPerGroup: MutableMap<String, List<String>> =
                                mutableMapOf<String, List<String>>()

                            for (groupLabel in filterDescription.groups.keys) {
                                mapActiveTgPerGroup[groupLabel] =
                                    filterDescription.groups[groupLabel]!!.filter { activeTags.contains(it) }
                            }

                            // combines one item present in each group
                            var combined = mutableListOf<String>()
                            // Each group's active tags are crossed with the running list, joined
                            // by "_". For example, groups [a,b] and [x] give a_x and b_x. Groups
                            // with no active tag leave the list unchanged, and an empty running
                            // list is replaced by the next group.
                            for (listActiveTagsThisGroup in mapActiveTgPerGroup.values) {
                                if (combined.isEmpty()) {
                                    combined = listActiveTagsThisGroup.toMutableList()
                                } else if (listActiveTagsThisGroup.isNotEmpty()) //else unchanged
                                {
                                    combined =
                                        combined.flatMap { combination -> listActiveTagsThisGroup.map { tag -> "$combination" + "_" + "$tag" } }
                                            .toMutableList()
                                }
                            }

                            // store the pois before combination
                            val beforeCombination = tour.pois_idx

                            // store the pois to keep
                            val combinationPois =
                                execFilter(combined, t.pois_idx, "or") // combined list can be []

                            // append to the old list tour.pois_idx, the requested pois
                            if (combinationPois != null) {
                                for (poi in combinationPois) {
                                    if (!beforeCombination.contains(poi)) {
                                        // This mutates the list returned by filteringTour, which
                                        // is a fresh list built by filter, so t.pois_idx itself is
                                        // not touched.
                                        beforeCombination.add(poi)
                                    }
                                }
                            }

                            // keep, in the original tour order, the pois of the original tour
                            // that passed the filters
                            tour.pois_idx = t.pois_idx.filter {
                                // Filtering t.pois_idx rather than beforeCombination keeps the
                                // original tour order. The combination results were only appended
                                // at the end of beforeCombination, so without this step they would
                                // sit after the plain filter results.
                                beforeCombination!!.toSet().toList().contains(it)
                            }
                        }
                    }
                }
                return tour
            }
        }
        return null
    }

    /**
     * Fonction renvoyant les pois qui appartiennent à la tour filtrée, suivant les filtres
     */
    private fun filteringTour(
        filter: FilterDescription,
        t: Tour,
        activeTagsList: List<String>
    ): List<Int> {

        val poisPerGroup = HashMap<String, List<Int>?>()
        var filteredPois: MutableList<Int>?

        // with groups ?
        if (filter.groupsLogic?.isNotEmpty() != true) // false if null or empty {}
        {
            // Without per-group logic, all active tags are tested together with the filter's
            // global logic. An unknown logic returns t.pois_idx itself, which the cast then
            // exposes.
            return execFilter(activeTagsList, t.pois_idx, filter.logic) as MutableList<Int>
        } else {
            //For group present in logic, apply the internal logic and add it to next process.
            for (groupLabel in filter.groups.keys) {
                val activeTagsListGroup = filter.groups[groupLabel]!!
                    .filter { activeTagsList.contains(it) }// only those checked

                val groupLogic = filter.groupsLogic[groupLabel]
                if (activeTagsListGroup.isEmpty() && filter.logic == "or") {
                    poisPerGroup[groupLabel] = mutableListOf() // nothing checked in this group: it adds nothing to the union
                } else if (groupLogic?.isNotEmpty() == true) {
                    poisPerGroup[groupLabel] = execFilter(activeTagsListGroup, t.pois_idx, groupLogic)
                } else { //default or
                    poisPerGroup[groupLabel] = execFilter(activeTagsListGroup, t.pois_idx, "or")
                }
            }

            // Applying filtering logic from outside :
            filteredPois = null
            for (groupLabel in filter.groups.keys) {
                if (filteredPois == null) {
                    // The first group's result seeds the accumulator. The first loop pass then
                    // combines that group with itself, which does not change the result for and,
                    // or or exact_and.
                    filteredPois = poisPerGroup[groupLabel] as MutableList<Int>?
                }

                // Groups are joined with the global logic: "and" and "exact_and" both intersect
                // the group results, and "or" unions them. Group results in which no tag of that
                // group is active equal the full tour for intersection, and are empty for the union,
                // so they act as neutral.
                when (filter.logic!!) {
                    "exact_and" -> if (filteredPois != null) { // to not lose poi as long as we don't know which one we can accept
                        filteredPois = filteredPois.filter { poiIdx -> poisPerGroup[groupLabel]!!.contains(poiIdx) }
                            .toMutableList()
                    }
                    "and" -> if (filteredPois != null) { // to not lose poi as long as we don't know which one we can accept
                        filteredPois = filteredPois.filter { poiIdx -> poisPerGroup[groupLabel]!!.contains(poiIdx) }
                            .toMutableList()
                    }
                    "or" -> poisPerGroup[groupLabel]?.let {
                        for (poi in it) {
                            if (!filteredPois?.contains(poi)!!) {
                                filteredPois!!.add(poi)
                            }
                        }
                    }
                }
            }
        }

        // keep the order of the original tour's pois
        return t.pois_idx.filter { filteredPois!!.toSet().toList().contains(it) }
    }

    private fun orFilter(activeTagsList: List<String>?, poisItems: List<Int>?): List<Int>? {
        // si taille == 0 alors ceci ne passe pas
        if (activeTagsList?.isNotEmpty() == true) {
            // The copy starts with every POI and drops those that share no tag with the active
            // set. For example, active [a] with POI tags [b,c] removes that POI.
            var ret = poisItems?.toMutableList() // neutral filter
            if (poisItems != null) {
                for (poi in poisItems) {
                    val poiObject = getPOI(poi)
                    var activeTagsIntersectPOITags = false
                    // getPOI returns null for an unknown idx, and the !! then throws. Every idx in
                    // poisItems must therefore match a loaded POI with non-null filterTags.
                    for (tag in poiObject?.filterTags!!) {
                        if (activeTagsList.contains(tag))
                            activeTagsIntersectPOITags = true
                    }
                    if (!activeTagsIntersectPOITags) {
                        if (ret != null) {
                            ret.remove(poi)
                        }
                    }
                }
            }
            return ret
        }
        return poisItems
    }

    private fun andFilter(activeTagsList: List<String>?, poisItems: List<Int>?): List<Int>? {
        // A POI is kept only if every one of its tags is active. A POI with no tags is always
        // kept.
        if (activeTagsList?.isNotEmpty() == true) {
            // all tags of a poi are present in the active tags pool
            var ret = poisItems?.toMutableList() // neutral filter
            if (poisItems != null) {
                for (poi in poisItems) {
                    val poiObject = getPOI(poi)
                    for (tag in poiObject?.filterTags!!) {
                        if (!activeTagsList.contains(tag) && ret != null) {
                            if (ret.contains(poi))
                            {
                                ret.remove(poi)
                            }
                        }
                    }
                }
            }
            return ret
        }
        return poisItems
    }

    private fun exactAndFilter(
        activeTagsList: List<String>?,
        poisItems: List<Int>?
    ): List<Int>? {
        if (activeTagsList?.isNotEmpty() == true) {
            // all tags of a poi are present in the active tags pool but not more
            var ret = poisItems?.toMutableList() // start with a neutral filter
            if (poisItems != null) {
                for (poi in poisItems) {
                    val poiObject = getPOI(poi)
                    for (tag in poiObject?.filterTags!!) {
                        // A POI survives only if its tag set equals the active set in both
                        // directions. For example, active [a,b] with POI tags [a] removes it,
                        // because b is missing on the POI. A POI with no tags is kept, since the
                        // inner loops never run.
                        for (activeTag in activeTagsList) {
                            // tous les tags présents : intersection exclusive des deux
                            if (!activeTagsList.contains(tag) || !getPOI(poi)?.filterTags!!.contains(activeTag)
                            ) {
                                if (ret != null) {
                                    if (ret.contains(poi))
                                    {
                                        ret.remove(poi)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return ret
        }
        return poisItems
    }

    /**
     * An empty or null tag list makes every filter return poisItems unchanged, so "no active tags"
     * means no filtering.
     */
    private fun execFilter(activeTagsList: List<String>?, poisItems: List<Int>?, type: String): List<Int>? {
        when (type) {
            "or" -> return orFilter(activeTagsList, poisItems) as MutableList<Int>
            "and" -> return andFilter(activeTagsList, poisItems) as MutableList<Int>
            "exact_and" -> return exactAndFilter(activeTagsList, poisItems) as MutableList<Int>
        }
        // unknown logic: no filtering
        return poisItems
    }

    fun addTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.add(tourChangedListener)
    }

    fun removeTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.remove(tourChangedListener)
    }

    fun getMedia(idx: Int): Media? {
        for (media in medias) {
            if (media.idx == idx) {
                return media
            }
        }
        return null
    }

    fun getMap(idx: Int): Map? {
        for (map in maps) {
            if (map.idx == idx) {
                return map
            }
        }
        return null
    }

    fun addActiveTags(tags: List<String>,sharedPrefKey: String) {
        for(tag in tags)
        {
            addActiveTag(tag,sharedPrefKey)
        }
    }

    fun addActiveTag(tag: String,sharedPrefKey: String) {
        var activeBalises = SharedPref.read(sharedPrefKey, "")
        // The tags are stored as one comma-separated string under sharedPrefKey. A tag containing
        // a comma would therefore be split into several tags on read.
        var activeBalisesArray = activeBalises.split(',')
        if(!activeBalisesArray.contains(tag)){
            // An empty stored string means no tags. Writing the tag alone avoids a leading comma,
            // which would create an empty tag on split.
            if(activeBalises == ""){
                SharedPref.write(sharedPrefKey, tag)
            }else{
                SharedPref.write(sharedPrefKey, "$activeBalises,$tag")
            }
            updateTour()
        }
    }

    /**
     * Function to remove an active tag
     */

    fun removeActiveTag(tag: String,sharedPrefKey: String) {
        var arrayTags = ArrayList<String>()
        arrayTags.addAll(getActiveTags(sharedPrefKey)) // copy
        // Listeners are notified only when the tag was present, so removing an absent tag writes
        // nothing.
        if(getActiveTags(sharedPrefKey).contains(tag)){
            arrayTags.remove(tag)
            SharedPref.write(sharedPrefKey, arrayTags.joinToString(","))
            updateTour()
        }
    }

    /**
     * Function to set active tags
     */
    fun setActiveTags(sharedPrefKey: String,tags : List<String>?) {
        if(tags != null)
        {
            SharedPref.write(sharedPrefKey, tags.joinToString(","))
        }
        else
        {
            SharedPref.write(sharedPrefKey, "")
        }
        // Listeners are always notified, even if the stored value did not change.
        updateTour()
    }

    /**
     * Function to clear active tags
     */
    fun clearActiveTags(sharedPrefKey: String) {
        SharedPref.write(sharedPrefKey, "")
        updateTour()
    }

    /**
     * Function to get active tags
     */
    fun getActiveTags(sharedPrefKey: String): List<String>{
        val activeBalises = SharedPref.read(sharedPrefKey, "")
        // "".split(',') would yield [""], a single empty tag. Returning an empty list keeps the
        // "no filter" path working.
        if(activeBalises == ""){
            // contains nothing
            return ArrayList<String>()
        }else{
            // Must split the string to return it as an array
            return activeBalises.split(',')
        }
    }
    fun getActiveTagsCode(sharedPrefKey: String): HashSet<String> {
        return getActiveTags(sharedPrefKey).toHashSet()
    }

    /**
     * toString fonction
     */
    override fun toString(): String {
        var str = "schema_version : $schemaVersion\n" +
                "idx : $idx\n" +
                "name : $name\n"
        str += "======== POI ========\n"
        for (poi in pois) {
            str += poi
        }
        str += "======== TOUR ========\n"
        for (tour in tours) {
            str += tour
        }
        str += "======== MEDIA ========\n"
        for (media in medias) {
            str += media
        }
        str += "======== MAP ========\n"
        for (map in maps) {
            str += map
        }
        return str
    }

    fun isValid(): Boolean {
        // Content is usable only when its schemaVersion matches the expected version 3. A fresh
        // instance has 0 and is therefore invalid.
        return schemaVersion == SCHEMA_VERSION_APP_CONTENT
    }

    // Classe pour le pattern singleton
    companion object {
        private var instance: AppContent? = AppContent()

        @JvmStatic
        fun getInstance(): AppContent? {
            // The field starts initialized, but setInstance(null) can clear it. This recreates an
            // empty instance so getInstance never returns null through this path.
            if (instance == null) {
                setInstance(AppContent())
            }
            return instance
        }

        @JvmStatic
        fun setInstance(appContent: AppContent?) {
            instance = appContent
        }
    }

    /**
     * Java serialization calls this after reading an AppContent, so the deserialized object is
     * discarded and the current singleton is returned in its place; the data read from the stream
     * never becomes visible.
     */
    private fun readResolve(): Any? {
        return instance
    }
}
