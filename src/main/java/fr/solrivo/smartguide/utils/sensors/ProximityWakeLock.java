/*
 * Wraps a proximity screen-off wake lock, made in the constructor only when the power service
 * exists and supports that level; enable and disable then do nothing without it.
 */
package fr.solrivo.smartguide.utils.sensors;

import android.content.Context;
import android.os.PowerManager;

/**
 * Éteint l'écran quand le téléphone est contre l'oreille (écoute sur l'écouteur).
 */
public class ProximityWakeLock {

    private static final String TAG = "smartguide:ProximityWakeLock";

    private PowerManager.WakeLock wakeLock;

    public ProximityWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    }

    public void enableProximityWakeLock() {
        // Checking isHeld keeps repeated enable or disable calls from acquiring twice or releasing
        // a lock that is not held.
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
    }

    public void disableProximityWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
}
