/*
 * Shows one video inside the fragment, styled from the app's structure configuration. onCreateView
 * inflates the layout and finds the SMAVideoView, then calls initDesign before initContentViews.
 * That order lets the style overrides replace the default colours, icon and autoplay flag before
 * the player is configured. initContentViews reads the view controller from the fragment arguments
 * to get the URL, locale and optional forced size, then builds the player from either an http URL
 * or an asset file descriptor. The lifecycle hooks pause playback when the fragment pauses or is
 * hidden, and destroy the optional volume manager with the view.
 */
package fr.solrivo.smartguide.ui.fragment

import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.components.player.SoundManagerView
import fr.solrivo.smartguide.ui.components.video.SMAVideoView
import fr.solrivo.smartguide.ui.components.video.VideoEventInterface
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.SharedPref

class VideoFragment : BaseFragment() {
    private val TAG = "VideoFragment"

    protected var currentView: View? = null

    protected var videoView: SMAVideoView? = null
    protected var bundle: Bundle? = null
    protected var viewController: ViewControllerDescription? = null
    protected var url: String? = null

    /**
     * Hex colour strings and flags used as defaults. initDesign overwrites each one only when the
     * style description has its key, except BACKGROUND_VIDEO, which initDesign never changes.
     */
    protected var BACKGROUND_VIDEO = "#000000"
    protected var BACKGROUND_PLAYER = "#555555"
    protected var COLOR_PROGRESS_BAR_FINISHED = "#ffffff"
    protected var COLOR_PROGRESS_BAR_UNFINISHED = "#cccccc"
    protected var COLOR_PROGRESS_THUMB = "#ffffff"
    protected var COLOR_PROGRESS_TIME = "#ffffff"
    protected var COLOR_BUTTON_PLAY = "#ffffff"
    protected var SUBTITLES_ICON_FILENAME = "subtitles.png"
    protected var AUTOPLAY = false

    /**
     * These stay 0 unless the view controller has the video width or height key, and they are
     * passed to create unchanged.
     */
    protected var forcedWidth: Int = 0
    protected var forcedHeight: Int = 0

    protected var classStyleDescription: ClassStyleDescription? = null

    /**
     * Set only when the display_volume_manager style flag is present and true, so any use of it
     * must check for null.
     */
    private var soundManagerView: SoundManagerView? = null

    // ++++++++++++++++++++++++++++++
    // LIFECYCLE METHODS
    // ==============================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_video, container, false)
        // videoView must be assigned here, because initContentViews configures the player only
        // when videoView is non-null.
        videoView = currentView!!.findViewById(R.id.videoView)

        // init design settings and configuration
        val classPath = this::class.java.simpleName
        // This must run before initContentViews, since the player setters read the colour fields
        // at that point.
        initDesign(classPath)

        // initialize views
        initContentViews()

        return currentView
    }

    override fun onPause() {
        super.onPause()
        // pause the video
        if (videoView != null) videoView!!.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (soundManagerView != null) soundManagerView!!.destroy()
    }

    /**
     * Fragment visible to user
     */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // A visibility hint can arrive before onCreateView assigns videoView, hence the null
        // check. Becoming visible again does not resume playback; only hiding pauses it.
        if(videoView != null) {
            if (!isVisibleToUser) {
                if(videoView!!.isPlaying) {
                    videoView!!.pause()
                }
            }
        }
    }
    // ------------------------------
    // END OF LIFECYCLE METHODS
    // ------------------------------


    override fun initDesign(classPath: String) {
        // The lookup tries the simple class name first, for example "VideoFragment". If that gives
        // nothing, it falls back to the fully qualified name,
        // "fr.solrivo.smartguide.ui.fragment.VideoFragment".
        this.classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)
            ?: AppStructure.getInstance()?.getClassStyleDescription(this::class.java.name)

        if(classStyleDescription != null) {
            // Each key replaces its default only when present. Values are cast to String, except
            // the autoplay entry, which is cast to Boolean.
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_background_player)) != null) BACKGROUND_PLAYER = classStyleDescription!!.getDescription(resourceString(R.string.video_color_background_player))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_bar_finished)) != null) COLOR_PROGRESS_BAR_FINISHED = classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_bar_finished))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_bar_unfinished)) != null) COLOR_PROGRESS_BAR_UNFINISHED = classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_bar_unfinished))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_thumb)) != null) COLOR_PROGRESS_THUMB = classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_thumb))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_time)) != null) COLOR_PROGRESS_TIME = classStyleDescription!!.getDescription(resourceString(R.string.video_color_progress_time))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_color_button_player)) != null) COLOR_BUTTON_PLAY = classStyleDescription!!.getDescription(resourceString(R.string.video_color_button_player))!! as String

            if(classStyleDescription!!.getDescription(resourceString(R.string.video_subtitles_icon_filename)) != null) SUBTITLES_ICON_FILENAME = classStyleDescription!!.getDescription(resourceString(R.string.video_subtitles_icon_filename))!! as String
            if(classStyleDescription!!.getDescription(resourceString(R.string.video_autoplay)) != null) AUTOPLAY = classStyleDescription!!.getDescription(resourceString(R.string.video_autoplay))!! as Boolean
        }
    }

    override fun initContentViews() {
        // get the view controller object
        bundle = arguments
        // The view controller is read under the "extra_view_controller" argument key.
        if (bundle != null) viewController = bundle!!.getSerializable("extra_view_controller") as ViewControllerDescription
        // The video address is stored under the same description key as a web view URL.
        if (viewController != null && viewController!!.getDescription(getString(R.string.webview_url)) != null) url = viewController!!.getDescription(getString(R.string.webview_url)) as String

        if (url != null && videoView != null) {
            if (url!!.startsWith("file:///android_asset/")) url = url!!.replace("file:///android_asset/", "")

            // get locale
            val locale = if (AppDescription.getInstance()?.locale == null) SharedPref.read("app_locale_shared_pref", AppDescription.getInstance()?.locales?.get(0)!!) else AppDescription.getInstance()?.locale!!

            // init player
            videoView!!.setVideoBackgroundColor(BACKGROUND_VIDEO)
                .setPlayerBackgroundColor(BACKGROUND_PLAYER)
                .setThumbColor(COLOR_PROGRESS_THUMB)
                .setProgressFinishedColor(COLOR_PROGRESS_BAR_FINISHED)
                .setProgressUnfinishedColor(COLOR_PROGRESS_BAR_UNFINISHED)
                .setTimeColor(COLOR_PROGRESS_TIME)
                .setPlayPauseBtnColor(COLOR_BUTTON_PLAY)
                .setLocale(locale)
                .setSubtitlesIcon(SUBTITLES_ICON_FILENAME)
                .playDrawable(assetManager.getDrawable("btn_play.png")!!)
                .pauseDrawable(assetManager.getDrawable("btn_pause.png")!!)
                .autoPlay(AUTOPLAY)

            // Get video width and height from view controller if they are set
            if (viewController!!.getDescription(getString(R.string.video_width)) != null)  forcedWidth = viewController!!.getDescription(getString(R.string.video_width)) as Int
            // The forced width and height come from the view controller and override the defaults
            // only when present; the value is cast to Int.
            if (viewController!!.getDescription(getString(R.string.video_height)) != null) forcedHeight = viewController!!.getDescription(getString(R.string.video_height)) as   Int

            // Any URL beginning with "http", https included, is handed to create as a remote
            // address. Every other value is treated as an asset path and opened as a file
            // descriptor.
            if (url!!.startsWith("http")) {
                videoView?.create(url!!, forcedWidth, forcedHeight, assetManager)
            } else {
                videoView?.create(assetManager.getAssetFileDescriptor(url)!!, url, forcedWidth, forcedHeight, assetManager)
            }

            // Only the play/pause event acts, restarting the progress timer; the show and hide
            // button callbacks do nothing.
            videoView!!.setVideoEventInterface(object : VideoEventInterface {
                override fun onPlayPauseVideo() {
                    videoView!!.startProgressTimer()
                }

                override fun onShowButtonsView() {}

                override fun onHideButtonsView() {}
            })

            // The volume manager is created only when the flag exists and is true. Setting the
            // activity's volume stream to STREAM_MUSIC makes the hardware keys adjust media
            // volume. The manager is bound to the volume_button found inside videoView.
            if(classStyleDescription != null && classStyleDescription!!.getDescription(resourceString(R.string.display_volume_manager)) != null && classStyleDescription!!.getDescription(resourceString(R.string.display_volume_manager))!! as Boolean) {
                requireActivity().volumeControlStream = AudioManager.STREAM_MUSIC
                soundManagerView = SoundManagerView(requireContext(), assetManager, videoView!!.findViewById(R.id.volume_button))
                soundManagerView!!.init()
            }
        }
    }
}
