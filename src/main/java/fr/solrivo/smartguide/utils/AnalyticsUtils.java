// Stand-in for the analytics provider: no provider SDK is part of this build, so each event is
// only written to the log (tag "AnalyticsUtils"), prefixed by AppDescription.analytics_provider.
package fr.solrivo.smartguide.utils;

import android.util.Log;

import fr.solrivo.smartguide.data.config.AppDescription;

/**
 * Envoi des évènements de statistiques (ouvertures de médias, d'urls, de POIs et d'onglets).
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";
    private static AnalyticsUtils instance;

    private AnalyticsUtils() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized AnalyticsUtils get() {
        if (instance == null) {
            instance = new AnalyticsUtils();
        }
        return instance;
    }

    /**
     * @param idx l'idx du media
     * @param type "audio", "video" ou "image"
     */
    public void sendMediaOpen(String idx, String type) {
        log("media_open idx=" + idx + " type=" + type);
    }

    public void sendUrlOpen(String url) {
        log("url_open url=" + url);
    }

    public void sendOpenPOIEvent(String title) {
        log("poi_open title=" + title);
    }

    public void sendTabOpen(String title, int position) {
        log("tab_open title=" + title + " position=" + position);
    }

    private void log(String event) {
        AppDescription description = AppDescription.getInstance();
        // With no AppDescription or an empty provider, the event is logged without a prefix.
        // Otherwise it reads like "[p] tab_open title=Home position=2".
        String provider = description != null ? description.analytics_provider : null;
        Log.i(TAG, (provider != null && !provider.isEmpty() ? "[" + provider + "] " : "") + event);
    }
}
