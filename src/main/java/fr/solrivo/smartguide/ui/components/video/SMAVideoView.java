/*
 * Plays one video at a time with a MediaPlayer drawn on a SurfaceView, under a control bar with
 * play/pause, a seek bar counted in ms, a position/duration text and a subtitles icon. Setters
 * style the view and set options, then a create overload sets a data source and hands the player
 * to prepare, which releases the previous player, prepares synchronously, loads subtitles from the
 * assets and starts playback if autoPlay is set. updateProgress is the one place that syncs the
 * bar, the time text and the current subtitle with the player position; it runs from a 500 ms
 * timer while playing and after seeks, completion and subtitle toggles. The surface and the player
 * meet through surfaceHolder, whichever is ready first, and detaching from the window stops the
 * timer and releases the player.
 */
package fr.solrivo.smartguide.ui.components.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

/**
 * Lecteur vidéo (MediaPlayer sur une SurfaceView) avec une barre de contrôle : lecture/pause,
 * progression, temps, icône de sous-titres et bouton volume. Un appui sur la vidéo affiche ou masque la barre,
 * un appui sur l'icône affiche ou masque les sous-titres.
 */
public class SMAVideoView extends FrameLayout {

    /**
     * While playing, a subtitle can appear or vanish up to this late, since cues are checked only
     * when updateProgress runs.
     */
    private static final int PROGRESS_DELAY_MS = 500;

    private final SurfaceView surfaceView;
    private final View controls;
    private final ImageView playPauseButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final ImageView subtitlesButton;
    private final TextView subtitlesText;
    /**
     * Cues of the current video in file order, refilled by initSubtitles on each prepare.
     */
    private final List<Cue> cues = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private VideoEventInterface videoEventInterface;
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private boolean autoPlay;
    private String locale;
    private String subtitlesIcon;
    /**
     * Flipped by the subtitles icon and not reset by create, so hiding them carries over to the
     * next video.
     */
    private boolean subtitlesShown = true;
    /**
     * 0 or less lets onMeasure use the view width and the video ratio instead.
     */
    private int forcedWidth;
    private int forcedHeight;

    /**
     * Posts itself again only while playing, so it stops by itself on pause or at the end;
     * startProgressTimer restarts it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlaying())
                postDelayed(this, PROGRESS_DELAY_MS);
        }
    };

    public SMAVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // view_sma_video must contain every id looked up below, or the listeners set afterwards
        // hit null views.
        inflate(context, R.layout.view_sma_video, this);
        surfaceView = findViewById(R.id.video_surface);
        controls = findViewById(R.id.video_controls);
        playPauseButton = findViewById(R.id.play_pause_button);
        seekBar = findViewById(R.id.seek_bar_sound);
        timeText = findViewById(R.id.video_time);
        subtitlesButton = findViewById(R.id.subtitles_button);
        subtitlesText = findViewById(R.id.video_subtitles);

        // The surface may be created before or after the player: whichever comes second links
        // them, here or in prepare.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null)
                    mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // la taille est gérée dans onMeasure
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player stops drawing to the dead surface; surfaceCreated hands it the new
                // one when the view shows again.
                surfaceHolder = null;
                if (mediaPlayer != null)
                    mediaPlayer.setDisplay(null);
            }
        });
        surfaceView.setOnClickListener(v -> toggleControls());
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        subtitlesButton.setOnClickListener(v -> {
            // Only visibility changes; updateProgress applies it at once instead of at the next
            // tick.
            subtitlesShown = !subtitlesShown;
            updateProgress();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateProgress also moves the bar, with fromUser false, so only drags seek; the
                // bar max is the duration, so progress is a position in ms.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // With no player yet this shows the play icon.
        updatePlayPauseButton();
    }

    // ++++++++++++++++++++++++++++++
    // DESIGN (couleurs "#rrggbb" ou "#aarrggbb")
    // ==============================

    public SMAVideoView setVideoBackgroundColor(String color) {
        // parseColor throws IllegalArgumentException on a string it cannot read, such as one
        // without "#".
        setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public SMAVideoView setPlayerBackgroundColor(String color) {
        controls.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public SMAVideoView setThumbColor(String color) {
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor(color)));
        return this;
    }

    public SMAVideoView setProgressFinishedColor(String color) {
        // Finished is the played part of the track, unfinished the part still ahead.
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(color)));
        return this;
    }

    public SMAVideoView setProgressUnfinishedColor(String color) {
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
        return this;
    }

    public SMAVideoView setTimeColor(String color) {
        timeText.setTextColor(Color.parseColor(color));
        return this;
    }

    public SMAVideoView setPlayPauseBtnColor(String color) {
        playPauseButton.setColorFilter(Color.parseColor(color));
        return this;
    }

    /**
     * @param locale langue des sous-titres cherchés : "<vidéo sans extension>_<locale>.srt"
     */
    public SMAVideoView setLocale(String locale) {
        // Read by initSubtitles during prepare, so it must be set before create; null means no
        // subtitles are looked for.
        this.locale = locale;
        return this;
    }

    /**
     * @param file icône affichée quand des sous-titres existent pour la langue
     */
    public SMAVideoView setSubtitlesIcon(String file) {
        // Used only when initSubtitles finds a subtitle file, so it must be set before create too.
        this.subtitlesIcon = file;
        return this;
    }

    public SMAVideoView playDrawable(Drawable drawable) {
        this.playDrawable = drawable;
        // The button updates at once for the current playing state.
        updatePlayPauseButton();
        return this;
    }

    public SMAVideoView pauseDrawable(Drawable drawable) {
        this.pauseDrawable = drawable;
        updatePlayPauseButton();
        return this;
    }

    public SMAVideoView autoPlay(boolean autoPlay) {
        // Read in prepare, so it must be set before create.
        this.autoPlay = autoPlay;
        return this;
    }

    // ++++++++++++++++++++++++++++++
    // PLAYER
    // ==============================

    /**
     * Prépare la vidéo d'une url. Une largeur ou hauteur > 0 impose la taille de la vidéo en px,
     * sinon la vidéo prend la largeur de la vue et garde ses proportions.
     */
    public void create(String url, int width, int height, SMAAssetManager assetManager) {
        // If setDataSource throws, the method returns before prepare and the current video stays
        // loaded.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return;
        }
        // The subtitle key is the url's last path segment: ".../media/tour.mp4" gives "tour.mp4",
        // then "tour_fr.srt" for locale "fr".
        prepare(player, width, height, assetManager, Uri.parse(url).getLastPathSegment());
    }

    /**
     * Prépare la vidéo d'un fichier des assets ; son nom sert à chercher les sous-titres (sans nom, pas d'icône).
     */
    public void create(AssetFileDescriptor afd, String name, int width, int height, SMAAssetManager assetManager) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closed once the player has taken its source, before preparing.
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return;
        }
        prepare(player, width, height, assetManager, name);
    }

    public void setVideoEventInterface(VideoEventInterface videoEventInterface) {
        this.videoEventInterface = videoEventInterface;
    }

    /**
     * Rafraîchit la progression toutes les 500 ms tant que la vidéo joue.
     */
    public void startProgressTimer() {
        // Removing first keeps one chain of callbacks; each call would otherwise add another 500
        // ms loop.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    /**
     * Place la vidéo à la position donnée en ms ; la barre suit quand le déplacement est fini.
     */
    public void seekTo(int position) {
        // The bar and subtitles follow in the seek-complete listener set in prepare, not here.
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    public void pause() {
        // isPlaying covers a null player, so pause before create does nothing.
        if (isPlaying()) {
            mediaPlayer.pause();
            updatePlayPauseButton();
            updateProgress();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Target width is the forced width, else the width offered by the parent.
        int width = forcedWidth > 0 ? forcedWidth : MeasureSpec.getSize(widthMeasureSpec);
        params.width = forcedWidth > 0 ? forcedWidth : LayoutParams.MATCH_PARENT;
        // Height follows the video ratio in integer math, multiplied before dividing: width 1080
        // and a 1920x1080 video give 1080*1080/1920 = 607 px. Until the video size is known the
        // height keeps its current value. Only the surface's params change, and super measures the
        // children after this, so the new size applies in this same pass.
        if (forcedHeight > 0)
            params.height = forcedHeight;
        else if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0)
            params.height = width * mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached the player is released, so showing a video again needs a new create.
        removeCallbacks(progressRunnable);
        release();
    }

    /**
     * Prépare le lecteur (synchrone), initialise la barre et les sous-titres, puis lance la lecture si autoPlay.
     */
    private void prepare(MediaPlayer player, int width, int height, SMAAssetManager assetManager, String videoFile) {
        // The old player goes before the new one prepares, so a failing prepare leaves mediaPlayer
        // null and no video.
        release();
        try {
            // Blocks the calling thread until the source is ready, network reads included for a
            // remote url.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return;
        }
        // Assigned only after a successful prepare, so other methods see either null or a prepared
        // player.
        mediaPlayer = player;
        if (surfaceHolder != null)
            player.setDisplay(surfaceHolder);
        player.setOnCompletionListener(mp -> {
            updatePlayPauseButton();
            updateProgress();
        });
        player.setOnSeekCompleteListener(mp -> updateProgress());
        // The video size may be known only later; requestLayout reruns onMeasure to set the
        // height.
        player.setOnVideoSizeChangedListener((mp, videoWidth, videoHeight) -> requestLayout());
        forcedWidth = width;
        forcedHeight = height;
        // The duration in ms becomes the bar max, so progress values are positions in ms.
        seekBar.setMax(player.getDuration());
        initSubtitles(assetManager, videoFile);
        if (autoPlay)
            play();
        // Runs after autoPlay, so the icon already shows pause when playback started.
        updatePlayPauseButton();
        updateProgress();
        requestLayout();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Callers check the player first: prepare just assigned it and togglePlayPause returns on
     * null.
     */
    private void play() {
        mediaPlayer.start();
        startProgressTimer();
    }

    private void togglePlayPause() {
        if (mediaPlayer == null)
            return;
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
        else
            play();
        updatePlayPauseButton();
        // The listener hears only button presses, not autoPlay or calls to pause().
        if (videoEventInterface != null)
            videoEventInterface.onPlayPauseVideo();
    }

    private void toggleControls() {
        // Any state but VISIBLE counts as hidden, so a tap on an INVISIBLE bar shows it.
        boolean show = controls.getVisibility() != VISIBLE;
        controls.setVisibility(show ? VISIBLE : GONE);
        if (videoEventInterface != null) {
            if (show)
                videoEventInterface.onShowButtonsView();
            else
                videoEventInterface.onHideButtonsView();
        }
    }

    private void updatePlayPauseButton() {
        // Platform icons stand in when no drawable was given.
        if (isPlaying())
            playPauseButton.setImageDrawable(pauseDrawable != null ? pauseDrawable : getContext().getDrawable(android.R.drawable.ic_media_pause));
        else
            playPauseButton.setImageDrawable(playDrawable != null ? playDrawable : getContext().getDrawable(android.R.drawable.ic_media_play));
    }

    private void updateProgress() {
        if (mediaPlayer == null)
            return;
        int position = mediaPlayer.getCurrentPosition();
        seekBar.setProgress(position);
        timeText.setText(CalendarUtils.getFormattedTimeRemaining(position) + " / " + CalendarUtils.getFormattedTimeRemaining(mediaPlayer.getDuration()));
        String subtitle = null;
        // Start is inclusive and end exclusive, so a 62500–65000 cue shows at 62500 but not at
        // 65000; where cues overlap, the last in the list wins.
        for (Cue cue : cues)
            if (position >= cue.start && position < cue.end)
                subtitle = cue.text;
        // A null text clears the view when no cue matches.
        subtitlesText.setText(subtitle);
        subtitlesText.setVisibility(subtitlesShown && subtitle != null ? VISIBLE : GONE);
    }

    /**
     * Lit les sous-titres de l'asset "<vidéo sans extension>_<locale>.srt" ; l'icône n'est affichée que s'il existe.
     */
    private void initSubtitles(SMAAssetManager assetManager, String videoFile) {
        // Reset first so a new video never keeps the previous one's cues or icon.
        subtitlesButton.setVisibility(GONE);
        cues.clear();
        if (assetManager == null || videoFile == null || locale == null)
            return;
        // dot > 0 keeps a name starting with its only dot whole: ".mp4" gives ".mp4_fr.srt", while
        // "tour.mp4" gives "tour_fr.srt".
        int dot = videoFile.lastIndexOf('.');
        String name = (dot > 0 ? videoFile.substring(0, dot) : videoFile) + "_" + locale + ".srt";
        String subtitles = assetManager.getString(name);
        // Null means no subtitle file for this locale: the icon stays hidden and cues stay empty.
        if (subtitles == null)
            return;
        readCues(subtitles);
        subtitlesButton.setImageDrawable(assetManager.getDrawable(subtitlesIcon));
        subtitlesButton.setVisibility(VISIBLE);
    }

    /**
     * Format srt : numéro, "hh:mm:ss,mmm --> hh:mm:ss,mmm", puis les lignes du texte jusqu'à une ligne vide.
     */
    private void readCues(String srt) {
        // Splits on both LF and CRLF line endings.
        String[] lines = srt.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            // Only timing lines start a cue, so cue numbers and stray lines are skipped.
            if (!lines[i].contains("-->"))
                continue;
            String[] times = lines[i].split("-->");
            StringBuilder text = new StringBuilder();
            // The following non-blank lines form the text, joined with line breaks, and i moves
            // past them so the outer loop resumes after the block.
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty())
                text.append(text.length() > 0 ? "\n" : "").append(lines[++i].trim());
            // A malformed time throws a runtime exception out of readCues, on through prepare and
            // create.
            cues.add(new Cue(srtTime(times[0]), srtTime(times[1]), text.toString()));
        }
    }

    /**
     * "hh:mm:ss,mmm" en ms, par exemple "00:01:02,500" donne 62500.
     */
    private static int srtTime(String time) {
        // "01:00:00,000" splits into 01, 00, 00, 000 and gives (1*60+0)*60+0 = 3600 s, so 3600000
        // ms.
        String[] parts = time.trim().split("[:,]");
        return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }

    /**
     * Un sous-titre : son texte, affiché de start (inclus) à end (exclu), en ms.
     */
    private static class Cue {
        final int start;
        final int end;
        final String text;

        Cue(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }
}
