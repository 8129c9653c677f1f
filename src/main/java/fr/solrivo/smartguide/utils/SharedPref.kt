package fr.solrivo.smartguide.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Object dedicated to the app preferences (default SharedPreferences of the app).
 * init must be called once before any read or write.
 */
object SharedPref {
    /**
     * Any read or write before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * init
     * @param context any context; only its application context is kept
     */
    @JvmStatic
    fun init(context: Context) {
        // Falls back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context
        // same file as PreferenceManager.getDefaultSharedPreferences
        preferences = appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun read(key: String, defValue: String): String {
        // A stored null string also gives defValue.
        return preferences.getString(key, defValue) ?: defValue
    }

    @JvmStatic
    fun read(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    @JvmStatic
    fun write(key: String, value: String) {
        // apply writes to disk in the background; the value is readable at once from memory.
        preferences.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun write(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
