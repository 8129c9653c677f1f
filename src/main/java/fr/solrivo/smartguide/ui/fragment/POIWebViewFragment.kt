/*
 * Shows a point of interest as an HTML page. It resolves the POI from the fragment arguments,
 * fills the placeholder tokens of an HTML template read from assets with the POI's texts, media
 * filenames and CSS display switches, and loads the result into a web view that has a JavaScript
 * bridge named "App". Links the page triggers come back through onUrlCall, which hands them to
 * UrlManager along with a callback object whose methods open audio, video, a map, related POIs, a
 * transcript, a slideshow, images or other view controllers. Most of those callbacks read the
 * inherited restrictedTourPOI set in initContentViews, so onCreateView must have run before any
 * link is handled.
 */
package fr.solrivo.smartguide.ui.fragment

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.JavascriptInterface
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation
import java.net.URI
import org.slf4j.LoggerFactory

/**
 * A simple [Fragment] subclass.
 */
class POIWebViewFragment : POIBaseFragment(), SMAWebViewListener {
    /**
     * Assigned only in initContentViews, and only when a template was found, so any use must check
     * isInitialized as onDestroyView does.
     */
    private lateinit var webController: SMAWebView
    /**
     * Log tag used by onLaunchPoi's error log.
     */
    private val TAG = "POIWebviewFragment"
    /**
     * Starts false, so startFragment passes true as replaceFragment's last argument until
     * onStartDefaultAction stores a style value here.
     */
    private var shouldLoadInFragment = false

    /**
     * The inflated layout is stored in the inherited view before initContentViews runs, because
     * that method looks up poi_web_view in it and passes it to initAudio.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = inflater.inflate(R.layout.fragment_poi_webview, container, false)
        initContentViews()
        initDesign(javaClass.simpleName)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The web view goes with the fragment's view, set up again when onCreateView runs
        // initContentViews; it is never set when no template was found.
        if (::webController.isInitialized)
            webController.destroy()
    }

    /**
     * A serialized RestrictedTourPOI argument takes priority. Otherwise the view controller
     * description must hold the tour and POI indexes as Int values, or the casts fail. With no
     * arguments at all, the block is skipped and restrictedTourPOI keeps whatever value it already
     * had.
     */
    @SuppressLint("AddJavascriptInterface")
    override fun initContentViews() {
        arguments?.let { args ->
            restrictedTourPOI = args.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI?
            if (restrictedTourPOI == null) {
                // No POI given directly: build it from the view controller description
                viewController = args.getSerializable("extra_view_controller") as ViewControllerDescription?
                val tourIdx = viewController!!.getDescription(resourceString(R.string.global_tour_idx)) as Int
                val poiIdx = viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int
                // The POI comes from the global AppContent singleton, which must already be
                // initialised here because of the non-null assertion.
                val poi = AppContent.getInstance()!!.getPOI(poiIdx)
                restrictedTourPOI = RestrictedTourPOI(poi, tourIdx)
            }
        }
        // A local copy lets the compiler treat the mutable inherited property as non-null for the
        // rest of the block.
        val tp = restrictedTourPOI
        if (tp != null) {
            // Without a main HTML media no web view is set up, but initAudio below still runs for
            // the POI.
            val media = tp.mainHTML()
            if (media != null) {
                val filename = media.filename
                // Two template layouts are tried in order: for a filename "poi12", "poi12.html" is
                // read first, then "poi12/index.html". If neither exists, nothing is loaded.
                var htmlScheme = assetManager.getString("$filename.html")
                if (htmlScheme == null) {
                    htmlScheme = assetManager.getString("$filename/index.html")
                }
                htmlScheme?.let {
                    // Each replace substitutes every occurrence of its token. Null texts become
                    // empty strings and missing button URLs become "#".
                    var html = it
                    // Short text
                    html = html.replace("%shorttext%", tp.short_text ?: "")
                    // long text
                    html = html.replace("%longtext%", tp.long_text ?: "")
                    // Titre
                    html = html.replace("%title%", tp.title ?: "")
                    // Subtitle
                    html = html.replace("%subtitle%", tp.subtitle ?: "")
                    // Buttons
                    html = html.replace("%url%", tp.button_url ?: "#")
                    html = html.replace("%url2%", tp.button_url_2 ?: "#")

                    // Audios
                    var audioFound = false
                    // Audio slots are numbered by list position: the main audio takes slot 0 and
                    // additional audios follow. With a main audio and two additional ones, the
                    // tokens for slots 0, 1 and 2 are filled. Without a main audio, the first
                    // additional audio takes slot 0.
                    val audios: MutableList<Media> = ArrayList()
                    tp.mainAudio()?.let { audios.add(it) }
                    audios.addAll(tp.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryAudio))

                    var mediaAudioIdx = 0
                    // The index advances for every entry, even one without a filename, so slot
                    // numbers always match list positions. Tokens for slots beyond the list size
                    // stay in the HTML unchanged.
                    for (audioMedia: Media? in audios) {
                        audioMedia?.filename?.let {
                            audioFound = true
                            html = html.replace("%audio${mediaAudioIdx}_filename%", it)
                        }
                        audioMedia?.summary?.let {
                            html = html.replace("%audio${mediaAudioIdx}_summary%", it)
                        } ?: run {
                            html = html.replace("%audio${mediaAudioIdx}_summary%", "")
                        }
                        mediaAudioIdx++
                    }
                    // Only the no-audio case replaces this token; when any audio has a filename,
                    // %display_audio% is left in the page as written.
                    if (!audioFound) {
                        html = html.replace("%display_audio%", "display:none;")
                    }

                    // Images
                    val images: MutableList<Media> = java.util.ArrayList()
                    // Images follow the same slot scheme as audio: the main photo comes first and
                    // additional images follow in the order mediasWithRoleAndCategory returns
                    // them.
                    if (tp.mainPhoto() != null) {
                        tp.mainPhoto()?.let { images.add(it) }
                    }
                    val additionalImages = tp.mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage)
                    for (mediaAddImage: Media in additionalImages) {
                        images.add(mediaAddImage)
                    }

                    var mediaImageIdx = 0
                    for (imageMedia: Media? in images) {
                        imageMedia?.filename?.let {
                            // The suffix is appended to the stored name, so "img7" becomes
                            // "img7_XL.jpg" in the page.
                            html = html.replace("%image${mediaImageIdx}_filename%", "${it}_XL.jpg")
                        }
                        imageMedia?.summary?.let {
                            html = html.replace("%image${mediaImageIdx}_summary%", it)
                        } ?: run {
                            html = html.replace("%image${mediaImageIdx}_summary%", "")
                        }
                        mediaImageIdx++
                    }

                    // Additional medias
                    html = if (tp.additionalMediasCount() > 0) {
                        // if slideshow -> TRUE
                        html.replace("%display_slideshow%", "display:inherit;")
                    } else {
                        html.replace("%display_slideshow%", "display:none;")
                    }
                    // Map
                    html = if (tp.map_points!!.size > 0) {
                        html.replace("%display_map%", "display:inherit;")
                    } else {
                        html.replace("%display_map%", "display:none;")
                    }
                    // Transcript
                    html = if (!tp.long_text.isNullOrEmpty()) {
                        html.replace("%display_transcript%", "display:inherit;")
                    } else {
                        html.replace("%display_transcript%", "display:none;")
                    }
                    // Video
                    html = if (tp.mainVideo() != null) {
                        html.replace("%display_video%", "display:inherit;")
                    } else {
                        html.replace("%display_video%", "display:none;")
                    }
                    // Related POI
                    html = if (!tp.related_pois_idx.isNullOrEmpty()) {
                        html.replace("%display_more%", "display:inherit;")
                    } else {
                        html.replace("%display_more%", "display:none;")
                    }

                    // The view is looked up only after the HTML is complete. Passing this fragment
                    // as listener routes the page's link and progress events to onUrlCall and
                    // onUrlLoadProgress.
                    webController = view.findViewById(R.id.poi_web_view)
                    webController.loadTemplate("", html, assetManager, this)
                    // These settings are applied after loadTemplate has been called on the same
                    // web view.
                    val webSettings = webController.settings
                    webSettings.javaScriptEnabled = true
                    webSettings.allowFileAccess = true
                    webSettings.allowContentAccess = true

                    // Page scripts reach the bridge under the name "App". It receives the
                    // application context, the resolved POI and this fragment.
                    webController.addJavascriptInterface(
                        JavascriptInterface(requireActivity().applicationContext, tp, this), "App"
                    )
                }
            }

            // Runs whenever a POI was resolved, whether or not a template was found.
            initAudio(view)
        }
    }

    /**
     * Adds nothing beyond the base design setup.
     */
    override fun initDesign(classPath: String) {
        super.initDesign(classPath)

    }

    /**
     * Load progress is ignored.
     */
    override fun onUrlLoadProgress(progress: Int, totalProgress: Int) {}

    /**
     * Every URL is first reported to analytics, then parsed with java.net.URI, whose constructor
     * throws on a malformed string. UrlManager then decides which method of the callback object
     * below to invoke.
     */
    override fun onUrlCall(url: String, isRedirect: Boolean) {
        AnalyticsUtils.get().sendUrlOpen(url)
        val uri = URI(url)
        UrlManager.onUrlCall(
            requireActivity(),
            uri,
            restrictedTourPOI.title,
            true,
            object : UrlInterface {
                override fun onStartAudio(audioUrl: String?) {

                    if (audioUrl != null) {
                        // A URL-specified audio plays on a fresh player, separate from
                        // audioPlayer, that replaces the previous link's one and goes with the view.
                        // A null URL resumes the fragment's own player instead.
                        linkAudioPlayer?.release()
                        linkAudioPlayer = SMAAudioPlayer(assetManager, audioUrl, object : SMAAudioPlayerListener {})
                        linkAudioPlayer.start()
                    } else {
                        audioPlayer?.start()
                    }
                }

                // An explicit video URL opens with the view controller's default_title, or with an
                // empty title when this fragment was opened from a POI argument and viewController
                // was never set. With no URL, the POI's main video is used with the POI title; if
                // there is neither, nothing happens.
                override fun onStartVideo(videoUrl: String?) {
                    if (videoUrl != null) {
                        var videoTitle = ""
                        if (viewController != null && viewController?.getDescription(resourceString(R.string.default_title)) != null) {
                            videoTitle =
                                viewController?.getDescription(resourceString(R.string.default_title)) as String
                        }
                        startFragment(
                            StructureManager.getVideoViewController(
                                requireActivity(), videoTitle, videoUrl
                            ), null
                        )
                    } else if (restrictedTourPOI!!.mainVideo() != null) {
                        startFragment(
                            StructureManager.getVideoViewController(
                                requireActivity(), restrictedTourPOI!!.title, restrictedTourPOI!!.mainVideo()!!.filename
                            ), null
                        )
                    }
                }

                // Opens the tour's map centred on this POI. If either the tour or its map is
                // missing, nothing happens.
                override fun onLaunchMap() {
                    AppContent.getInstance()!!.getTour(restrictedTourPOI!!.tour_idx)?.let { tour ->
                        AppContent.getInstance()!!.getMap(tour.map_idx)?.let { map ->
                            startFragment(
                                StructureManager.getMapViewController(
                                    requireActivity(),
                                    map.engine,
                                    restrictedTourPOI!!.title,
                                    restrictedTourPOI!!.tour_idx,
                                    restrictedTourPOI!!.idx,
                                ), null
                            )
                        }
                    }
                }

                // With zero related POIs nothing happens, with exactly one that POI opens
                // directly, and with more a list opens. Both navigations call replaceFragment
                // directly, so shouldLoadInFragment does not affect them.
                override fun onLaunchRelatedPois() {

                    if (restrictedTourPOI!!.related_pois_idx!!.size > 0) {
                        if (restrictedTourPOI!!.related_pois_idx!!.size == 1) {
                            var rtp: RestrictedTourPOI
                            val poi: POI =
                                AppContent.getInstance()!!
                                    .getPOI(restrictedTourPOI!!.related_pois_idx!!.get(0))!!
                            // For a POI with mapIdx, the tour index comes from the looked-up tour
                            // object, which must exist. Otherwise the current tour_idx is used as
                            // is.
                            rtp = if (poi.mapIdx != null) {
                                val tour = AppContent.getInstance()!!
                                    .getTour(restrictedTourPOI!!.tour_idx)!!
                                RestrictedTourPOI(poi, tour.idx)
                            } else {
                                RestrictedTourPOI(poi, restrictedTourPOI!!.tour_idx)
                            }
                            // The nullable cast lets a detached fragment do nothing, while an
                            // activity of another type throws.
                            val mainActivity = activity as MainActivity?
                            mainActivity?.replaceFragment(
                                StructureManager.getPOIViewController(
                                    requireActivity(),
                                    rtp.title,
                                    rtp.player_type,
                                    rtp.tour_idx,
                                    rtp.idx
                                )
                            )
                        } else {
                            val mainActivity = activity as MainActivity?
                            mainActivity?.replaceFragment(
                                StructureManager.getListRelatedPOIViewController(
                                    requireActivity(),
                                    restrictedTourPOI!!.tour_idx,
                                    restrictedTourPOI!!.title,
                                    restrictedTourPOI!!.related_pois_idx, 1
                                )
                            )
                        }
                    }
                }

                // The dialog receives the POI and the session index through its argument bundle
                // and is shown only while a fragment manager is available.
                override fun onLaunchTranscript() {
                    val bundle = Bundle()
                    bundle.putSerializable("extra_restricted_tour_poi", restrictedTourPOI)
                    bundle.putInt("extra_app_session_idx", appSessionIdx)
                    val longTextDialogFragment = LongTextDialogFragment()
                    longTextDialogFragment.setArguments(bundle)
                    fragmentManager?.let {
                        longTextDialogFragment.show(it.beginTransaction(), "LongTextDialogFragment")
                    }
                }

                // Passing the POI as the second argument makes startFragment forward it to the
                // media pager.
                override fun onLaunchSlideshow() {
                    startFragment(
                        StructureManager.getMediaPagerViewController(requireActivity()),
                        restrictedTourPOI
                    )
                }

                // The POI opens inside the current tour. Only NumberFormatException is caught, and
                // both logs print the whole URL received by onUrlCall.
                override fun onLaunchPoi(poiIdx: Int) {
                    try {
                        val poi = AppContent.getInstance()!!.getPOI(poiIdx)!!
                        startFragment(
                            StructureManager.getPOIViewController(
                                requireActivity(),
                                poi.title,
                                poi.player_type,
                                restrictedTourPOI!!.tour_idx,
                                poi.idx
                            ), null
                        )
                    } catch (e: NumberFormatException) {
                        Log.e(TAG, "POI idx parse exception : wrong format exception : $url")
                        LoggerFactory.getLogger(POIWebViewFragment::class.java).error("parse exception : wrong format exception : $url")
                    }
                }

                // An index with no matching view controller is ignored. A match replaces the
                // current fragment with FragmentAnimation.NULL instead of going through
                // startFragment.
                override fun onLaunchViewController(vcIdx: Int) {
                    val vc = getViewControllerByIdx(vcIdx)
                    vc?.let {
                        val mainActivity = requireActivity() as MainActivity
                        mainActivity.replaceFragment(it, null, FragmentAnimation.NULL, true)
                    }
                }

                // The main photo must exist. Its idx is sent to analytics as the string media id
                // with type "image" before the image viewer opens.
                override fun onStartMediaImage() {
                    AnalyticsUtils.get().sendMediaOpen("${restrictedTourPOI!!.mainPhoto()!!.idx}", "image")
                    (requireActivity() as MainActivity).replaceFragment(StructureManager.getMediaImageViewController(requireActivity().applicationContext, restrictedTourPOI!!.title, restrictedTourPOI!!.mainPhoto()!!.idx)!!)
                }

                // External pages and intro skipping trigger nothing here.
                override fun onLaunchExternalWebPage() {}

                // Opens the clicked URL in a web view controller titled with the view controller's
                // default_title, or "" when there is none.
                override fun onStartDefaultAction() {
                    var default_title = ""
                    if (viewController != null && viewController?.getDescription(resourceString(R.string.default_title)) != null) {
                        default_title =
                            viewController?.getDescription(resourceString(R.string.default_title)) as String
                    }
                    // Stored in the field (false without a style or key), so it also changes the
                    // last argument startFragment passes on every later call.
                    shouldLoadInFragment =
                        classStyleDescription?.getDescription(resourceString(R.string.webiew_load_in_fragment)) as Boolean? ?: false
                    startFragment(
                        StructureManager.getWebViewController(
                            requireActivity(),
                            url,
                            default_title,
                            shouldLoadInFragment
                        ), null
                    )
                }

                override fun onSkipIntroduction() {}
            }
        )
    }

    /**
     * Whenever this fragment sees a switch to landscape, it asks the activity to return to
     * portrait.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Both branches differ only in the POI passed on. viewController must be non-null, and the
     * last argument is always the negation of shouldLoadInFragment.
     */
    private fun startFragment(
        viewController: ViewControllerDescription?,
        restrictedTourPOI: RestrictedTourPOI?
    ) {
        if (restrictedTourPOI == null) {
            (requireActivity() as MainActivity).replaceFragment(
                viewController!!,
                null,
                null,
                !shouldLoadInFragment
            )
        } else {
            (requireActivity() as MainActivity).replaceFragment(
                viewController!!,
                restrictedTourPOI,
                null,
                !shouldLoadInFragment
            )
        }
    }

    companion object {

        /**
         * The instance has no arguments, so initContentViews skips argument parsing and relies on
         * restrictedTourPOI already being set.
         */
        fun newInstance(): POIWebViewFragment = POIWebViewFragment()
    }
}
