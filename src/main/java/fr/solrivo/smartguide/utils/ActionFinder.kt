package fr.solrivo.smartguide.utils

import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment

class ActionFinder
/**
 * Constructor
 * This object maps short class names to their full class names
 */
private constructor() {
    // Only names in this list are resolved; a short name missing here makes getAction return null
    // even if a matching branch exists below.
    private val classes: MutableList<String> = ArrayList()

    /**
     * Constructor
     * fills the list of known classes
     */
    init {
        // Specific containers (fragments)
        classes.add("KeypadPOIFragment")
        classes.add("ListPOIFragment")
        classes.add("ListPOISearchFragment")
        classes.add("ListRelatedPOIFragment")
        classes.add("MapBeaconFragment")
        classes.add("MapboxFragment")
        classes.add("MapFragment")
        classes.add("MapGPSFragment")
        classes.add("MediaImageFragment")
        classes.add("POICarouselFragment")
        classes.add("POIFatherSonsFragment")
        classes.add("POIWebViewFragment")
        classes.add("VideoFragment")
        classes.add("WebViewFragment")

        // Generic containers (fragments)
        classes.add("TabFragment")
        classes.add("FlipFragment")

        // Specific selfie fragments
        classes.add("PanoramaFragment")
        classes.add("SelfieFragment")

        // Specific elements (fragments)
        classes.add("POIVideoFragment")

        // Generic elements (fragments)
        classes.add("GenericListFragment")
        classes.add("TagFilterFragment")
        // Templates (fragments)
        classes.add("POIShortTextFragment")
        classes.add("POILongTextFragment")
        classes.add("POIFullScreenFragment")
        // Specific activities
        classes.add("SplashActivity")
        classes.add("TwoStepsPackageActivity")
        classes.add("IntroductionActivity")
        // Generic activities
        classes.add("NavbarActivity")
        classes.add("BaseActivity")
        classes.add("MainActivity")
        classes.add("BatteryActivity")
    }

    /**
     * getAction
     * returns the full class name for the given short class name
     * @param className the short class name
     * @return The action, null if not found
     */
    fun getAction(className: String): String? {
        // if a full class name is given, it is returned as is
        if (className.contains("fr.solrivo.smartguide")) {
            // Any name containing the package prefix is returned unchanged and never checked
            // against the list.
            return className
        }

        // otherwise, we search from our object's list
        for (i in classes.indices) {
            // Exact, case-sensitive match: "mainactivity" or "MainActivity.kt" returns null.
            if (className == classes[i]) {
                // if class is an activity
                if (className.contains("Activity")) {
                    // "PagerTabActivity" and "ListActivity" are not in the list, so this branch is
                    // never reached for them as the list stands.
                    return when (className) {
                        "BatteryActivity", "IntroductionActivity", "NavbarActivity" -> "fr.solrivo.smartguide.ui.activity.minor." + classes[i]
                        "PagerTabActivity", "ListActivity" -> MainActivity::class.java.name
                        "BaseActivity" -> "fr.solrivo.smartguide.ui.activity.base." + classes[i]
                        else -> "fr.solrivo.smartguide.ui.activity." + classes[i]
                    }
                }
                // if class is a fragment
                else if (className.contains("Fragment")) {
                    // The three POI text templates all resolve to the single POIViewerFragment
                    // class rather than a class of their own name.
                    return when (className) {
                        "FlipFragment", "TabFragment" -> "fr.solrivo.smartguide.ui.fragment.container." + classes[i]
                        "POIShortTextFragment", "POIFullScreenFragment", "POILongTextFragment" -> POIViewerFragment::class.java.name
                        "SelfieFragment" -> "fr.solrivo.smartguide.ui.fragment.selfie." + classes[i]
                        else -> "fr.solrivo.smartguide.ui.fragment." + classes[i]
                    }
                }
            }
        }

        // if not found, return null
        return null
    }

    companion object {
        private var instance: ActionFinder? = null

        /**
         * getInstance
         * returns the current action finder or creates a new one
         * @return an ActionFinder instance
         */
        @JvmStatic
        fun getInstance(): ActionFinder {
            // Lazy creation is unsynchronised; two threads calling at once can each build an
            // instance, but both hold the same list.
            if (instance == null) {
                instance = ActionFinder()
            }
            return instance!!
        }
    }
}
