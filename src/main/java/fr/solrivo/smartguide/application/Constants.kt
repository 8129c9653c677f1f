/*
 * Groups the app's fixed values into nested objects, each reached by a qualified name such as
 * Constants.Permissions.MAP_LOCATION_PERMISSIONS. Every member is a const val, which Kotlin
 * inlines at each place it is read, so a change only takes effect where the reading code is
 * compiled again. Nothing here holds state or runs logic.
 */
package fr.solrivo.smartguide.application

object Constants {


    /*==============================================================================================
                                                CONSTANTS
    ==============================================================================================*/

    object Identifiers {

        const val MAIN_LIST_FRAGMENT_IDENTIFIER = "ListActivity"

        const val MAIN_PAGER_TAB_FRAGMENT_IDENTIFIER = "PagerTabActivity"

        const val MAIN_BURGER_FRAGMENT_IDENTIFIER = "BurgerActivity"

        /**
         * Callout translation directions are coded 1 for left, 2 for right and 3 for top, so a
         * single int can carry the chosen side.
         */
        const val CALLOUT_TRANSLATION_LEFT = 1

        const val CALLOUT_TRANSLATION_RIGHT = 2

        const val CALLOUT_TRANSLATION_TOP = 3

        const val DATA_VIEW_CONTROLLER = "dataViewController"

        const val MENU_CELL_RATIO_FIXED = "menuCellRatioFixed"

        /**
         * Each key is plain text, so changing one makes any value stored or passed under the old
         * key unreachable through the new one.
         */
        const val SHARED_PREFERENCE_APP_LOCALE = "app_locale_shared_pref"

        const val FIREBASE_PROVIDER_IDENTIFIER = "firebase"

        const val AMPLITUDE_PROVIDER_IDENTIFIER = "amplitude"

        const val LANGUAGE_PREF_KEY = "language"

        const val PACKAGE_LIST_PREF = "packageListPreference"

        const val APPLICATION_DEFAULT_UNIQUE_IDENTIFIER_STRING = "defaultApplicationUniqueIdentifier"

        const val APPLICATION_UNIQUE_IDENTIFIER_STRING = "applicationUniqueIdentifier"

        const val APPLICATION_GUID = "applicationGuid"

        const val IN_APP_IDENTIFIER = "inAppIdentifier"

        const val BOUGHT_PRODUCTS_PREF = "boughtProducts"

        const val SMARTPLAYER_PACKAGE_NAME = "fr.solrivo.smartplayer"
    }


    /*==============================================================================================
                                                PERMISSIONS
    ==============================================================================================*/

    object Permissions {

        /*------------------------------------------Geofencing------------------------------------------*/

        const val GEOFENCING_LOCATION_PERMISSIONS = 101

        /**
         * Request codes are grouped by hundreds: 1xx for geofencing, 2xx for beacon and 3xx for
         * map. No value repeats across the groups, so a returned code maps back to exactly one
         * constant. A new code should stay inside its section's range.
         */
        const val GEOFENCING_BACKGROUND_PERMISSIONS = 102


        /*--------------------------------------------Beacon--------------------------------------------*/

        const val BEACON_LOCATION_PERMISSIONS = 201

        const val BEACON_BLUETOOTH_PERMISSIONS = 202

        const val BEACON_LOCATION_ACTIVATION = 203

        /**
         * The BIS codes 205 and 206 are separate from 203 and 204, so their results can be told
         * apart from those of the plain activation codes.
         */
        const val BEACON_BLUETOOTH_ACTIVATION = 204

        const val BEACON_LOCATION_BIS_ACTIVATION = 205

        const val BEACON_BLUETOOTH_BIS_ACTIVATION = 206


        /*---------------------------------------------Map----------------------------------------------*/

        const val MAP_LOCATION_PERMISSIONS = 301

    }


    /*==============================================================================================
                                            ERRORS MANAGEMENT
    ==============================================================================================*/

    object Errors {

        const val CONNEXION_ERROR_ID = 1

        const val DOWNLOAD_ERROR_ID = 2
    }


    /*==============================================================================================
                                                EXTRAS
    ==============================================================================================*/

    object Extras {

        /**
         * Every extra key shares the extra_ prefix and has a snake_case suffix. The sender and the
         * reader of an intent must use the same constant for a value to arrive.
         */
        const val INTENT_EXTRA_CLASS_STYLE = "extra_class_style"

        const val INTENT_EXTRA_VIEW_CONTROLLER = "extra_view_controller"

        const val INTENT_EXTRA_TEMPLATE_HTML = "extra_template_html"

        const val INTENT_EXTRA_RESTRICTED_TOUR_POI = "extra_restricted_tour_poi"

        const val INTENT_EXTRA_APP_SESSION_IDX = "extra_app_session_idx"

        const val INTENT_EXTRA_POIIDX = "extra_poi_idx"

        const val INTENT_EXTRA_TITLE = "extra_title"
    }


    /*============================================================================================
                                                TAGS
    ============================================================================================*/

    object Tags {

        /**
         * The prefix ends with an underscore so that an appended suffix stays separated; for
         * example, the suffix X gives ACTIVE_TAGS_X.
         */
        const val ACTIVE_TAGS_PREFIX = "ACTIVE_TAGS_"

        const val PLAYER_ENABLE_SHAREABLE = "player_shareable"

        const val PLAYER_ENABLE_FAVORITE = "player_favorites_enabled"

    }


    /*==============================================================================================
                                                BEACON
    ==============================================================================================*/

    object Beacon {

        const val ESTIMOTE_STANDARD_SDK = 1

        const val ESTIMOTE_PROXIMITY_SDK = 2
    }

    /**
     * Display types run from 0 to 6 without gaps, so any value outside 0..6 matches none of them.
     */
    object PoiType {
        const val POI_SHORT_TEXT = 0
        const val POI_FULL_SCREEN = 1
        const val POI_LONG_TEXT = 2
        const val POI_WEBVIEW = 3
        const val POI_FATHER_SONS = 4
        const val POI_CAROUSEL = 5
        const val POI_VIDEO = 6
    }
}
