/*
 * Adds a volume button that opens a popup holding a SeekBar tied to one AudioManager stream,
 * STREAM_MUSIC unless setStreamType changes it. The constructor only stores references; init
 * builds the bar and the popup and wires the button, and nothing is shown without it.
 * refreshVolumeBar reads the stream's max and current level again each time the popup opens or the
 * stream changes, so the bar matches changes made meanwhile by the hardware keys. destroy closes
 * the popup and unhooks the button.
 */
package fr.solrivo.smartguide.ui.components.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

/**
 * Réglage du volume : le bouton volume ouvre ou ferme une popup avec une barre liée au volume du flux audio courant.
 */
public class SoundManagerView {

    /**
     * Popup width in dp, turned into px in init.
     */
    private static final int POPUP_WIDTH_DP = 200;

    private final Context context;
    private final SMAAssetManager assetManager;
    private final ImageView volumeButton;
    private final AudioManager audioManager;
    /**
     * Shared by the bar listener and refreshVolumeBar, so after setStreamType the bar both shows
     * and sets the new stream.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private PopupWindow popupWindow;
    private SeekBar volumeBar;

    /**
     * @param volumeButton bouton qui ouvre la popup, peut être null (rien n'est alors affiché)
     */
    public SoundManagerView(Context context, SMAAssetManager assetManager, ImageView volumeButton) {
        this.context = context;
        this.assetManager = assetManager;
        this.volumeButton = volumeButton;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init() {
        // With no button, volumeBar and popupWindow stay null, which refreshVolumeBar and destroy
        // check.
        if (volumeButton == null)
            return;
        volumeButton.setImageDrawable(assetManager.getDrawable("btn_volume.png"));
        volumeButton.setVisibility(ImageView.VISIBLE);

        volumeBar = new SeekBar(context);
        int padding = Utils.dpToPx(context, 16);
        volumeBar.setPadding(padding, padding, padding, padding);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in refreshVolumeBar also fires this listener, with fromUser false,
                // so only drags write the system volume; flags 0 show no system volume panel and
                // play no sound.
                if (fromUser)
                    audioManager.setStreamVolume(streamType, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Width fixed in px; height wraps the bar and its 16 dp padding.
        popupWindow = new PopupWindow(volumeBar, Utils.dpToPx(context, POPUP_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        volumeButton.setOnClickListener(v -> {
            // A second click closes the popup; opening reloads the bar first, so a stream with max
            // 15 at level 7 puts the thumb near the middle.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                refreshVolumeBar();
                popupWindow.showAsDropDown(volumeButton);
            }
        });
    }

    /**
     * @param streamType flux AudioManager.STREAM_* dont la barre règle le volume
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
        // Before init there is no bar yet, so only the stream is stored.
        refreshVolumeBar();
    }

    public void destroy() {
        if (popupWindow != null)
            popupWindow.dismiss();
        if (volumeButton != null)
            volumeButton.setOnClickListener(null);
    }

    private void refreshVolumeBar() {
        if (volumeBar == null)
            return;
        // The max is set before the progress because SeekBar clamps progress to the current max:
        // with an old max of 7 and level 10 on a max-15 stream, the other order would leave the
        // thumb at 7.
        volumeBar.setMax(audioManager.getStreamMaxVolume(streamType));
        volumeBar.setProgress(audioManager.getStreamVolume(streamType));
    }
}
