package fr.solrivo.smartguide.utils.assets.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.io.IOException;

/**
 * Lecteur audio (MediaPlayer) d'un fichier de la session, d'une URL http(s) ou d'un chemin
 * file://. Le lecteur est préparé dès la construction ; un chemin null ou illisible donne un
 * lecteur vide dont les appels ne font rien.
 */
public class SMAAudioPlayer {

    private static final String TAG = "SMAAudioPlayer";
    private static final int PROGRESS_DELAY = 1000;

    /**
     * The constructor reads this value once. Assigning it afterwards has no effect until
     * updateMediaPlayerStreamType rebuilds the player.
     */
    public Integer streamType = AudioManager.STREAM_MUSIC;

    private final SMAAssetManager assetManager;
    private final String path;
    private final SMAAudioPlayerListener listener;
    /**
     * Uses the main looper, so progress callbacks always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    // envoie la progression chaque seconde tant que la lecture continue
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once playback is paused, finished or released.
            if (!isPlaying())
                return;
            if (listener != null)
                listener.onSongProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            // Rechecked because the listener may have paused or released the player. isPlaying
            // also handles a null player.
            if (isPlaying())
                handler.postDelayed(this, PROGRESS_DELAY);
        }
    };

    public SMAAudioPlayer(SMAAssetManager assetManager, String path, SMAAudioPlayerListener listener) {
        this.assetManager = assetManager;
        this.path = path;
        this.listener = listener;
        this.mediaPlayer = createMediaPlayer(streamType);
    }

    public void start() {
        if (mediaPlayer == null)
            return;
        mediaPlayer.start();
        // Removing the callback first keeps repeated start() calls from running two progress
        // loops.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, PROGRESS_DELAY);
    }

    public void pause() {
        // Progress updates are cancelled even when the player is not playing.
        handler.removeCallbacks(progressRunnable);
        if (isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Arrête la lecture et libère le lecteur : ses appels suivants ne font plus rien.
     */
    public void release() {
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null)
            mediaPlayer.release();
        // Setting this to null makes every later call on this object a no-op.
        mediaPlayer = null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void seekTo(int milli) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(milli);
    }

    /**
     * @return la durée en millisecondes (0 sans lecteur)
     */
    public int getMaxTimeMilli() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Change le flux de sortie (ex. AudioManager.STREAM_VOICE_CALL pour l'écouteur) en gardant
     * la position et l'état de lecture.
     */
    public void updateMediaPlayerStreamType(int type) {
        streamType = type;
        if (mediaPlayer == null)
            return;
        // The position must be read before release, since the old player cannot be queried
        // afterwards.
        int position = mediaPlayer.getCurrentPosition();
        boolean wasPlaying = isPlaying();
        handler.removeCallbacks(progressRunnable);
        mediaPlayer.release();
        mediaPlayer = createMediaPlayer(type);
        // If the new player cannot be created, the object stays empty but keeps the new
        // streamType.
        if (mediaPlayer == null)
            return;
        mediaPlayer.seekTo(position);
        if (wasPlaying)
            start();
    }

    /**
     * Crée et prépare un lecteur sur le flux donné, ou null si le fichier ne peut être lu.
     */
    private MediaPlayer createMediaPlayer(int type) {
        if (path == null || path.isEmpty())
            return null;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(type).build());
            String assetsPrefix = assetManager.getAssetsSuffix() + assetManager.getExtensionDirectory();
            if (!path.startsWith(assetsPrefix) && (path.startsWith("http://") || path.startsWith("https://")
                    || path.startsWith("file://"))) {
                player.setDataSource(path);
            } else {
                // nom de fichier de la session (éventuellement préfixé par file:///android_asset/)
                String name = path.startsWith(assetsPrefix) ? path.substring(assetsPrefix.length()) : path;
                AssetFileDescriptor afd = assetManager.getAssetFileDescriptor(name);
                if (afd == null) {
                    Log.e(TAG, "file not found: " + path);
                    player.release();
                    return null;
                }
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
            player.setOnCompletionListener(mp -> {
                handler.removeCallbacks(progressRunnable);
                if (listener != null)
                    listener.onSongFinish(mp.getCurrentPosition());
            });
            // prepare() is synchronous, so construction blocks until the source is ready,
            // including a remote download.
            player.prepare();
            return player;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // The half-built player is released so a failed source does not hold native resources.
            player.release();
            return null;
        }
    }
}
