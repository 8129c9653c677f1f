/*
 * Holds the application's description as mutable fields and keeps one shared instance in the
 * companion object. The constructor is private, so instances come only from the companion, which
 * starts with a default one. The other methods derive answers from the fields: validity from the
 * schema version, two-step mode from the URL, a directory name from the path and a language from
 * content_language or locale.
 */
package fr.solrivo.smartguide.data.config

import java.util.Date

class AppDescription private constructor() {

    /**
     * This is the schema version isValid expects. A default instance has schema_version 0, so it
     * stays invalid until schema_version is set to 2.
     */
    var SCHEMA_VERSION_APP_DESCRIPTION = 2

    @JvmField
    var idx: Int = 0
    var schema_version: Int = 0
    var cms_version: String? = null
    @JvmField
    var package_date: Date? = null
    @JvmField
    var guid: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var app_icon_name: String? = null
    var locale: String? = null
    var locales: ArrayList<String>? = null
    var hd_mode: Boolean = false
    var image_hd_tile_size: Int? = null
    var bkg_audio_enabled: Boolean = false
    var disable_ken_burns: Boolean = false
    @JvmField
    var content_language: String? = null
    var git_hash_cms: String? = null
    var platform: String? = null
    @JvmField
    var framework: String? = null
    @JvmField
    var two_steps_url: String? = null
    @JvmField
    var analytics_provider: String? = null
    @JvmField
    var analytics_key: String? = null
    @JvmField
    var directory_path: String? = null
    var push_id: String? = null
    var store_app_id: String? = null
    var extras: String? = null
    @JvmField
    var estimote_app_id: String? = null
    @JvmField
    var estimote_token: String? = null
    var proximityUuid: String? = null
    var major: Int? = null
    @JvmField
    var notification_enabled: Boolean = false
    @JvmField
    var in_situ: Boolean = false
    private var isTwoSteps: Boolean = false

    /**
     * Only some of the fields are included: locales, the estimote and beacon values,
     * notification_enabled and in_situ are left out.
     */
    override fun toString(): String {
        return "idx: " + idx + "\n" +
                "schema_version: " + schema_version + "\n" +
                "cmsVersion: " + cms_version + "\n" +
                "packageDate: " + package_date + "\n" +
                "guid: " + guid + "\n" +
                "title: " + title + "\n" +
                "appIconName: " + app_icon_name + "\n" +
                "locale: " + locale + "\n" +
                "hdMode: " + hd_mode + "\n" +
                "imageHdTileSize: " + image_hd_tile_size + "\n" +
                "bkg_audio_enabled: " + bkg_audio_enabled + "\n" +
                "disableKenBurns: " + disable_ken_burns + "\n" +
                "contentLanguage: " + content_language + "\n" +
                "git_hash_cms: " + git_hash_cms + "\n" +
                "platform: " + platform + "\n" +
                "framework: " + framework + "\n" +
                "two_steps_url: " + two_steps_url + "\n" +
                "analytics_provider: " + analytics_provider + "\n" +
                "analytics_key: " + analytics_key + "\n" +
                "directoryPath: " + directory_path + "\n" +
                "pushId: " + push_id + "\n" +
                "storeAppId: " + store_app_id + "\n" +
                "extras: " + extras + "\n"
    }

    fun isInSitu(): Boolean {
        return in_situ
    }

    fun isValid(): Boolean {
        return schema_version == SCHEMA_VERSION_APP_DESCRIPTION
    }

    fun setTwoSteps(twoSteps: Boolean) {
        this.isTwoSteps = twoSteps
    }

    fun isTwoSteps(): Boolean {
        // Two-step mode comes from two_steps_url alone: null or an empty string gives false, and
        // any non-empty URL gives true.
        val url = this.two_steps_url
        return url != null && url.length > 0
    }

    fun directoryName(): String {
        // Returns the segment after the last slash, so a/b/pkg gives pkg, and a path with no slash
        // comes back whole. Throws NullPointerException if directory_path is null.
        val split = directory_path!!.split("/").toTypedArray()
        return split[split.size - 1]
    }

    fun packageUid(): String {
        // Computed exactly as directoryName is, so both return the same segment for the same path.
        val split = directory_path!!.split("/").toTypedArray()
        return split[split.size - 1]
    }

    val language: String?
        get() {
            // content_language takes precedence over locale, and the result is null only when both
            // are null.
            if (content_language != null)
                return content_language

            return locale

        }

    val languageList: ArrayList<String>?
        get() {
            // A set locale yields a new one-element list and locales is ignored, so locale fr with
            // locales [en, de] gives [fr]. Otherwise the locales list itself is returned, and it
            // may be null.
            if (locale != null) {
                val result = ArrayList<String>()
                result.add(locale!!)
                return result
            }
            return locales
        }

    companion object {

        /**
         * The field starts with a default instance, so getInstance returns one even before
         * setInstance is ever called.
         */
        private var instance: AppDescription? = AppDescription()

        @JvmStatic
        fun getInstance(): AppDescription? {
            if (instance == null) {
                setInstance(AppDescription())
            }
            return instance
        }

        @JvmStatic
        fun setInstance(instance: AppDescription) {

            this.instance = instance
        }
    }
}
