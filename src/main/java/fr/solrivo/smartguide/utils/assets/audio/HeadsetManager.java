/*
 * Checks the current audio outputs for headphones and runs a callback when the system broadcasts
 * that audio is about to switch back to the speaker. At most one broadcast receiver is held at a
 * time; it stays registered until unregisterNoisyListener is called.
 */
package fr.solrivo.smartguide.utils.assets.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Détecte un casque branché (filaire, Bluetooth A2DP ou USB) et prévient quand la sortie
 * audio repasse sur le haut-parleur (AudioManager.ACTION_AUDIO_BECOMING_NOISY).
 */
public class HeadsetManager {

    private final Context context;
    private final AudioManager audioManager;
    private BroadcastReceiver noisyReceiver;

    public HeadsetManager(Context context) {
        // The receiver is registered on the application context rather than on the caller's own
        // context.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isHeadsetConnected() {
        // Returns true as soon as any output is one of the four headphone types; other types, such
        // as the built-in speaker, are ignored.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Lance listener quand le casque est débranché. Remplace un éventuel listener précédent.
     */
    public void registerNoisyListener(Runnable listener) {
        // Dropping the previous receiver first means two callbacks are never registered at once.
        unregisterNoisyListener();
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                    listener.run();
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // diffusion système : reçue aussi par un receiver non exporté
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(noisyReceiver, filter);
    }

    public void unregisterNoisyListener() {
        if (noisyReceiver == null)
            return;
        // The field is cleared so that a second call, or a call before any registration, does
        // nothing.
        context.unregisterReceiver(noisyReceiver);
        noisyReceiver = null;
    }
}
