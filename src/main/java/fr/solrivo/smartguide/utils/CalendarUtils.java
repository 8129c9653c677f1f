package fr.solrivo.smartguide.utils;

import java.util.Locale;

/**
 * Mise en forme des durées
 */
public class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Durée restante lisible : "m:ss", ou "h:mm:ss" à partir d'une heure ; "0:00" si négative.
     * Ex. 135000 -> "2:15"
     * @param millis la durée en millisecondes
     */
    public static String getFormattedTimeRemaining(int millis) {
        // Negative values become zero. Milliseconds are truncated to whole seconds, for example
        // 3725000 gives "1:02:05" and 999 gives "0:00".
        int totalSeconds = Math.max(0, millis) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
