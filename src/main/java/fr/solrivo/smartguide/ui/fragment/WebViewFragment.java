/*
 * Shows a configured page in a web view. The description read from the fragment arguments supplies
 * a url and an optional template. Style settings tint the progress bar and set the page
 * background. A script bridge is exposed to the page. Links the page reports either load in place
 * or go through UrlManager, whose callbacks swap in audio, video, web, view-controller or POI
 * screens on MainActivity. BaseFragment.onCreate must already have set assetManager, and
 * initDesign must find the views before initContentViews uses them.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.AnalyticsUtils;
import fr.solrivo.smartguide.utils.JavascriptInterface;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.StructureManagerKt;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebView;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.slf4j.LoggerFactory;

/**
 * Acts as its own SMAWebViewListener: it is passed to loadTemplate and to loadPath unless the page
 * is flagged to load in the fragment.
 */
public class WebViewFragment extends BaseFragment implements SMAWebViewListener {
    private String TAG = "WebViewFragment";
    protected View view;

    /**
     * Comes from the "extra_view_controller" argument; when there are no arguments it stays null,
     * url stays null and nothing is loaded.
     */
    protected ViewControllerDescription viewController;
    protected ClassStyleDescription classStyleDescription;

    protected Bundle bundle;
    protected SMAWebView webView;
    protected String templateHTML;
    protected ProgressBar progressView;

    protected String url;

    private SMAAudioPlayer linkAudioPlayer;

    /**
     * Read from the description's load-in-fragment flag. It picks the listener given to loadPath
     * and is forwarded to UrlManager. onStartDefaultAction sets it to true for http and https
     * links.
     */
    public boolean shouldLoadInFragment = false;

    /**
     * Page scripts reach jsInterface through a global object with this name.
     */
    private String WEBVIEW_JAVASCRIPT_INTERFACE_NAME = "App";

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_web_view, container, false);
        // Order matters: initDesign looks up webView and progressView in the inflated layout, and
        // initContentViews dereferences webView straight away.
        this.initDesign(this.getClass().getSimpleName());
        this.initContentViews();
        return view;
    }

    @Override
    protected void initContentViews() {

        // récupération des arguments du fragment
        this.bundle = this.getArguments();

        if (this.bundle != null) {
            // The cast requires the argument to be a ViewControllerDescription; a missing key
            // yields null and skips the block below.
            this.viewController = (ViewControllerDescription) this.bundle.getSerializable("extra_view_controller");
        }
        if (this.viewController != null) {

            // Description keys are resource strings fetched through resourceString, so the lookup
            // key is the string value, not the resource id.
            if (this.viewController.getDescription(this.resourceString(R.string.webview_url)) != null)
                this.url = (String) this.viewController.getDescription(this.resourceString(R.string.webview_url));
            if (this.viewController.getDescription("extra_template_html") != null)
                this.templateHTML = (String) this.viewController.getDescription("extra_template_html");

        }

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // the app's own pages only: SMAWebView.loadUrl takes both and the bridge from a remote page
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Adding JS interface to communicate from web view to java code
        JavascriptInterface jsInterface = new JavascriptInterface(this.getActivity().getApplicationContext(),
                null, this);
        this.webView.addJavascriptInterface(jsInterface, WEBVIEW_JAVASCRIPT_INTERFACE_NAME);

        if (this.url != null) {
            // viewController is non-null here because url is only set from it. Boolean.TRUE.equals
            // counts a missing or non-Boolean flag as false.
            this.shouldLoadInFragment = Boolean.TRUE.equals(this.viewController.getDescription(this.resourceString(R.string.webiew_load_in_fragment)));

            if (this.url.startsWith("file:///android_asset/")) {
                this.url = this.url.replace("file:///android_asset/", "");
            }
            if (this.templateHTML != null) {
                // With a template, this fragment is always the listener, whatever
                // shouldLoadInFragment says.
                this.webView.loadTemplate(this.url, this.templateHTML, assetManager, this);
            } else {
                if (this.shouldLoadInFragment) {
                    // This inline listener handles progress the same way as onUrlLoadProgress.
                    // Link calls skip analytics and UrlManager: "selfie:" opens the selfie screen,
                    // and any other url, null included, is loaded in place.
                    this.webView.loadPath(this.url, assetManager, new SMAWebViewListener() {
                        @Override
                        public void onUrlLoadProgress(int progressValue, int maxValue) {
                            if (!WebViewFragment.this.isDetached() && WebViewFragment.this.progressView != null) {
                                WebViewFragment.this.progressView.setProgress(progressValue);
                                if (progressValue == 100) {
                                    WebViewFragment.this.progressView.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onUrlCall(String url, boolean isRedirect) {
                            if (url != null && url.startsWith("selfie:")) {
                                WebViewFragment.this.openSelfieFragment();
                            } else {
                                WebViewFragment.this.webView.loadUrl(url);
                            }
                        }
                    });
                } else {
                    this.webView.loadPath(this.url, this.assetManager, this);
                }
            }
            // the progress bar should be visile when loading external ressources
            if(this.progressView != null && this.url.startsWith("http")) {
                this.progressView.setProgress(0);
                this.progressView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected void initDesign(String viewControllerTitle) {
        // Looked up first by the simple class name given by onCreateView, then by the fully
        // qualified name, so a subclass picks up its own style entry.
        this.classStyleDescription = AppStructure.getInstance().getClassStyleDescription(viewControllerTitle);
        if (this.classStyleDescription == null)
            this.classStyleDescription = AppStructure.getInstance().getClassStyleDescription(this.getClass().getName());
        this.webView = this.view.findViewById(R.id.web_view);
        this.progressView = this.view.findViewById(R.id.webview_loader);
        if (this.classStyleDescription != null && this.progressView != null) {
            // Color.parseColor throws IllegalArgumentException for an unparseable value, so these
            // settings must hold valid colour strings.
            if (this.classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_finish)) != null)
                this.progressView.setProgressTintList(ColorStateList.valueOf(Color.parseColor((String) this.classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_finish)))));

            if (this.classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_unfinish)) != null)
                this.progressView.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) this.classStyleDescription.getDescription(this.resourceString(R.string.webview_color_progress_unfinish)))));

            if (this.classStyleDescription.getDescription(this.resourceString(R.string.webview_bkg)) != null) {
                // A leading "#" picks the colour branch: "#FF0000" becomes the background colour,
                // while any other value is read as an asset name.
                if (this.classStyleDescription.getDescription(this.resourceString(R.string.webview_bkg)).toString().startsWith("#")) { // couleur hexadécimale
                    this.webView.setBackgroundColor(Color.parseColor((String) this.classStyleDescription.getDescription(this.resourceString(R.string.webview_bkg))));
                } else { // fichier d'assets
                    this.webView.setBackground(this.assetManager.getDrawable((String) this.classStyleDescription.getDescription(this.resourceString(R.string.webview_bkg))));
                    // WebView overrides setBackgroundColor to colour its page, so a transparent
                    // page lets the asset drawable set just before show through.
                    this.webView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }


    @Override
    public void onUrlLoadProgress(int progressValue, int maxValue) {

        // maxValue is ignored: the bar is treated as running 0 to 100 and is hidden at exactly
        // 100. Nothing is touched once the fragment is detached.
        if (!this.isDetached() && this.progressView != null) {
            this.progressView.setProgress(progressValue);
            if (progressValue == 100) {
                this.progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUrlCall(String url, boolean shouldOpenOnWebview) throws URISyntaxException {
        // Every call is reported to analytics before the branch, whichever way it goes.
        AnalyticsUtils.get().sendUrlOpen(url);
        if (shouldOpenOnWebview) {
            this.webView.loadUrl(url);
        } else {
            String currentTitle = this.viewController.getDescription(this.resourceString(R.string.default_title)) != null
                    ? (String)viewController.getDescription(this.resourceString(R.string.default_title)) : "";
            // new URI(url) throws URISyntaxException for a malformed link; the method declares it,
            // so the caller receives it.
            UrlManager.Companion.onUrlCall(getActivity(), new URI(url), currentTitle, shouldLoadInFragment, new UrlInterface() {


                @Override
                public void onStartAudio(String path) {
                    // one link audio at a time, released when the page's view goes
                    if (WebViewFragment.this.linkAudioPlayer != null)
                        WebViewFragment.this.linkAudioPlayer.release();
                    (WebViewFragment.this.linkAudioPlayer = new SMAAudioPlayer(WebViewFragment.this.assetManager, path, new SMAAudioPlayerListener() {
                        @Override
                        public void onSongProgress(int songValue, int maxValue) {}

                        @Override
                        public void onSongFinish(int method) {}
                    })).start();
                }

                // Callbacks with empty bodies make that kind of link do nothing on this page.
                @Override public void onStartMediaImage() { }

                @Override
                public void onStartVideo(String path) {
                    // A null path ends the call without opening anything.
                    if (path == null) {
                        return;
                    }
                    String title = (WebViewFragment.this.viewController != null
                            && WebViewFragment.this.viewController.getDescription(WebViewFragment.this.resourceString(R.string.default_title)) != null)
                            ? (String)WebViewFragment.this.viewController.getDescription(WebViewFragment.this.resourceString(R.string.default_title)) : "";

                    path = path.replace(WebViewFragment.this.assetManager.getExternalPrivateStorageSuffix(), "");
                    path = path.replace(WebViewFragment.this.assetManager.getExternalPublicStorageSuffix(), "");
                    path = path.replace(WebViewFragment.this.assetManager.getAssetsSuffix(), "");
                    path = path.replace(WebViewFragment.this.assetManager.getExtensionDirectory(), "");
                    path = path.replace("file://", "");

                    ((MainActivity) Objects.requireNonNull(WebViewFragment.this.getActivity())).replaceFragment(StructureManager.getVideoViewController(WebViewFragment.this.getActivity(), title, path));
                }

                @Override
                public void onStartDefaultAction() {
                    String title = "";
                    String webviewUrl = "";
                    // For a link that is neither http nor https, webviewUrl stays "" and
                    // shouldLoadInFragment keeps its current value.
                    if(url.startsWith("https://")){
                        webviewUrl = url.replace("https://", "");
                        WebViewFragment.this.shouldLoadInFragment = true; // une url HTTPS s'ouvre dans le frag webview ; cette page reprend sa propre valeur à sa reconstruction
                    }else if(url.startsWith("http://")){
                        webviewUrl = url.replace("http://", "");
                        WebViewFragment.this.shouldLoadInFragment = true; // une url HTTP s'ouvre aussi dans le frag webview
                    }

                    if(webviewUrl.endsWith("/")){
                        webviewUrl = webviewUrl.substring(0, webviewUrl.length() - 1);
                    }
                    // pas de title : on utilise l'url par défaut
                    title = webviewUrl;
                    // A non-empty default title from the description replaces the url-based title.
                    // The new screen still receives the full original url.
                    if(WebViewFragment.this.viewController != null
                            && WebViewFragment.this.viewController.getDescription(WebViewFragment.this.resourceString(R.string.default_title)) != null
                            && !WebViewFragment.this.viewController.getDescription(WebViewFragment.this.resourceString(R.string.default_title)).equals("")) {

                        title = (String) WebViewFragment.this.viewController.getDescription(WebViewFragment.this.resourceString(R.string.default_title));
                    }

                    ((MainActivity) Objects.requireNonNull(WebViewFragment.this.getActivity())).replaceFragment(StructureManager.getWebViewController(WebViewFragment.this.getActivity(), url, title, WebViewFragment.this.shouldLoadInFragment));

                }

                @Override public void onLaunchMap() {}
                @Override public void onLaunchExternalWebPage() {}
                @Override public void onLaunchRelatedPois() {}
                @Override public void onLaunchTranscript() {}
                @Override public void onLaunchSlideshow() {}
                // requireActivity throws IllegalStateException when the fragment is not attached.
                // requireNonNull throws NullPointerException when no controller exists for idx.
                @Override public void onLaunchViewController(int idx) {
                    ((MainActivity) requireActivity()).replaceFragment(Objects.requireNonNull(StructureManagerKt.getViewControllerByIdx(idx)));
                }
                @Override public void onLaunchPoi(int idx) {
                    // A NumberFormatException raised during the lookup is logged with the link
                    // url, and the call then does nothing more.
                    try {

                        // An idx with no POI opens nothing.
                        POI poi = AppContent.getInstance().getPOI(idx);
                        if (poi != null) {
                            ((MainActivity) Objects.requireNonNull(WebViewFragment.this.getActivity())).replaceFragment(StructureManager.getPOIViewController(WebViewFragment.this.getActivity(), poi.title, poi.player_type, 0, poi.idx));

                        }
                    } catch (NumberFormatException exception) {
                        LoggerFactory.getLogger(POIWebViewFragment.class).error("parse exception : wrong format exception : " + url);
                    }
                }
                @Override public void onSkipIntroduction() {}
            });

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Whenever landscape is reported, the activity is asked for portrait, so this page is
            // kept upright.
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding the lifecycle lets the web view pause and resume its own page activity
        // together with the fragment.
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The link audio player is tied to the view, not the fragment instance, so it is released
        // here.
        if (this.linkAudioPlayer != null)
            this.linkAudioPlayer.release();
    }

    /**
     * The selfie screen is titled with viewController.getTitle, so it needs a view-controller
     * description in the arguments.
     */
    private void openSelfieFragment(){
        ((MainActivity) Objects.requireNonNull(getActivity())).replaceFragment(StructureManager.getSelfieViewController(this.getActivity(), this.viewController.getTitle(this.getActivity())));
    }
}
