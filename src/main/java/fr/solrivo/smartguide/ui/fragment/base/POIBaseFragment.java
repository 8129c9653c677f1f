/*
 * Runs a point-of-interest player screen inside a tour. It takes a RestrictedTourPOI from the
 * fragment arguments, or builds one from a view-controller description, then fills the title, the
 * main image or image pager, the short text, the action buttons, the audio controls and a
 * previous/next bar. Styling comes from a ClassStyleDescription that initDesign looks up. The
 * progress-bar colour and thumb fields get style values only if initDesign has run before
 * initAudio reads them. Before leaving for another screen, the seek-bar position is saved into
 * saveProgress, and onResume restores it through updateAudioBarTimings.
 */
package fr.solrivo.smartguide.ui.fragment.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.dialog.SMADialog;
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.player.SoundManagerView;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.CalendarUtils;
import fr.solrivo.smartguide.utils.Favorites;
import fr.solrivo.smartguide.utils.FormattedHtmlText;
import fr.solrivo.smartguide.utils.PermissionManager;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.StructureManagerKt;
import fr.solrivo.smartguide.utils.Utils;
import fr.solrivo.smartguide.utils.assets.SMADrawable;
import fr.solrivo.smartguide.utils.assets.audio.HeadsetManager;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.sensors.ProximityWakeLock;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Subclasses inherit the widget fields below. Most init methods look their widget up by id and
 * skip or hide it when the layout has no such id, so a subclass layout can leave some of them out.
 */
public abstract class POIBaseFragment extends BaseFragment {

    /**
     * Log tag used when onLaunchPoi catches a NumberFormatException.
     */
    private String TAG = "POIBaseFragment";

    /**
     * Root view that the init and lifecycle methods search with findViewById. It is not assigned
     * in this class, and onDestroyView sets it to null, so code that runs after that sees no view.
     */
    protected View view;

    /**
     * Built in initContentViews before initContentValueShortText, which hands it to
     * FormattedHtmlText. Links inside the short text therefore call back into these handlers.
     */
    UrlInterface urlInterface;

    /**
     * Description of the screen, read for initFromMap, share options, the previous/next list and
     * share visibility. initContentValueBundle assigns it only when the arguments carry no
     * RestrictedTourPOI.
     */
    protected ViewControllerDescription viewController;

    /**
     * Style found by initDesign, first by screen id and then by class name. It stays null when
     * neither lookup finds one, and some readers check for that null first.
     */
    protected ClassStyleDescription classStyleDescription;

    /**
     * Seek-bar position in milliseconds, stored by saveMainMediaProgress before navigation and
     * written back to the bar and player by updateAudioBarTimings.
     */
    protected int saveProgress = 0;

    /**
     * POI shown by this screen, paired with a tour index. initContentViews does nothing but log
     * when it is still null after initContentValueBundle.
     */
    protected RestrictedTourPOI restrictedTourPOI;

    protected ToggleButton btnAudio;
    protected SeekBar seekBar;
    protected TextView timeAudio;
    protected TextView titlePOI;
    protected TextView shortTextPOI;
    protected ConstraintLayout audioLayout;


    protected LinearLayout volumeLayout;

    /**
     * Exists only when the style flag display_volume_manager is true. onDestroyView destroys it.
     */
    private SoundManagerView soundManagerView;


    protected LinearLayout backgroundPOI;
    protected ImageView imagePOI;
    protected SMAViewPager pagerImageGalleryPOI;
    protected FeatureCoverFlow coverflowGallery;
    protected Button btnAdditionalImages;

    protected Button btnVideo;
    protected Button btnMap;
    protected Button btnLongText;
    protected Button btnUrl;

    protected Button btnSecondaryUrl;

    protected Button btnFavorite;
    protected Button btnRelatedPoi;
    protected Button btnShare;

    protected List<Media> audioList;

    /**
     * Main player, built from the first entry of audioList. Its progress callback drives the seek
     * bar, the remaining-time text and the timed image slideshow.
     */
    protected SMAAudioPlayer audioPlayer;
    /**
     * Separate player started by audio links in the short text. It has no effect on the seek bar,
     * is replaced on each new link, and is released in onDestroyView.
     */
    protected SMAAudioPlayer linkAudioPlayer;

    // Proximity lock
    private ProximityWakeLock proximityWakeLock;
    /**
     * Created in initAudio only when AppStructure disables speaker sound. Every use of it in the
     * shown code sits behind that same setting.
     */
    private HeadsetManager headsetManager;


    /**
     * progress bar parameters
     */
    protected String FILE_PROGRESS_THUMB = "scrubber_control.png";
    /**
     * Default progress-bar colours as strings for the layer drawable. initDesignAudio can replace
     * them from the style.
     */
    protected String COLOR_BACKGROUND_PROGRESS = "#555555";
    protected String COLOR_PROGRESS = "#ffffff";
    protected String COLOR_FILTER_PROGRESS_THUMB = "#ffffff";


    /**
     * When true the map button is hidden. It is read from the viewController entry "initFromMap",
     * so a POI opened from a map does not offer to go back to a map.
     */
    protected boolean initFromMap = false;

    /**
     * Mirrors the last value passed to setUserVisibleHint.
     */
    protected boolean isVisible = false;
    /**
     * Set from the style flag poi_display_slideshow in initContentValuePager. True swaps the
     * single image for the pager and hides the additional-images button.
     */
    protected boolean displaySlideshow = false;

    /**
     * Incremented once per progress callback of the main player, so it counts callbacks and not
     * measured seconds.
     */
    protected int timerCountSecondsForStatistics = 0;

    private String KEY = null;
    private int STORAGE_PERMISSION_SHARE_REQUEST_CODE = 40;


    /**
     * Slideshow table from the extras string: timecode in seconds to media idx. If the same
     * timecode appears twice, put keeps the later media.
     */
    protected HashMap<Integer, Integer> slideShowAssociativeMap = new HashMap<>();
    /**
     * Timecodes in the order they appear in the extras. The progress callback steps through them
     * by index to find the next threshold.
     */
    protected ArrayList<Integer> slideShowTimecodes = new ArrayList<>();
    /**
     * Next threshold in seconds for the slideshow, and the first timecode parsed. Zero stands for
     * "not yet set" during parsing, so a leading entry at 0 s leaves both unset and the next
     * nonzero entry sets them.
     */
    protected int nextTimecode = 0;
    protected int firstTimecode = 0;

    /**
     * Created in onCreate because it needs the host activity. The share button uses it for the
     * storage permission check and request.
     */
    private PermissionManager permissionManager = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity can be used here because onCreate runs after the fragment is attached.
        permissionManager = new PermissionManager(requireActivity(), this);

    }

    @Override
    protected void initContentViews() {

        // Must run first: every step below reads restrictedTourPOI and some read viewController,
        // which this call fills from the arguments.
        initContentValueBundle();

        if (restrictedTourPOI != null) {

            // Handlers for actions triggered by links in the short text. Several actions are left
            // empty and do nothing.
            urlInterface = new UrlInterface() {
                @Override
                public void onStartAudio(String songPath) {
                    // A given path plays in a separate player, not linked to the seek bar, that
                    // replaces the previous link's one and is released with the view. With no
                    // path, the screen's own player is resumed if one exists.
                    if (songPath != null) {
                        if (linkAudioPlayer != null)
                            linkAudioPlayer.release();
                        (linkAudioPlayer = new SMAAudioPlayer(assetManager, songPath, new SMAAudioPlayerListener() {
                            @Override
                            public void onSongProgress(int progress, int maxProgress) {

                            }

                            @Override
                            public void onSongFinish(int progress) {

                            }
                        })).start();

                    } else if (songPath == null && audioPlayer != null)
                        audioPlayer.start();
                }

                @Override
                public void onStartVideo(String videoPath) {
                    // With no path the POI's main video opens, and nothing happens if the POI has
                    // none. A given path is reduced to a bare name first.
                    if (videoPath == null) {
                        if (restrictedTourPOI.mainVideo() != null) {
                            ((MainActivity) requireActivity()).replaceFragment(StructureManager.getVideoViewController(
                                    getActivity(), restrictedTourPOI.title,
                                    restrictedTourPOI.mainVideo().filename));
                        }
                    } else {
                        videoPath = videoPath.replace(assetManager.getExternalPrivateStorageSuffix(), "");
                        videoPath = videoPath.replace(assetManager.getExternalPublicStorageSuffix(), "");
                        videoPath = videoPath.replace(assetManager.getAssetsSuffix(), "");
                        videoPath = videoPath.replace(assetManager.getExtensionDirectory(), "");
                        videoPath = videoPath.replace("file://", "");

                        // launch Video ViewController
                        ((MainActivity) requireActivity()).replaceFragment(StructureManager
                                .getVideoViewController(getActivity(), restrictedTourPOI.title, videoPath));
                    }
                }

                @Override
                public void onStartDefaultAction() {

                }

                @Override
                public void onStartMediaImage() {

                }

                @Override
                public void onSkipIntroduction() {
                }

                @Override
                public void onLaunchMap() {
                    // Resolves the map through the tour's map_idx, then opens the map view
                    // controller in that map's engine, focused on this tour and POI.
                    Map map = AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx);


                    ((MainActivity) requireActivity()).replaceFragment(StructureManager.getMapViewController(getActivity(),
                            map.getEngine(), restrictedTourPOI.title,
                            restrictedTourPOI.tour_idx, restrictedTourPOI.idx));

                }

                @Override
                public void onLaunchSlideshow() {


                    ((MainActivity) requireActivity()).replaceFragment(StructureManager.getMediaPagerViewController(
                            getActivity()), restrictedTourPOI);

                }

                @Override
                public void onLaunchRelatedPois() {
                    // No related POI does nothing. Exactly one opens its player directly, and
                    // several open the related list.
                    if (restrictedTourPOI.related_pois_idx.size() > 0) {
                        if (restrictedTourPOI.related_pois_idx.size() == 1) {
                            POI rPOI = AppContent.getInstance().getPOI(restrictedTourPOI.related_pois_idx.get(0));

                            RestrictedTourPOI rtPoi;
                            // Both branches end with the current tour's index here. The
                            // related-POI button further down instead takes the tour of the map
                            // that the related POI belongs to.
                            if (rPOI.getMapIdx() != null) {
                                Tour tour = AppContent.getInstance().getTour(restrictedTourPOI.tour_idx);
                                rtPoi = new RestrictedTourPOI(rPOI, tour.idx);
                            } else {
                                rtPoi = new RestrictedTourPOI(rPOI, restrictedTourPOI.tour_idx);
                            }
                            ((MainActivity) getActivity()).replaceFragment(StructureManager.getPOIViewController(
                                    getActivity(), rtPoi.title,
                                    rtPoi.player_type, rtPoi.tour_idx, rtPoi.idx));
                        } else {
                            ((MainActivity) getActivity()).replaceFragment(StructureManager.getListRelatedPOIViewController(
                                    getActivity(), restrictedTourPOI.tour_idx, restrictedTourPOI.title, restrictedTourPOI.related_pois_idx, 1));
                        }

                    }
                }

                @Override
                public void onLaunchTranscript() {
                    launchLongText();
                }

                @Override
                public void onLaunchPoi(int poiIdx) {
                    // The linked POI opens with tour index 0, not the current tour. Only
                    // NumberFormatException is caught: it is logged and no navigation happens.
                    POI poi = null;
                    try {
                        poi = AppContent.getInstance().getPOI(poiIdx);
                        ((MainActivity) requireActivity()).replaceFragment(StructureManager.getPOIViewController(
                                getActivity().getApplicationContext(), poi.title,
                                poi.player_type, 0, poi.idx));

                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Url parse exception : wrong format exception");
                    }

                }

                @Override
                public void onLaunchExternalWebPage() {

                }

                // Objects.requireNonNull makes an unknown index fail with a NullPointerException
                // instead of passing null to replaceFragment.
                @Override
                public void onLaunchViewController(int vcIdx) {
                    ((MainActivity) requireActivity()).replaceFragment(Objects.requireNonNull(StructureManagerKt.getViewControllerByIdx(vcIdx)), null, FragmentAnimation.NULL, true);
                }
            };

            // Init values and Views
            initContentValueAudioSlideShow();
            // The slideshow tables are parsed before initAudio because the progress callback reads
            // them. The image is set up before the pager because the pager hides it.
            // startAnimation comes last because it animates only the buttons that
            // initContentValueButtons made visible.
            initContentValueImage(view);
            initContentValuePager(view);
            // Only the text is set here. Font, colour and size come from initDesignTitle.
            titlePOI = view.findViewById(R.id.poi_title);
            if (titlePOI != null)
                titlePOI.setText(restrictedTourPOI.title);
            initContentValueShortText(view);
            initContentValueButtons(view);


            initAudio(view);

            initBottomBar(view);
            startAnimation();

        } else {
            // The same error goes to both the Timber and the SLF4J logger.
            Timber.e("Error initContentViews : restrictedTourPOI is null");
            LoggerFactory.getLogger(POIBaseFragment.class).error("Error initContentViews : restrictedTourPOI is null");
        }


    }


    /**
     * Pops the visible action buttons in one after another, in a fixed order, with staggered
     * delays. With animation_base_time 300 the duration is 200 and the delays are 250, 350, 450
     * and so on, since 300*delay/3 + 150, in integer arithmetic.
     */
    protected void startAnimation() {
        int animationTime = getResources().getInteger(R.integer.animation_base_time);
        List<Button> buttonList = new ArrayList<>();
        // Only non-null, visible buttons join the list, so hidden ones take no delay slot and the
        // next visible one starts earlier.
        if (btnMap != null && btnMap.getVisibility() == View.VISIBLE)
            buttonList.add(btnMap);
        if (btnAdditionalImages != null && btnAdditionalImages.getVisibility() == View.VISIBLE)
            buttonList.add(btnAdditionalImages);
        if (btnLongText != null && btnLongText.getVisibility() == View.VISIBLE)
            buttonList.add(btnLongText);
        if (btnVideo != null && btnVideo.getVisibility() == View.VISIBLE)
            buttonList.add(btnVideo);
        if (btnRelatedPoi != null && btnRelatedPoi.getVisibility() == View.VISIBLE)
            buttonList.add(btnRelatedPoi);
        if (btnUrl != null && btnUrl.getVisibility() == View.VISIBLE)
            buttonList.add(btnUrl);
        if (btnSecondaryUrl != null && btnSecondaryUrl.getVisibility() == View.VISIBLE)
            buttonList.add(btnSecondaryUrl);
        if (btnFavorite != null && btnFavorite.getVisibility() == View.VISIBLE)
            buttonList.add(btnFavorite);
        if (btnShare != null && btnShare.getVisibility() == View.VISIBLE)
            buttonList.add(btnShare);
        // Starts at 1, so even the first button waits animationTime/3 on top of the half-period
        // base.
        int delay = 1;
        for (Button btn :
                buttonList) {
            // Scale is set to zero before animating, so each button stays invisible until its
            // delay ends and then overshoots to full size.
            btn.setScaleX(0f);
            btn.setScaleY(0f);
            btn.animate()
                    .setDuration(animationTime * 2 / 3)
                    .setStartDelay((animationTime * delay / 3) + animationTime / 2)
                    .setInterpolator(new OvershootInterpolator())
                    .scaleX(1).scaleY(1)
                    .start();
            delay++;
        }

    }

    /**
     * @param view View
     *             new manager audio (fixed and multi-audio)
     */
    protected void initAudio(View view) {
        // The list holds the main audio first, then additional audios. Only index 0 is loaded into
        // the player, so with no main audio the first additional audio plays.
        audioList = new ArrayList<>();
        if (restrictedTourPOI.mainAudio() != null) {
            //add main audio
            audioList.add(restrictedTourPOI.mainAudio());
        }
        List<Media> additionalMediaList = restrictedTourPOI.mediasWithRoleAndCategory(
                Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio);
        for (Media media : additionalMediaList) {
            audioList.add(media);
        }

        //audio management
        if (audioList.size() > 0) {
            // Reached only when at least one audio exists. The audio layout is made visible and
            // volume keys are pointed at the music stream until the stream type is known.
            audioLayout = view.findViewById(R.id.background_audio);
            if (audioLayout != null) {
                volumeLayout = audioLayout.findViewById(R.id.audio_volume_container);
                audioLayout.setVisibility(View.VISIBLE);

                requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // The volume manager view is built only when the style exists and its
                // display_volume_manager value is true.
                if (this.classStyleDescription != null && this.classStyleDescription.getDescription(getString(R.string.display_volume_manager)) != null &&
                        (boolean) this.classStyleDescription.getDescription(getString(R.string.display_volume_manager))) {

                    ImageView volumeButton = view.findViewById(R.id.volume_button);
                    soundManagerView = new SoundManagerView(getContext(), assetManager, volumeButton);
                    soundManagerView.init();

                }

                //audio button
                btnAudio = view.findViewById(R.id.btn_sound);

                // audioList is already non-empty here, so only the button's presence decides
                // whether a player is created.
                if (btnAudio != null && audioList.size() > 0) {
                    btnAudio.setTextOn("");
                    btnAudio.setTextOff("");
                    btnAudio.setText("");
                    // The player and its listener are created before seekBar is assigned further
                    // down. That is why the callback looks the seek bar up itself when it is still
                    // null.
                    audioPlayer = assetManager.getAudioPlayer(audioList.get(0).filename, requireActivity().getApplicationContext(), new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int progress, int maxProgress) {
                            if (seekBar == null) {
                                seekBar = view.findViewById(R.id.seek_bar_sound);
                            }
                            if (seekBar != null) {
                                // The max is updated only when the reported duration changes, then
                                // progress is applied. Both are in milliseconds, as seekTo uses
                                // the same values.
                                if (seekBar.getMax() != maxProgress)
                                    seekBar.setMax(maxProgress);
                                seekBar.setProgress(progress);
                            }
                            // In headset-only mode, playback that is running without a headset is
                            // paused on the next progress tick and the button is unchecked.
                            if (AppStructure.getInstance().getDisableSpeakersSound() && !headsetManager.isHeadsetConnected() && audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                                if (btnAudio != null) {
                                    btnAudio.setChecked(false);
                                }
                            }


                            updateAudioTimeRemaining(progress, maxProgress);
                            timerCountSecondsForStatistics++;

                            //SlideShow Feature
                            int progressSec = progress / 1000;
                            // With no slideshow entries the callback stops here, so the image
                            // never changes with playback.
                            if (slideShowAssociativeMap.isEmpty() || slideShowTimecodes.isEmpty()) {
                                return;
                            }
                            // Before the first timecode the main photo is set again on every tick,
                            // which also brings it back after seeking to the start.
                            if (progressSec < firstTimecode) {
                                imagePOI.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 1, assetManager)));
                            }
                            // The test is strictly greater, so an image for 30 s appears once
                            // progress reaches 31 s. With timecodes [30, 60], 31 s shows media
                            // 30's image and moves nextTimecode to 60. At 61 s media 60's image
                            // shows. With no later entry nextTimecode stays 60, so each later tick
                            // loads that same image again.
                            if (progressSec > nextTimecode) {
                                Media media = AppContent.getInstance().getMedia(slideShowAssociativeMap.get(nextTimecode));
                                SMADrawable imageNew = assetManager.getDrawable(Utils.getImageNameToLoad(media.filename, 1, assetManager));
                                imagePOI.setImageDrawable(imageNew);

                                // indexOf finds the first match, so with a duplicated timecode the
                                // walk moves on from its first position.
                                int pos = slideShowTimecodes.indexOf(nextTimecode);
                                if (pos + 1 < slideShowTimecodes.size()) {
                                    nextTimecode = slideShowTimecodes.get(pos + 1);
                                }
                            }

                        }

                        @Override
                        public void onSongFinish(int progress) {
                        }
                    });


                    btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                    // Checking the button starts playback and unchecking pauses it. Other code
                    // toggles playback by calling setChecked, which runs this listener whenever
                    // the state changes.
                    btnAudio.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        if (isChecked) {
                            // Without a headset in headset-only mode the button is unchecked
                            // again. That runs this listener with false, which unregisters the
                            // noisy listener and pauses. Then a dialog asks the user to connect a
                            // headset.
                            if (AppStructure.getInstance().getDisableSpeakersSound() && !headsetManager.isHeadsetConnected()) {
                                if (audioPlayer.isPlaying()) {
                                    audioPlayer.pause();
                                }
                                btnAudio.setChecked(false);
                                new SMADialog(getContext())
                                        .setCustomlayout(R.layout.dialog_1_button, new SMADialogListener() {
                                            @Override
                                            public void onCreate(Dialog dialog) {
                                                ((TextView) dialog.findViewById(R.id.dialog_message)).setText(R.string.CONNECT_HEADSET);
                                                Button button = dialog.findViewById(R.id.dialog_button);
                                                button.setText(R.string.WORDING_OK);
                                                button.setOnClickListener(v -> dialog.dismiss());
                                            }
                                        })
                                        .show();

                            } else {
                                if (AppStructure.getInstance().getDisableSpeakersSound()) {
                                    // When the headset is unplugged the button is unchecked, and
                                    // through this listener playback pauses.
                                    headsetManager.registerNoisyListener(() -> btnAudio.setChecked(false));
                                }
                                audioPlayer.start();
                                btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PAUSE));
                                // Syncs the check state to isPlaying, so if start did not lead to
                                // playback the button goes back to unchecked.
                                toggleSoundButton();
                                // The statistic uses the idx of the list's first entry, the media
                                // that the player was built from.
                                AnalyticsUtils.get().sendMediaOpen(audioList.get(0).idx + "", "audio");
                            }
                        } else {
                            if (AppStructure.getInstance().getDisableSpeakersSound()) {
                                headsetManager.unregisterNoisyListener();
                            }
                            audioPlayer.pause();
                            btnAudio.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_PLAY));
                            toggleSoundButton();
                        }
                    });


                    // Two modes. Headset-only mode only gets a HeadsetManager. Otherwise the
                    // proximity lock and the speaker/earpiece switch are set up from the player's
                    // stream type.
                    if (AppStructure.getInstance().getDisableSpeakersSound()) {
                        headsetManager = new HeadsetManager(requireContext());
                    } else {
                        proximityWakeLock = new ProximityWakeLock(requireContext());
                        //set AudioMediaPlayer stream type
                        requireActivity().setVolumeControlStream(audioPlayer.streamType != null ? audioPlayer.streamType : AudioManager.STREAM_MUSIC);
                        if (soundManagerView != null)
                            soundManagerView.setStreamType(audioPlayer.streamType != null ? audioPlayer.streamType : AudioManager.STREAM_MUSIC);
                        //enable proximity if needed
                        if (audioPlayer.streamType != null && audioPlayer.streamType == AudioManager.STREAM_VOICE_CALL) {
                            proximityWakeLock.enableProximityWakeLock();
                        }
                        //set voice_call_button feature
                        ImageView voiceCallButton = audioLayout.findViewById(R.id.voice_call_button);
                        voiceCallButton.setImageDrawable(audioPlayer.streamType == null || audioPlayer.streamType == AudioManager.STREAM_MUSIC ?
                                assetManager.getDrawable("speakers_off.png") : assetManager.getDrawable("speakers_on.png"));
                        voiceCallButton.setVisibility(View.VISIBLE);
                        // Toggles between STREAM_MUSIC (or an unset type) and STREAM_VOICE_CALL. The player,
                        // proximity lock, volume view, volume keys and icon must change together
                        // to stay consistent. Any other stream type matches neither branch and
                        // does nothing.
                        voiceCallButton.setOnClickListener(v -> {
                            if (audioPlayer != null && (audioPlayer.streamType == null || audioPlayer.streamType == AudioManager.STREAM_MUSIC)) {
                                audioPlayer.updateMediaPlayerStreamType(AudioManager.STREAM_VOICE_CALL);
                                proximityWakeLock.enableProximityWakeLock();
                                if (soundManagerView != null)
                                    soundManagerView.setStreamType(AudioManager.STREAM_VOICE_CALL);
                                Snackbar.make(view, getString(R.string.VOICE_CALL_OUTPUT), Snackbar.LENGTH_LONG).show();

                                //set Activity StreamType for Volume button
                                requireActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                voiceCallButton.setImageDrawable(assetManager.getDrawable("speakers_on.png"));
                            } else if (audioPlayer != null && audioPlayer.streamType == AudioManager.STREAM_VOICE_CALL) {
                                audioPlayer.updateMediaPlayerStreamType(AudioManager.STREAM_MUSIC);
                                proximityWakeLock.disableProximityWakeLock();
                                if (soundManagerView != null)
                                    soundManagerView.setStreamType(AudioManager.STREAM_MUSIC);

                                //set Activity StreamType for Volume button
                                requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

                                voiceCallButton.setImageDrawable(assetManager.getDrawable("speakers_off.png"));
                            }
                        });

                    }
                }

                //SeekBar
                seekBar = view.findViewById(R.id.seek_bar_sound);
                // The seek bar is used without a null check, so layouts that have an audio layout
                // are expected to contain it.
                seekBar.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_AUDIO_BAR));
                // The progress drawable takes the colour fields at this moment. Later changes to
                // them do not affect this bar.
                seekBar.setProgressDrawable(assetManager.getLayerDrawable()
                        .backgroundProgressColor(COLOR_BACKGROUND_PROGRESS)
                        .progressColor(COLOR_PROGRESS)
                        .getLayer());

                seekBar.setVisibility(View.VISIBLE);

                //get density of drawable
                float density = Utils.getDp(getActivity().getApplicationContext());
                // With no thumb file in the assets the seek bar keeps its default thumb.
                if (assetManager.getDrawable(FILE_PROGRESS_THUMB) != null) {
                    SMADrawable thumbDrawable;
                    if (density <= 1.5) {
                        thumbDrawable = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(1);
                    } else if (density <= 2.5) {
                        thumbDrawable = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(3);
                    } else {
                        thumbDrawable = assetManager.getDrawable(FILE_PROGRESS_THUMB).density(4);
                    }
                    seekBar.setThumb(thumbDrawable);
                }


                // Dragging only updates the remaining-time text. The player seeks when the touch
                // is released.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        // Also fires for the player's own progress updates, so the text tracks
                        // both playback and dragging.
                        updateAudioTimeRemaining(seekBar1.getProgress(), seekBar1.getMax());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar1) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar1) {
                        updateAudioTimeRemaining(seekBar1.getProgress(), seekBar1.getMax());
                        // After the seek, nextTimecode becomes the first timecode strictly after
                        // the new second. With [30, 60], releasing at 45000 ms gives 45 s and sets
                        // it to 60. A position past every timecode leaves it unchanged. The image
                        // already shown stays until a threshold is crossed.
                        audioPlayer.seekTo(seekBar1.getProgress());
                        for (int tc : slideShowTimecodes) {
                            if (tc > seekBar1.getProgress() / 1000) {
                                nextTimecode = tc;
                                break;
                            }
                        }
                    }
                });

                //time remaining
                timeAudio = view.findViewById(R.id.time_remaining);
                // Starts by showing the full duration as remaining.
                timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(audioPlayer.getMaxTimeMilli()));
            }

        } else {
            // With no audio at all the whole audio layout is hidden.
            audioLayout = view.findViewById(R.id.background_audio);
            if (audioLayout != null)
                audioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the button to match the player. setChecked triggers the check listener only when the
     * state actually changes.
     */
    protected void toggleSoundButton() {
        if (btnAudio == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            btnAudio.setChecked(true);
        } else {
            btnAudio.setChecked(false);
        }
    }

    /**
     * Hook run before the main image opens full screen. The base version only saves the audio
     * position.
     */
    protected void audioOnImageTouch() {
        saveMainMediaProgress();
    }

    /**
     * The audio seek bar is preferred. Otherwise only a class whose simple name is exactly
     * POIVideoFragment reads the seek bar inside its video view, and a subclass of it with another
     * name does not.
     */
    protected void saveMainMediaProgress() {
        if (audioPlayer != null && seekBar != null)
            saveProgress = seekBar.getProgress();
        else {
            if (getClass().getSimpleName().equals("POIVideoFragment")) {
                SMAVideoView smaVideoView = view.findViewById(R.id.video_view);
                SeekBar seekBar = smaVideoView.findViewById(R.id.seek_bar_sound);
                saveProgress = seekBar.getProgress();
            }
        }
    }

    /**
     * Shows max minus progress. With max 180000 ms and progress 60000 ms, 120000 ms is formatted
     * as the remaining time.
     */
    protected void updateAudioTimeRemaining(int progress, int maxProgress) {
        if (timeAudio == null) {
            timeAudio = view.findViewById(R.id.time_remaining);
        }
        if (timeAudio != null)
            timeAudio.setText(CalendarUtils.getFormattedTimeRemaining(maxProgress - progress));
    }

    /**
     * Restores the saved position into both bar and player and refreshes the text. Runs from
     * onResume and is skipped for the class named POIVideoFragment.
     */
    public void updateAudioBarTimings() {
        if (seekBar != null && audioPlayer != null && !this.getClass().getSimpleName().equals("POIVideoFragment")) {
            seekBar.setMax(audioPlayer.getMaxTimeMilli());
            seekBar.setProgress(saveProgress);
            updateAudioTimeRemaining(seekBar.getProgress(), seekBar.getMax());
            audioPlayer.seekTo(saveProgress);
        }
    }

    /**
     * The style is looked up by the given id, then by this class's full name. Without either, no
     * design method runs and the layout keeps its defaults.
     */
    @Override
    protected void initDesign(String id) {

        if (AppStructure.getInstance() != null) {

            // check if there is a specific style
            this.classStyleDescription = AppStructure.getInstance().getClassStyleDescription(id);
            if (classStyleDescription == null) {
                classStyleDescription = AppStructure.getInstance().getClassStyleDescription(this.getClass().getName());
            }

            if (classStyleDescription != null) {
                initDesignImage(view);
                initDesignTitle(view);
                initDesignShortText(view);
                initDesignBackground(view);
                initDesignButtons(view);
                initDesignAudio(view);
                initDesignBottomBar(view);
            }
        }
    }

    /**
     * Replaces the default colours and thumb file with style values when present. The bar only
     * shows them if initAudio builds it afterwards.
     */
    protected void initDesignAudio(View view) {

        // Progress bar
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar)) != null) {
            COLOR_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar));
        }
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null) {
            COLOR_BACKGROUND_PROGRESS = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_progress_bar_background));
        }
        if (classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null) {
            COLOR_FILTER_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb));
        }
        if (classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null) {
            FILE_PROGRESS_THUMB = (String) classStyleDescription.getDescription(resourceString(R.string.poi_file_progress_thumb));
        }

        // audio text color
        timeAudio = view.findViewById(R.id.time_remaining);
        if (timeAudio != null && classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining)) != null) {
            timeAudio.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_audio_text_time_remaining))));
        }

        // audio background
        audioLayout = view.findViewById(R.id.background_audio);
        if (audioLayout != null && classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)) != null) {

            // A value starting with "#" becomes a colour drawable, such as "#202020". Any other
            // value is loaded as an asset image by name.
            if (classStyleDescription.getDescription(resourceString(R.string.poi_background_audio)).toString().startsWith("#")) {
                audioLayout.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
            } else {
                audioLayout.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_background_audio))));
            }
        }

        // play/pause icon
        btnAudio = view.findViewById(R.id.btn_sound);
        if (btnAudio != null) {
            // Checked shows the pause image and unchecked shows play, so the check state doubles
            // as the play state.
            btnAudio.setBackgroundDrawable(assetManager.getStateListDrawable()
                    .checked("btn_pause.png")
                    .inverse("btn_play.png")

            );
        }
    }

    protected void initDesignBackground(View view) {
        // set background
        backgroundPOI = view.findViewById(R.id.poi_background);
        // Same rule as the audio background: "#" means a colour, anything else an asset name.
        // backgroundPOI is used without a null check once the style has a value.
        if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)) != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bkg)).toString().startsWith("#")) {
                backgroundPOI.setBackground(assetManager.getColorDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
            } else {
                backgroundPOI.setBackground(assetManager.getDrawable((String) classStyleDescription.getDescription(resourceString(R.string.poi_bkg))));
            }
        }
    }

    protected void initDesignBottomBar(View view) {

        // set bottom bar style
        LinearLayout poiBottomBar = view.findViewById(R.id.poi_bottom_bar);
        if (poiBottomBar != null) {
            // Only a "#"-prefixed value is applied as the bar colour. Other values are ignored.
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)) != null && classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)).toString().startsWith("#")) {
                poiBottomBar.setBackgroundColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_background)).toString()));
            }

            // set titles
            TextView previousPoiTitle = view.findViewById(R.id.previous_poi_title);
            TextView nextPoiTitle = view.findViewById(R.id.next_poi_title);
            // Colours are applied only when both title views exist and the value is a "#" colour,
            // so the two titles always match.
            if (previousPoiTitle != null && nextPoiTitle != null && classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)) != null && classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString().startsWith("#")) {
                previousPoiTitle.setTextColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString()));
                nextPoiTitle.setTextColor(Color.parseColor(classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_text_color)).toString()));
            }

            // set arrows
            ImageView previousArrow = view.findViewById(R.id.previous_poi_arrow);
            if (previousArrow != null) {
                Glide.with(getActivity()).load(assetManager.getDrawable("ic_previous_arrow.png")).into(previousArrow);
            }
            ImageView nextArrow = view.findViewById(R.id.next_poi_arrow);
            if (nextArrow != null) {
                Glide.with(getActivity()).load(assetManager.getDrawable("ic_next_arrow.png")).into(nextArrow);
            }

            // check if image are hidden
            if (classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image)) != null
                    && (!(boolean) classStyleDescription.getDescription(resourceString(R.string.poi_bottom_bar_display_image)))) {
                ImageView previousImage = view.findViewById(R.id.previous_poi_image);
                if (previousImage != null) {
                    previousImage.setVisibility(View.GONE);
                }
                ImageView nextImage = view.findViewById(R.id.next_poi_image);
                if (nextImage != null) {
                    nextImage.setVisibility(View.GONE);
                }
            }

        }
    }

    protected void initDesignButtons(View view) {

        // check if buttons overlap image
        ConstraintLayout poiImageContainer = view.findViewById(R.id.poi_image_container);
        if (poiImageContainer != null) {
            // Assumes the container sits in a RelativeLayout. If overlap is disabled and a button
            // container exists, the image ends where the buttons start. Otherwise it stretches to
            // the parent's end under the buttons.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) poiImageContainer.getLayoutParams();
            if (classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap)) != null
                    && (boolean) classStyleDescription.getDescription(resourceString(R.string.poi_disable_button_overlap))) {
                if (view.findViewById(R.id.button_container) != null) {
                    lp.addRule(RelativeLayout.START_OF, R.id.button_container);
                    poiImageContainer.setLayoutParams(lp);
                }
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
                poiImageContainer.setLayoutParams(lp);

            }


        }

    }


    protected void initDesignImage(View view) {

        // set image
        imagePOI = view.findViewById(R.id.poi_image);
        // The scale code maps 1 to FIT_CENTER and 2 to FIT_START. 0 and any other value fall
        // through to CENTER_CROP, and CENTER_CROP is also used when the style has no value.
        if (imagePOI != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) != null) {
            switch ((int) (classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)))) {
                case 1:
                    imagePOI.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case 2:
                    imagePOI.setScaleType(ImageView.ScaleType.FIT_START);
                    break;
                default:
                case 0:
                    imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;

            }
        } else if (imagePOI != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) == null) {
            // default template
            imagePOI.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    protected void initDesignShortText(View view) {
        // set short text style
        shortTextPOI = view.findViewById(R.id.poi_short_text);
        if (shortTextPOI != null) {
            // A non-empty session font takes precedence over the style's short-text font.
            if (appSession != null && !appSession.TEXT_FONT.isEmpty()) {
                shortTextPOI.setTypeface(assetManager.getTypeFace(appSession.TEXT_FONT));
            } else if (classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)) != null && !classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text)).equals("")) {
                shortTextPOI.setTypeface(assetManager.getTypeFace((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_short_text))));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.poi_text_color)) != null) {
                shortTextPOI.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_text_color))));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.poi_text_size)) != null) {
                // The size comes from the style or defaults to 15, and either way is passed
                // through getCorrectedDefaultFontSize.
                shortTextPOI.setTextSize(Utils.getCorrectedDefaultFontSize((int) classStyleDescription.getDescription(resourceString(R.string.poi_text_size))));
            } else {
                shortTextPOI.setTextSize(Utils.getCorrectedDefaultFontSize(15));
            }
        }
    }

    protected void initDesignTitle(View view) {
        // set title style
        titlePOI = view.findViewById(R.id.poi_title);
        if (titlePOI != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.poi_font_title)) != null && !classStyleDescription.getDescription(resourceString(R.string.poi_font_title)).equals("")) {
                titlePOI.setTypeface(assetManager.getTypeFace((String) classStyleDescription.getDescription(resourceString(R.string.poi_font_title))));
            }

            if (classStyleDescription.getDescription(resourceString(R.string.poi_color_title)) != null) {
                titlePOI.setTextColor(Color.parseColor((String) classStyleDescription.getDescription(resourceString(R.string.poi_color_title))));
            }

            // The size is fixed at 16 whatever the style. A global title font is applied last, so
            // it overrides poi_font_title.
            titlePOI.setTextSize(Utils.getCorrectedTitleFontSize(16));

            // have global template style
            if (classStyleDescription.getDescription(resourceString(R.string.app_global_title_font)) != null) {
                String customTitleFontPath = (String) classStyleDescription.getDescription(resourceString(R.string.app_global_title_font));
                titlePOI.setTypeface(assetManager.getTypeFace(customTitleFontPath));
            }
        }
    }

    /**
     * Parses extras such as "slideshow,12:30,15:60". Each entry reads mediaIdx:seconds, so media
     * 12 appears at 30 s and media 15 at 60 s. Nothing is parsed unless the first comma field is
     * exactly "slideshow". Entries with a non-numeric or missing part are skipped.
     */
    protected void initContentValueAudioSlideShow() {
        //SlideShow FEATURE
        if (restrictedTourPOI.extras != null) {
            String[] lineEx = restrictedTourPOI.extras.split(",");
            // The tables are reset only when extras exist. nextTimecode and firstTimecode are not
            // reset, so values from an earlier call stay.
            slideShowAssociativeMap = new HashMap<>();
            slideShowTimecodes = new ArrayList<>();

            // The prefix must be the first comma field exactly. "slideshow ,12:30" or a later
            // "slideshow" field parses nothing.
            if (lineEx[0].equals("slideshow")) {
                for (String s : lineEx) {
                    if (s.equals("slideshow"))
                        continue;
                    String[] subTab =  s.split(":");
                    // Only digit runs pass, so "12:-5" or "12:1.5" is skipped. A digit run too
                    // long for an int would still make Integer.valueOf throw
                    // NumberFormatException, which is not caught here.
                    if (subTab.length > 1 && subTab[0].matches("[0-9]+") && subTab[1].matches("[0-9]+")){
                        slideShowTimecodes.add(Integer.valueOf(subTab[1]));
                        slideShowAssociativeMap.put(Integer.valueOf(subTab[1]), Integer.valueOf(subTab[0]));
                        if (nextTimecode == 0) {
                            nextTimecode = Integer.valueOf(subTab[1]);
                        }
                        if (firstTimecode == 0) {
                            firstTimecode = Integer.valueOf(subTab[1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills restrictedTourPOI from the arguments. A serialized POI is used as is. Otherwise it is
     * built from the view controller's POI idx and tour idx. Without arguments the field keeps its
     * earlier value.
     */
    protected void initContentValueBundle() {
        //Create Key for Pref
        KEY = "FAV/" + AppContent.getInstance().getTours().size() * 4096;
        Bundle extras = getArguments();
        if (extras != null) {
            restrictedTourPOI = (RestrictedTourPOI) extras.getSerializable("extra_restricted_tour_poi");
            if (restrictedTourPOI == null) {
                viewController = (ViewControllerDescription) extras.getSerializable("extra_view_controller");
                // The tour index comes from global_tour_idx, or from global_tour when that is
                // absent. Both are cast to int, so one of them must be present.
                int tour_idx = viewController.getDescription(getString(R.string.global_tour_idx)) != null ? (int) viewController.getDescription(getString(R.string.global_tour_idx)) : (int) viewController.getDescription(getString(R.string.global_tour));
                int poi_idx = (int) viewController.getDescription(getString(R.string.poi_poi_idx));
                POI poi = AppContent.getInstance().getPOI(poi_idx);


                restrictedTourPOI = new RestrictedTourPOI(poi, tour_idx);
            }
        }

    }

    /**
     * Each button is shown and wired only when the POI has the matching data, and hidden
     * otherwise. Every navigating handler saves the audio position first so onResume can restore
     * it.
     */
    protected void initContentValueButtons(View view) {

        // additional images
        btnAdditionalImages = view.findViewById(R.id.poi_button_additional_media);
        if (btnAdditionalImages != null) {
            if (restrictedTourPOI.additionalMediasCount() > 0) {
                // hide additional media button when the slideshow is displayed
                if (classStyleDescription != null && classStyleDescription.getDescription(getString(R.string.poi_display_slideshow)) != null && (boolean) classStyleDescription.getDescription(getString(R.string.poi_display_slideshow))) {
                    btnAdditionalImages.setVisibility(View.GONE);

                } else {
                    btnAdditionalImages.setBackground(Utils.getIconStateList("player_slideshow.png", "", assetManager));
                    btnAdditionalImages.setVisibility(View.VISIBLE);
                    btnAdditionalImages.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_GALLERY));
                    btnAdditionalImages.setOnClickListener(v -> {
                        saveMainMediaProgress();
                        ((MainActivity) requireActivity()).replaceFragment(
                                StructureManager.getMediaPagerViewController(requireActivity().getApplicationContext())
                                , restrictedTourPOI);
                    });
                }


            } else {
                btnAdditionalImages.setVisibility(View.GONE);
            }
        }

        // map
        btnMap = view.findViewById(R.id.poi_button_map);

        if (this.viewController.getDescription("initFromMap") != null) {
            initFromMap = (boolean) this.viewController.getDescription("initFromMap");
        }
        if (btnMap != null) {
            // The map button needs map points, a screen not opened from a map, and a tour whose
            // map exists. Any missing piece hides it.
            if (restrictedTourPOI.map_points.size() > 0 && !initFromMap) {
                if (AppContent.getInstance().getTour(restrictedTourPOI.tour_idx) != null && AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx) != null) {
                    final Map map = AppContent.getInstance().getMap(AppContent.getInstance().getTour(restrictedTourPOI.tour_idx).map_idx);

                    btnMap.setBackground(Utils.getIconStateList("player_map.png", "", assetManager));
                    btnMap.setVisibility(View.VISIBLE);
                    btnMap.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_MAP));
                    btnMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveMainMediaProgress();
                            // A map whose role is a 360 panorama opens the panorama view. Any
                            // other role opens the map view in the map's engine.
                            if (map.media_role.role == Media.MediaRoleType.MediaRolePanorama360) {
                                ((MainActivity) requireActivity()).replaceFragment(StructureManager.getPanoramaViewController(requireActivity().getApplicationContext(),
                                        restrictedTourPOI.title,
                                        restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                            } else {
                                ((MainActivity) requireActivity()).replaceFragment(StructureManager.getMapViewController(requireActivity().getApplicationContext(), map.getEngine(), restrictedTourPOI.title,
                                        restrictedTourPOI.tour_idx, restrictedTourPOI.idx));
                            }

                        }
                    });
                } else {
                    btnMap.setVisibility(View.GONE);
                }
            } else {
                btnMap.setVisibility(View.GONE);
            }
        }

        //longText
        btnLongText = view.findViewById(R.id.poi_button_long_text);
        if (btnLongText != null) {
            // Shown only for a non-empty long text. It opens in a dialog, not by replacing the
            // screen.
            if (restrictedTourPOI.long_text != null && restrictedTourPOI.long_text.length() > 0) {
                btnLongText.setBackground(Utils.getIconStateList("player_transcript.png", "", assetManager));
                btnLongText.setVisibility(View.VISIBLE);
                btnLongText.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_TRANSCRIPT));
                btnLongText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMainMediaProgress();
                        launchLongText();
                    }
                });
            } else {
                btnLongText.setVisibility(View.GONE);
            }
        }

        //video button
        btnVideo = view.findViewById(R.id.poi_button_video);
        if (btnVideo != null) {
            if (restrictedTourPOI.mainVideo() != null) {
                btnVideo.setBackground(Utils.getIconStateList("player_video.png", "", assetManager));
                btnVideo.setVisibility(View.VISIBLE);
                btnVideo.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_VIDEO));
                btnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMainMediaProgress();
                        // The open is reported with the main video's idx before the video screen
                        // replaces this one.
                        AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainVideo().idx + "", "video");
                        ((MainActivity) requireActivity()).replaceFragment(StructureManager.getVideoViewController(
                                getActivity().getApplicationContext(),
                                restrictedTourPOI.title, restrictedTourPOI.mainVideo().filename));

                    }
                });
            } else {
                btnVideo.setVisibility(View.GONE);
            }
        }

        //url button
        btnUrl = view.findViewById(R.id.poi_button_url);
        if (btnUrl != null) {
            if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.length() > 0) {
                btnUrl.setBackground(Utils.getIconStateList("player_generic.png", "", assetManager));
                btnUrl.setVisibility(View.VISIBLE);
                btnUrl.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_ADDITIONAL_URL));
                // The click is reported and the position saved before parsing. An invalid URI only
                // prints a stack trace, and nothing opens.
                btnUrl.setOnClickListener(v -> {

                    AnalyticsUtils.get().sendUrlOpen(restrictedTourPOI.button_url);
                    saveMainMediaProgress();
                    URI startUrl = null;
                    try {
                        startUrl = new URI(restrictedTourPOI.button_url);
                        // The handler passed to UrlManager reacts only to onLaunchViewController.
                        // Every other action a link can request is ignored.
                        UrlManager.Companion.onUrlCall(getActivity(), startUrl, restrictedTourPOI.title, true, new UrlInterface() {
                            @Override
                            public void onStartAudio(String audioName) {

                            }

                            @Override
                            public void onStartVideo(String url) {

                            }

                            @Override
                            public void onStartDefaultAction() {

                            }

                            @Override
                            public void onStartMediaImage() {

                            }

                            @Override
                            public void onSkipIntroduction() {

                            }

                            @Override
                            public void onLaunchMap() {

                            }

                            @Override
                            public void onLaunchSlideshow() {

                            }

                            @Override
                            public void onLaunchRelatedPois() {

                            }

                            @Override
                            public void onLaunchTranscript() {

                            }

                            @Override
                            public void onLaunchPoi(int poiIdx) {

                            }

                            @Override
                            public void onLaunchExternalWebPage() {

                            }

                            @Override
                            public void onLaunchViewController(int vcIdx) {
                                ((MainActivity) requireActivity()).replaceFragment(Objects.requireNonNull(StructureManagerKt.getViewControllerByIdx(vcIdx)), null, FragmentAnimation.NULL, true);
                            }
                        });
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                });
            } else {
                btnUrl.setVisibility(View.GONE);
            }
        }

        // url 2 button
        btnSecondaryUrl = view.findViewById(R.id.poi_button_secondary_url);
        if (btnSecondaryUrl != null) {
            if (restrictedTourPOI.button_url_2 != null && restrictedTourPOI.button_url_2.length() > 0) {
                btnSecondaryUrl.setBackground(Utils.getIconStateList("player_secondary_url.png", "", assetManager));
                btnSecondaryUrl.setVisibility(View.VISIBLE);
                btnSecondaryUrl.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_ADDITIONAL_URL));
                btnSecondaryUrl.setOnClickListener(v -> {

                    AnalyticsUtils.get().sendUrlOpen(restrictedTourPOI.button_url_2);
                    saveMainMediaProgress();
                    URI startUrl = null;
                    try {
                        startUrl = new URI(restrictedTourPOI.button_url_2);
                        // Same handling as the first URL button. Only view-controller links lead
                        // anywhere.
                        UrlManager.Companion.onUrlCall(getActivity(), startUrl, restrictedTourPOI.title, true, new UrlInterface() {
                            @Override
                            public void onLaunchViewController(int vcIdx) {
                                ((MainActivity) requireActivity()).replaceFragment(Objects.requireNonNull(StructureManagerKt.getViewControllerByIdx(vcIdx)), null, FragmentAnimation.NULL, true);
                            }

                            @Override
                            public void onStartAudio(String audioName) {

                            }

                            @Override
                            public void onStartVideo(String url) {

                            }

                            @Override
                            public void onStartDefaultAction() {

                            }

                            @Override
                            public void onStartMediaImage() {

                            }

                            @Override
                            public void onSkipIntroduction() {

                            }

                            @Override
                            public void onLaunchMap() {

                            }

                            @Override
                            public void onLaunchSlideshow() {

                            }

                            @Override
                            public void onLaunchRelatedPois() {

                            }

                            @Override
                            public void onLaunchTranscript() {

                            }

                            @Override
                            public void onLaunchPoi(int poiIdx) {

                            }

                            @Override
                            public void onLaunchExternalWebPage() {

                            }
                        });
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                });
            } else {
                btnSecondaryUrl.setVisibility(View.GONE);
            }
        }

        //favorite button
        btnFavorite = view.findViewById(R.id.poi_button_favorite);
        if (btnFavorite != null) {
            // Favourites are keyed "tourIdx:poiIdx", so POI 17 in tour 2 uses "2:17". The same POI
            // in another tour has its own state.
            btnFavorite.setSelected(Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx));
            btnFavorite.setBackground(Utils.getIconStateList("player_bookmark.png", "", assetManager));

            // check if favorite button must be displayed or not
            if (AppContent.getInstance() != null && Objects.requireNonNull(AppContent.getInstance().getPOI(restrictedTourPOI.idx)).isPlayerFavoritesEnabled()) {
                btnFavorite.setVisibility(View.VISIBLE);
            } else if (AppStructure.getInstance() != null && !AppStructure.getInstance().isFavoritesEnabled()) {
                btnFavorite.setVisibility(View.GONE);
            } else {
                btnFavorite.setVisibility(View.VISIBLE);
            }
            btnFavorite.setContentDescription("Add the POI to favorites");

            // Toggles the stored state, asks AppContent to update the tour, then reads the store
            // again so the selected look matches what was saved.
            btnFavorite.setOnClickListener(v -> {
                if (Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx)) {
                    //delete favorite
                    Favorites.removePoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx);
                } else {
                    Favorites.addPoiAsFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx);
                }
                AppContent.getInstance().updateTour();
                btnFavorite.setSelected(Favorites.isPoiFavorite(getActivity().getApplicationContext(), restrictedTourPOI.tour_idx + ":" + restrictedTourPOI.idx));
            });


        }

        //more poi button
        btnRelatedPoi = view.findViewById(R.id.poi_button_related_poi);
        if (btnRelatedPoi != null) {
            if (restrictedTourPOI.related_pois_idx != null && restrictedTourPOI.related_pois_idx.size() > 0) {
                btnRelatedPoi.setBackground(Utils.getIconStateList("player_more.png", "", assetManager));
                btnRelatedPoi.setVisibility(View.VISIBLE);
                btnRelatedPoi.setContentDescription(getString(R.string.ACCESSIBILITY_TALKBACK_POI_SONS));
                btnRelatedPoi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMainMediaProgress();
                        // The button is shown only with at least one related POI, so this branch
                        // means exactly one. Its tour is the tour of the map that the POI belongs
                        // to when it has one, else the current tour.
                        if (restrictedTourPOI.related_pois_idx.size() <= 1) {
                            POI rPOI = AppContent.getInstance().getPOI(restrictedTourPOI.related_pois_idx.get(0));
                            RestrictedTourPOI rtPoi;

                            if (rPOI.getMapIdx() != null) {
                                Tour tour = AppContent.getInstance().getMap(rPOI.getMapIdx()).getTour();
                                rtPoi = new RestrictedTourPOI(rPOI, tour.idx);
                            } else {
                                rtPoi = new RestrictedTourPOI(rPOI, restrictedTourPOI.tour_idx);
                            }
                            ((MainActivity) requireActivity()).replaceFragment(StructureManager.getPOIViewController(getActivity(),
                                    rtPoi.title,
                                    rtPoi.player_type, rtPoi.tour_idx, rtPoi.idx));
                        } else {
                            ((MainActivity) requireActivity()).replaceFragment(StructureManager.getListRelatedPOIViewController(getActivity().getApplicationContext(),
                                    restrictedTourPOI.tour_idx, restrictedTourPOI.title, restrictedTourPOI.related_pois_idx, 1));
                        }

                    }
                });
            } else {
                btnRelatedPoi.setVisibility(View.GONE);
            }
        }

        //share button
        btnShare = view.findViewById(R.id.poi_button_share);
        if (btnShare != null) {
                // Visibility is not decided here. initShare sets it from the POI, view-controller
                // and style flags.
                btnShare.setBackground(Utils.getIconStateList("player_share.png", "", assetManager));
                btnShare.setOnClickListener(v -> {
                    saveMainMediaProgress();
                    // Only read permission is checked, but both read and write are requested.
                    // permShare shares only if the request is granted.
                    if (permissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        share();
                    } else {
                        permissionManager.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 0, this::permShare);
                    }
                });

        }
    }

    /**
     * Returns Void null to fit the callback type that requestPermissions expects.
     */
    private Void permShare(Boolean isGranted) {
        if (isGranted) share();
        return null;
    }

    protected void initContentValueImage(View view) {
        //image
        imagePOI = view.findViewById(R.id.poi_image);
        if (imagePOI != null) {
            if (restrictedTourPOI.mainPhoto() != null) {
                // The main photo loads through Glide. Tapping it reports the open, runs
                // audioOnImageTouch and opens that photo in the full-screen image view.
                SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager));
                Glide.with(getActivity().getApplicationContext()).load(drawable).into(imagePOI);

                // Fullscreen on image click
                imagePOI.setOnClickListener(v -> {
                    AnalyticsUtils.get().sendMediaOpen(restrictedTourPOI.mainPhoto().idx + "", "image");
                    audioOnImageTouch();
                    ((MainActivity) requireActivity())
                            .replaceFragment(StructureManager.getMediaImageViewController(
                                    getActivity().getApplicationContext(),
                                    restrictedTourPOI.title, restrictedTourPOI.mainPhoto().idx));
                });
                imagePOI.setVisibility(View.VISIBLE);
            } else {
                imagePOI.setVisibility(View.GONE);
            }
        }
    }


    protected void initContentValuePager(View view) {

        // The pager is built only when the style enables the slideshow and the pager is not
        // visible yet, so a second call does not add pages twice.
        if (classStyleDescription != null && this.classStyleDescription.getDescription(getString(R.string.poi_display_slideshow)) != null) {
            displaySlideshow = (boolean) this.classStyleDescription.getDescription(getString(R.string.poi_display_slideshow));
        }
        pagerImageGalleryPOI = view.findViewById(R.id.poi_pager);
        if (pagerImageGalleryPOI != null && displaySlideshow && pagerImageGalleryPOI.getVisibility() != View.VISIBLE) {
            if (imagePOI != null)
                imagePOI.setVisibility(View.GONE);
            pagerImageGalleryPOI.setVisibility(View.VISIBLE);
            List<Fragment> fragments = new ArrayList<>();
            for (Media.MediaRole mediaRole : restrictedTourPOI.medias_roles) {
                // One page per image media role, except the list-image role. The scale type comes
                // from the style, or 0 without one.
                if (mediaRole.media.media_category == Media.MediaCategory.MediaCategoryImage &&
                        mediaRole.role != Media.MediaRoleType.MediaRoleList) {
                    try {
                        // Captured before adding, so it equals this page's index in the pager.
                        int position = fragments.size();
                        Bundle args = new Bundle();
                        args.putSerializable("extra_view_controller",
                                StructureManager.getImageViewController(requireActivity().getApplicationContext(),
                                        null, mediaRole.media_idx, false,
                                        false, classStyleDescription != null && classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) != null ?
                                                (int) classStyleDescription.getDescription(resourceString(R.string.poi_int_image_scale_type)) :
                                                0));
                        args.putInt("extra_app_session_idx", appSessionIdx);
                        MediaImageFragment fragmentImageItem = new MediaImageFragment();
                        if (!displaySlideshow)
                            fragmentImageItem.setMediaImageListener(isUIVisible -> ((MainActivity) requireActivity())
                                    .replaceFragment(Objects.requireNonNull(StructureManager.getMediaPagerViewController(getActivity(), position, false)),
                                            restrictedTourPOI));
                        fragmentImageItem.setArguments(args);

                        fragments.add(fragmentImageItem);
                    } catch (Fragment.InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
            pagerImageGalleryPOI.fragmentManager(getChildFragmentManager())
                    .setFragments(fragments)
                    .create();


            // One dot per page, 20 by 20 pixels with 5-pixel side margins, the first one selected.
            // The container is made visible only for more than one page.
            LinearLayout pageIndicatorContainer = view.findViewById(R.id.page_indicator_container);
            final List<ImageView> pageIndicator = new ArrayList<>();
            if (pageIndicatorContainer != null) {
                if (fragments.size() > 1) {
                    pageIndicatorContainer.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < fragments.size(); i++) {
                    ImageView circleImg = new ImageView(getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                    params.leftMargin = 5;
                    params.rightMargin = 5;
                    circleImg.setLayoutParams(params);

                    if (i == 0) {
                        circleImg.setBackgroundResource(R.drawable.circle_selected);
                    } else {
                        circleImg.setBackgroundResource(R.drawable.circle);
                    }
                    pageIndicator.add(circleImg);
                    pageIndicatorContainer.addView(circleImg);
                }

            }
            pagerImageGalleryPOI.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Marks the dot at the selected index and clears all others, so exactly one
                    // dot is selected when page and dot counts match.
                    if (pageIndicator.size() > 0) {
                        for (int i = 0; i < pageIndicator.size(); i++) {
                            ImageView circle = pageIndicator.get(i);
                            if (i == position) {
                                circle.setBackgroundResource(R.drawable.circle_selected);
                            } else {
                                circle.setBackgroundResource(R.drawable.circle);
                            }
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }
    }

    protected void initContentValueShortText(View view) {
        // short text
        shortTextPOI = view.findViewById(R.id.poi_short_text);

        // short_text must be non-null, since isEmpty is called on it. An empty text leaves the
        // view as the layout defined it.
        if (shortTextPOI != null && !restrictedTourPOI.short_text.isEmpty()) {
            shortTextPOI.setMovementMethod(LinkMovementMethod.getInstance());

            // A non-empty session FONT_TITLE is passed to the HTML formatter for the short text.
            // Otherwise the formatter's default font is used.
            if (appSession != null && !Objects.equals(appSession.FONT_TITLE, "")) {
                shortTextPOI.setText(new FormattedHtmlText(getActivity(), urlInterface).getFormattedHtmlText(restrictedTourPOI.short_text, appSession.FONT_TITLE));
            } else
                shortTextPOI.setText(new FormattedHtmlText(getActivity(), urlInterface).getFormattedHtmlText(restrictedTourPOI.short_text));

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and then unchecking the button also runs the check listener, which unregisters
        // the noisy listener in headset-only mode. It is unregistered directly only when the view
        // is already gone.
        if (audioPlayer != null)
            audioPlayer.pause();
        if (view != null) {
            btnAudio = view.findViewById(R.id.btn_sound);
            if (btnAudio != null)
                btnAudio.setChecked(false);
        } else {
            if (AppStructure.getInstance().getDisableSpeakersSound()) {
                if (headsetManager != null) {
                    headsetManager.unregisterNoisyListener();
                }
            }
        }
        // The proximity lock is always released on pause. The voice-call setting itself is kept on
        // the player.
        if (proximityWakeLock != null) {
            proximityWakeLock.disableProximityWakeLock();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops widget references so the fragment does not hold the old view hierarchy. Only
        // linkAudioPlayer is released, and audioPlayer keeps its reference.
        view = null;
        audioLayout = null;
        backgroundPOI = null;
        btnAdditionalImages = null;
        btnMap = null;
        btnLongText = null;
        btnVideo = null;
        btnRelatedPoi = null;
        btnUrl = null;
        coverflowGallery = null;
        btnAudio = null;
        seekBar = null;
        timeAudio = null;
        imagePOI = null;
        if (pagerImageGalleryPOI != null) {
            // An empty page list is given to the pager so it drops its image fragments together
            // with the view.
            pagerImageGalleryPOI.setFragments(new ArrayList());
        }
        titlePOI = null;
        shortTextPOI = null;
        if (soundManagerView != null) {
            soundManagerView.destroy();
        }
        if (linkAudioPlayer != null)
            linkAudioPlayer.release();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // Hidden pages stop playback and uncheck the button. Visible pages do not resume on their
        // own.
        if (!isVisibleToUser) {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
                btnAudio.setChecked(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the POI title as opened each time the screen resumes, then restores the saved
        // audio position.
        AnalyticsUtils.get().sendOpenPOIEvent(restrictedTourPOI.title + "");
        updateAudioBarTimings();
    }

    /**
     * Sharing is shown when the POI enables it, else when the view controller's "shareable" is
     * true, else when the style's "allShareable" is true. Otherwise the share button is hidden.
     */
    public void initShare(View view) {

        // check if POI is shareable
        if (AppContent.getInstance().getPOI(restrictedTourPOI.idx).isPlayerShareableEnabled()) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else if (this.viewController != null && this.viewController.getDescription("shareable") != null &&
                (boolean) this.viewController.getDescription("shareable")) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else if (this.classStyleDescription != null && this.classStyleDescription.getDescription("allShareable") != null &&
                (boolean) this.classStyleDescription.getDescription("allShareable")) {
            view.findViewById(R.id.poi_button_share).setVisibility(View.VISIBLE);
        } else {

            view.findViewById(R.id.poi_button_share).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a send intent from title, short text and URL, each with an allow flag and a custom
     * text. Every setting is read from the view controller first and then from the style. Nothing
     * happens without a main photo.
     */
    public void share() {
        if (this.restrictedTourPOI != null && restrictedTourPOI.mainPhoto() != null) {
            String finalTxt = "";
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            Boolean shareTitle = true;
            Boolean shareShortText = false;
            Boolean shareHttpUrl = false;
            Boolean shareMedia = true;
            String shareTitleText = null;
            String shareShortTextText = null;
            String shareHttpUrlText = null;

            if (this.viewController.getDescription(getString(R.string.poi_allow_share_title)) != null)
                shareTitle = (Boolean) this.viewController.getDescription(getString(R.string.poi_allow_share_title));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_title)) != null) {
                shareTitle = (Boolean) this.classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_title));
            }
            if (this.viewController.getDescription(getString(R.string.poi_share_title)) != null)
                shareTitleText = (String) this.viewController.getDescription(getString(R.string.poi_share_title));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_share_title)) != null) {
                shareTitleText = (String) this.classStyleDescription.getDescription(resourceString(R.string.poi_share_title));
            }
            // A null allow value counts as yes for title and media, but not for text or URL. With
            // title "Castle" and text allowed, the result is "Castle\n" followed by the short
            // text. With the title disabled, the text starts with a line break.
            if (shareTitle == null || shareTitle) {
                if (shareTitleText != null && !shareTitleText.isEmpty()) {
                    finalTxt += shareTitleText;
                } else
                    finalTxt += restrictedTourPOI.title;

            }
            if (this.viewController.getDescription(getString(R.string.poi_allow_share_text)) != null)
                shareShortText = (Boolean) this.viewController.getDescription(getString(R.string.poi_allow_share_text));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_text)) != null) {
                shareShortText = (Boolean) this.classStyleDescription.getDescription(getString(R.string.poi_allow_share_text));
            }
            if (this.viewController.getDescription(getString(R.string.poi_share_text)) != null)
                shareShortTextText = (String) this.viewController.getDescription(getString(R.string.poi_share_text));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_share_text)) != null) {
                shareShortTextText = (String) this.classStyleDescription.getDescription(getString(R.string.poi_share_text));
            }
            if (shareShortText != null && shareShortText) {
                if (shareShortTextText != null && !shareShortTextText.isEmpty()) {
                    finalTxt += "\n" + shareShortTextText;
                } else finalTxt += "\n" + restrictedTourPOI.short_text;

            }

            if (this.viewController.getDescription(getString(R.string.poi_allow_share_http_url)) != null)
                shareHttpUrl = (Boolean) this.viewController.getDescription(getString(R.string.poi_allow_share_http_url));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_http_url)) != null) {
                shareHttpUrl = (Boolean) this.classStyleDescription.getDescription(getString(R.string.poi_allow_share_http_url));
            }
            if (this.viewController.getDescription(getString(R.string.poi_share_http_url)) != null)
                shareHttpUrlText = (String) this.viewController.getDescription(getString(R.string.poi_share_http_url));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_share_http_url)) != null) {
                shareHttpUrlText = (String) this.classStyleDescription.getDescription(getString(R.string.poi_share_http_url));
            }
            if (shareHttpUrl != null && shareHttpUrl) {
                if (shareHttpUrlText != null && !shareHttpUrlText.isEmpty()) {
                    finalTxt = finalTxt + "\n" + shareHttpUrlText;
                } else if (restrictedTourPOI.button_url != null && restrictedTourPOI.button_url.startsWith("http")) {
                    finalTxt = finalTxt + "\n" + restrictedTourPOI.button_url;
                }
            }

            if (this.viewController.getDescription(getString(R.string.poi_allow_share_media)) != null)
                shareMedia = (Boolean) this.viewController.getDescription(getString(R.string.poi_allow_share_media));
            else if (this.classStyleDescription != null && this.classStyleDescription.getDescription(resourceString(R.string.poi_allow_share_media)) != null) {
                shareMedia = (Boolean) this.classStyleDescription.getDescription(getString(R.string.poi_allow_share_media));
            }

            if (shareMedia == null || shareMedia) {
                // The photo is written to the device image store through
                // MediaStore.Images.Media.insertImage, and the returned content URI is attached as
                // the stream.
                shareIntent.setType("image/*");
                String imageNameToLoad = Utils.getImageNameToLoad(restrictedTourPOI.mainPhoto().filename, 3, assetManager);
                Bitmap workingBitmap = assetManager.getDrawable(imageNameToLoad).getBitmap();
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                workingBitmap, restrictedTourPOI.title, null)));
            } else {
                shareIntent.setType("text/plain");
            }

            // An empty text adds no EXTRA_TEXT, so the receiving app gets only the image, or
            // nothing beyond the type.
            if (!finalTxt.isEmpty())
                shareIntent.putExtra(Intent.EXTRA_TEXT, finalTxt);

            startActivity(shareIntent);
        }
    }


    protected void initBottomBar(View view) {

        // check if next and previous is enabled
        if (this.viewController != null && this.viewController.getDescription(getString(R.string.poi_next_previous_list)) != null) {
            LinearLayout bottomBarPrevious = view.findViewById(R.id.bottom_bar_previous_container);
            LinearLayout bottomBarNext = view.findViewById(R.id.bottom_bar_next_container);
            if (bottomBarPrevious != null && bottomBarNext != null) {

                List<Integer> poiList = (List<Integer>) this.viewController.getDescription(getString(R.string.poi_next_previous_list));
                List<Integer> prevNextPoiIdxList = getPreviousNextListPoiIdx(poiList);
                // The helper returns two entries only when this POI is in the list. Otherwise the
                // bar stays as the layout defined it.
                if (prevNextPoiIdxList.size() == 2) {

                    // set previous poi
                    if (prevNextPoiIdxList.get(0) != -1) {
                        ImageView previousPoiImage = view.findViewById(R.id.previous_poi_image);
                        loadPrevNextPoiDatas(prevNextPoiIdxList.get(0), bottomBarPrevious, previousPoiImage, FragmentAnimation.FADE);
                    } else {
                        bottomBarPrevious.setVisibility(View.INVISIBLE);
                    }

                    // set next poi
                    if (prevNextPoiIdxList.get(1) != -1) {
                        ImageView nextPoiImage = view.findViewById(R.id.next_poi_image);
                        loadPrevNextPoiDatas(prevNextPoiIdxList.get(1), bottomBarNext, nextPoiImage, FragmentAnimation.FADE);
                    } else {
                        bottomBarNext.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            LinearLayout bottomBar = view.findViewById(R.id.poi_bottom_bar);
            if (bottomBar != null)
                bottomBar.setVisibility(View.GONE);
        }
    }


    private void loadPrevNextPoiDatas(int poiIdx, LinearLayout label, ImageView imageView, FragmentAnimation animation) {

        // load poi
        final POI poi = AppContent.getInstance().getPOI(poiIdx);

        // load poi picture
        SMADrawable drawable = assetManager.getDrawable(Utils.getImageNameToLoad(poi.listPhoto().filename, 0, assetManager));
        Glide.with(getActivity())
                .load(drawable)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);

        // The title view is picked from the container's id, so the same loader serves both sides.
        TextView title = label.findViewById(label.getId() == R.id.bottom_bar_previous_container ? R.id.previous_poi_title : R.id.next_poi_title);
        if (title != null)
            title.setText(poi.title);

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The neighbour opens with the same list and the current tour index, so its own
                // bar can keep stepping through the sequence.
                List<Integer> poiList = (List<Integer>) viewController.getDescription(getString(R.string.poi_next_previous_list));
                // load poi
                ((MainActivity) requireActivity()).replaceFragment(StructureManager.getPOIViewController(
                        getActivity(), poi.title,
                        poi.player_type, restrictedTourPOI.tour_idx, poi.idx, poiList), null, animation, false);
            }
        });
    }

    /**
     * Returns [previous, next] for the first occurrence of this POI, with -1 where no neighbour
     * exists. For [4, 9, 7], POI 9 gives [4, 7], POI 4 gives [-1, 9], POI 7 gives [9, -1], and an
     * absent POI gives an empty list.
     */
    private ArrayList<Integer> getPreviousNextListPoiIdx(List<Integer> poiList) {
        ArrayList<Integer> previousNextPoiList = new ArrayList<>();

        int currentPosition = 0;
        for (int poiIdx : poiList) {
            if (poiIdx != restrictedTourPOI.idx) {
                currentPosition++;
                continue;
            }

            // It is not the first poi so there's a previous poi
            if (currentPosition > 0)
                previousNextPoiList.add(poiList.get(currentPosition - 1));
            else
                previousNextPoiList.add(-1);
            // Index now points past the current entry. For the last entry get throws
            // IndexOutOfBoundsException, and the catch records -1.
            currentPosition++;
            // Try if there's a next else set to -1
            try {
                previousNextPoiList.add(poiList.get(currentPosition));
            } catch (Exception e) {
                previousNextPoiList.add(-1);
            }
            break;
        }
        return previousNextPoiList;
    }

    protected void launchLongText() {
        // The dialog gets the POI, session index and style so it can show the long text with the
        // same look.
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_restricted_tour_poi", restrictedTourPOI);
        bundle.putInt("extra_app_session_idx", appSessionIdx);
        bundle.putSerializable("extra_class_style", classStyleDescription);
        LongTextDialogFragment longTextDF = new LongTextDialogFragment();
        longTextDF.setArguments(bundle);
        // getFragmentManager is null when the fragment is not attached, and then no dialog is
        // shown.
        if (getFragmentManager() != null) {
            longTextDF.show(getFragmentManager().beginTransaction(), "LongTextDialogFragment");
        }
    }
}
