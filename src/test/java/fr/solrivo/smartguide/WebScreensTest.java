/*
 * Robolectric tests that drive MainActivity through list rows, tabs and in-page links, then check
 * which fragment fills the container and what it shows. Each test goes through start(), directly
 * or through a helper. start() moves from the splash activity through the language choice to
 * MainActivity and keeps the controller so tests can pause and resume it. Links fire through
 * AppRunner.link or the App JavaScript interface, and style changes are written into the
 * AppStructure singleton before the affected screen opens. The last test checks UrlManager's link
 * parsing alone, with a recorder of UrlInterface calls.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.ListPOIFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.ui.fragment.MediaPagerFragment;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;
import fr.solrivo.smartguide.ui.fragment.POIWebViewFragment;
import fr.solrivo.smartguide.ui.fragment.PagerTabFragment;
import fr.solrivo.smartguide.ui.fragment.VideoFragment;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;
import fr.solrivo.smartguide.utils.JavascriptInterface;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Father/sons and web-template POIs, web pages, video and the in-app links. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Set by start(); its pause() and resume() drive the lifecycle that the pause tests check.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    // ---- father/sons POI (Castle, related 1, 2, 4)

    @Test
    @Config(qualifiers = "h1600dp")
    public void fatherSonsShowsHeaderAndSonRowsAndRowOpensSon() throws Exception {
        start();
        click("Castle");
        Fragment screen = current();
        assertTrue(screen instanceof POIFatherSonsFragment);
        // texts() keeps only the wanted titles in screen order, so this checks both which son rows
        // appear and their order.
        assertEquals(List.of("Clock tower", "Stone bridge", "Garden"), texts(screen.getView().findViewById(R.id.father_sons_list), "Clock tower", "Stone bridge", "Garden"));
        // The father screen shows its background audio player.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.background_audio).getVisibility());

        click("Garden");
        // Opening a son from the list gives the viewer poi_poi_idx 4. Without
        // display_poi_bottom_bar on the father style, the son gets no next/previous list.
        assertTrue(current() instanceof POIViewerFragment);
        assertEquals(4, vcd().getDescription("poi_poi_idx"));
        assertNull(vcd().getDescription("poi_next_previous_list"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void fatherSonsRowOpensSonWithSonsBottomBarWhenStyleAsks() throws Exception {
        start();
        // Turns the bottom bar on in the shared style before Castle opens, so this father screen
        // passes its sons on.
        AppStructure.getInstance().getClassStyleDescription("POIFatherSonsFragment").description.put("display_poi_bottom_bar", true);
        click("Castle");
        click("Garden");
        // The son receives the father's related POIs, 1, 2 and 4, as its next/previous list.
        assertEquals(List.of(1, 2, 4), vcd().getDescription("poi_next_previous_list"));
        // Garden is 4, last in that list, so the bar shows only its predecessor, Stone bridge,
        // which is POI 2.
        assertEquals(List.of("Stone bridge"), AppRunner.texts(current().getView().findViewById(R.id.poi_bottom_bar)));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void fatherSonsBuildsWithoutItsStyleAndWithARowColourThatHasAlpha() throws Exception {
        start();
        // Works on a copy and installs it with setClassStyleDescriptions, so Castle opens with no
        // POIFatherSonsFragment style at all.
        List<ClassStyleDescription> styles = new ArrayList<>(AppStructure.getInstance().getClassStyleDescriptions());
        ClassStyleDescription style = AppStructure.getInstance().getClassStyleDescription("POIFatherSonsFragment");
        styles.remove(style);
        AppStructure.getInstance().setClassStyleDescriptions(styles);
        click("Castle");
        assertTrue(current() instanceof POIFatherSonsFragment);
        back();
        // The style comes back with a row colour whose alpha byte is 0x80, about half opaque.
        style.description.put("poi_bkg_list_cell", "#80FFFFFF");
        styles.add(style);
        click("Castle");
        View row = find(current().getView(), "Garden");
        // Climbs from the Garden text up to its row container, whose background holds the state
        // list.
        while (row.getId() != R.id.row_container)
            row = (View) row.getParent();
        assertEquals(2, ((StateListDrawable) row.getBackground()).getStateCount()); // appuyée, normale
    }

    // ---- web-template POI (Stone bridge, poi_template.html)

    @Test
    public void webTemplatePoiLoadsFilledTemplateWithBridge() throws Exception {
        start();
        click("Stone bridge");
        assertTrue(current() instanceof POIWebViewFragment);
        WebView web = poiWeb();
        // The filled template is loaded as data against the asset folder, so relative sources such
        // as bridge_XL.jpg resolve from the assets.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html, html.contains("<h2>Stone bridge</h2>") && html.contains("src=\"bridge_XL.jpg\""));
        // Template links are shown or hidden with display:inherit or display:none; for this POI
        // the map link shows and the video link is hidden.
        assertTrue(html, html.contains("<p style=\"display:inherit;\"><a href=\"map:/\">"));
        assertTrue(html, html.contains("<p style=\"display:none;\"><a href=\"video:/\">"));
        assertTrue(shadowOf(web).getJavascriptInterface("App") instanceof JavascriptInterface);
    }

    @Test
    public void templateAudioLinkPlaysPoiAudio() throws Exception {
        openBridge();
        AppRunner.link(poiWeb(), "audio:/");
        // Runs one second of main-looper time so the audio seek bar moves past zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((SeekBar) current().getView().findViewById(R.id.seek_bar_sound)).getProgress() > 0);
    }

    @Test
    public void templatePoiKeepsItsPageAcrossAPause() throws Exception {
        openBridge();
        WebView web = poiWeb();
        // Pausing and resuming the activity must leave the POI WebView alive rather than
        // destroyed.
        controller.pause().resume();
        assertFalse(shadowOf(web).wasDestroyCalled());
        back();

        // sans son gabarit, l'écran se quitte comme un autre
        AppContent.getInstance().getMedia(8).filename = "missing";
        click("Stone bridge");
        back();
        assertTrue(current() instanceof PagerTabFragment);
    }

    @Test
    public void templateBridgeRelatedCallListsRelatedPois() throws Exception {
        openBridge();
        ((JavascriptInterface) shadowOf(poiWeb()).getJavascriptInterface("App")).call("related:/");
        // current() idles the looper first, so the fragment that the related:/ call replaced is
        // already in place.
        Fragment screen = current();
        assertTrue(screen instanceof ListPOIFragment);
        // The related list holds Clock tower and Garden; Stone bridge, the POI being shown, is
        // left out.
        assertEquals(List.of("Clock tower", "Garden"), texts(screen.getView(), "Clock tower", "Garden", "Stone bridge"));
    }

    @Test
    public void templateTranscriptLinkShowsLongText() throws Exception {
        openBridge();
        AppRunner.link(poiWeb(), "transcript:/");
        // The transcript opens as a dialog found by its tag, not inside the fragment container.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("LongTextDialogFragment") instanceof LongTextDialogFragment);
    }

    @Test
    public void templateSlideshowAndImageLinksOpenMediaScreens() throws Exception {
        openBridge();
        AppRunner.link(poiWeb(), "slideshow:/");
        assertTrue(current() instanceof MediaPagerFragment);
        // Going back to the POI page lets the next link fire from the same WebView.
        back();
        AppRunner.link(poiWeb(), "image:/");
        assertTrue(current() instanceof MediaImageFragment);
    }

    @Test
    public void templatePoiAndVcLinksOpenPoiAndScreen() throws Exception {
        openBridge();
        // poi: takes the POI index from the path. vc: below takes a screen index and opens that
        // structure screen, the one listing Museum.
        AppRunner.link(poiWeb(), "poi:5");
        assertTrue(current() instanceof POIViewerFragment);
        assertEquals(5, vcd().getDescription("poi_poi_idx"));
        back();
        AppRunner.link(poiWeb(), "vc:4");
        assertEquals(4, vcd().idx);
        assertTrue(AppRunner.texts(current().getView()).contains("Museum"));
    }

    @Test
    public void templateVideoLinkPlaysHttpVideo() throws Exception {
        openBridge();
        // The video screen opens paused at 0:00 of 0:03, with the subtitles button gone for this
        // remote file.
        AppRunner.link(poiWeb(), "video:https://example.com/walk.mp4");
        assertTrue(current() instanceof VideoFragment);
        SMAVideoView video = current().getView().findViewById(R.id.videoView);
        assertEquals("0:00 / 0:03", ((TextView) video.findViewById(R.id.video_time)).getText().toString());
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.subtitles_button).getVisibility());
    }

    @Test
    public void templateHttpLinkOpensWebPageAndExternalLinkOpensBrowser() throws Exception {
        openBridge();
        // external: hands the address to a browser through ACTION_VIEW and leaves the POI page in
        // place.
        AppRunner.link(poiWeb(), "external:https://example.com/map");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/map", browser.getDataString());
        assertTrue(current() instanceof POIWebViewFragment);

        // A bare https link instead opens a WebViewFragment inside the app.
        AppRunner.link(poiWeb(), "https://example.com/");
        assertTrue(current() instanceof WebViewFragment);
        assertEquals("https://example.com/", shadowOf(pageWeb()).getLastLoadedUrl());
    }

    // ---- web page (About tab, about_en.html)

    @Test
    public void aboutTabLoadsAssetPageWithBridgeAndPoiLinkOpensPoiAfterHttpPage() throws Exception {
        // About is loaded by URL from the assets, unlike the template POI, and it also gets the
        // App bridge.
        WebView web = openAbout();
        assertEquals("file:///android_asset/about_en.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("App") instanceof JavascriptInterface);
        AppRunner.link(web, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(pageWeb()).getLastLoadedUrl());
        // Back returns to the About page, and its poi:1 link then opens POI 1 in the viewer.
        back();
        AppRunner.link(pageWeb(), "poi:1");
        assertTrue(current() instanceof POIViewerFragment);
        assertEquals(1, vcd().getDescription("poi_poi_idx"));
    }

    @Test
    public void webPageLoadsTemplateOfItsScreen() throws Exception {
        start();
        ViewControllerDescription page = StructureManager.getWebViewController(main, "file:///android_asset/", "Hello", false);
        // With extra_template_html set, the page loads that HTML as data against the given base
        // URL instead of loading the URL.
        page.setDescription("extra_template_html", "<p>Hello</p>");
        main.replaceFragment(page);
        // Called only to idle the looper, so the new fragment's view exists before the WebView is
        // read.
        current();
        assertEquals("<p>Hello</p>", shadowOf(pageWeb()).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///android_asset/", shadowOf(pageWeb()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aboutVcLinkOpensStructureScreen() throws Exception {
        AppRunner.link(openAbout(), "vc:4");
        assertTrue(current() instanceof ListPOIFragment);
        assertEquals(4, vcd().idx);
    }

    @Test
    public void httpPageShowsProgressUntilLoadedAndKeepsItsLinks() throws Exception {
        AppRunner.link(openAbout(), "https://example.com/");
        Fragment page = current();
        WebView web = pageWeb();
        View progress = page.getView().findViewById(R.id.webview_loader);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        // une page distante n'a ni le pont ni les fichiers de l'app
        assertNull(shadowOf(web).getJavascriptInterface("App"));
        assertFalse(web.getSettings().getAllowFileAccess() || web.getSettings().getAllowContentAccess());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Reporting 100 percent through the chrome client is what hides the loader.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A further http link loads in the same WebView instead of pushing a new fragment.
        AppRunner.link(web, "https://example.com/next");
        assertEquals(page, current());
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
    }

    // ---- video (sample.mp4 from the assets, opened by a page link)

    @Test
    public void videoPlaysAssetWithStyleProgressSubtitlesAndVolume() throws Exception {
        SMAVideoView video = openStyledVideo();
        // The style's video_autoplay makes playback start as soon as the screen opens.
        assertTrue(video.isPlaying());
        // After 1500 ms of looper time the label reads 0:01 of 0:03, and the seek bar has reached
        // at least 1000.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("0:01 / 0:03", ((TextView) video.findViewById(R.id.video_time)).getText().toString());
        assertTrue(((SeekBar) video.findViewById(R.id.seek_bar_sound)).getProgress() >= 1000);
        // The subtitle line The old town shows until the subtitles button is tapped.
        assertTrue(AppRunner.texts(video).contains("The old town"));
        // The six-digit #1F4E79 from the style is parsed with full alpha, so it reads back as
        // 0xFF1F4E79.
        assertEquals(0xFF1F4E79, ((ColorDrawable) video.findViewById(R.id.video_controls).getBackground()).getColor());
        assertEquals(View.VISIBLE, video.findViewById(R.id.subtitles_button).getVisibility());
        assertTrue(((ImageView) video.findViewById(R.id.subtitles_button)).getDrawable() != null);
        assertEquals(View.VISIBLE, video.findViewById(R.id.volume_button).getVisibility());
        video.findViewById(R.id.subtitles_button).performClick();
        assertFalse(AppRunner.texts(video).contains("The old town"));

        // Each tap on play/pause toggles playback.
        video.findViewById(R.id.play_pause_button).performClick();
        assertFalse(video.isPlaying());
        video.findViewById(R.id.play_pause_button).performClick();
        assertTrue(video.isPlaying());
    }

    @Test
    public void videoPausesWhenHiddenOrLeft() throws Exception {
        SMAVideoView video = openStyledVideo();
        // Marking the fragment as not visible to the user pauses playback. After a tap restarts
        // it, pausing the activity must pause it again.
        current().setUserVisibleHint(false);
        assertFalse(video.isPlaying());
        video.findViewById(R.id.play_pause_button).performClick();
        assertTrue(video.isPlaying());
        controller.pause();
        assertFalse(video.isPlaying());
    }

    // ---- link forms

    @Test
    public void eachLinkFormReachesItsOneCall() throws Exception {
        // A bare Activity is enough, because UrlManager is called directly with the recorder
        // rather than through a screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair holds a link and the one call it must record, and an empty second value means
        // no call at all. Here audio:/ and video:/ yield a null name, %20 decodes to a space, and
        // poi:three has no numeric index.
        String[][] cases = {
                {"audio:/", "audio null"}, {"audio:garden.wav", "audio garden.wav"}, {"audio:my%20walk.wav", "audio my walk.wav"},
                {"video:/", "video null"}, {"video:sample.mp4", "video sample.mp4"}, {"image:/", "image"}, {"map:/", "map"},
                {"slideshow:/", "slideshow"}, {"related:/", "related"}, {"transcript:/", "transcript"}, {"poi:3", "poi 3"},
                {"poi:three", ""}, {"vc:2", "vc 2"}, {"skip:/", "skip"}, {"external:https://example.com/", "external"},
                {"https://example.com/", "default"}, {"http://example.com/a", "default"}};
        for (String[] c : cases) {
            List<String> calls = new ArrayList<>();
            UrlManager.Companion.onUrlCall(activity, new URI(c[0]), null, true, recorder(calls));
            // The link is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1].isEmpty() ? List.of() : List.of(c[1]), calls);
        }
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---- helpers

    private void start() throws Exception {
        // Follows the real start-up path: launches the splash, answers the language dialog with
        // English, then builds MainActivity from the intent the splash started.
        Activity splash = AppRunner.launch();
        AppRunner.pickLanguage("en");
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        AppRunner.idle();
    }

    private void openBridge() throws Exception {
        start();
        click("Stone bridge");
    }

    private WebView openAbout() throws Exception {
        start();
        ((SMATabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        AppRunner.idle();
        return main.findViewById(R.id.web_view);
    }

    /** sample.mp4 through a page link, with a VideoFragment style. */
    private SMAVideoView openStyledVideo() throws Exception {
        // A VideoFragment style with a player background colour, autoplay and the volume control.
        ClassStyleDescription style = new ClassStyleDescription();
        style.action = "VideoFragment";
        style.description.put("video_color_background_player", "#1F4E79");
        style.description.put("video_autoplay", true);
        style.description.put("display_volume_manager", true);
        WebView web = openAbout();
        // Installed once About is open and before the link fires, so it is in place when
        // VideoFragment is built.
        List<ClassStyleDescription> styles = new ArrayList<>(AppStructure.getInstance().getClassStyleDescriptions());
        styles.add(style);
        AppStructure.getInstance().setClassStyleDescriptions(styles);
        AppRunner.link(web, "video:sample.mp4");
        assertTrue(current() instanceof VideoFragment);
        return current().getView().findViewById(R.id.videoView);
    }

    private Fragment current() {
        // Idles first so pending fragment transactions finish before the container is read.
        AppRunner.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ViewControllerDescription vcd() {
        // Each screen's ViewControllerDescription travels in its arguments under
        // extra_view_controller.
        return (ViewControllerDescription) current().requireArguments().getSerializable("extra_view_controller");
    }

    private WebView poiWeb() {
        return current().getView().findViewById(R.id.poi_web_view);
    }

    private WebView pageWeb() {
        return current().getView().findViewById(R.id.web_view);
    }

    private void back() {
        // Pops right away and then idles, so the previous screen is back before the next step.
        main.getSupportFragmentManager().popBackStackImmediate();
        AppRunner.idle();
    }

    /** Those of the given texts that the view shows, in screen order. */
    private static List<String> texts(View view, String... wanted) {
        List<String> shown = new ArrayList<>(AppRunner.texts(view));
        // retainAll keeps screen order and every occurrence of a wanted text, dropping all other
        // texts.
        shown.retainAll(List.of(wanted));
        return shown;
    }

    /** Taps the list row showing text. */
    private void click(String text) {
        View view = find(main.getWindow().getDecorView(), text);
        // Climbs to the direct child of the RecyclerView, the row view that takes the click.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        view.performClick();
        AppRunner.idle();
    }

    private static View find(View root, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so only shown text can
        // match.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares against any CharSequence, so styled text matches as well as a
        // plain String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // The first match in depth-first child order wins; null means no visible match.
        return null;
    }

    private static UrlInterface recorder(List<String> calls) {
        // Records each UrlInterface call as a short word, with its argument appended where there
        // is one, so the cases can be compared as strings.
        return new UrlInterface() {
            public void onStartAudio(String audioName) { calls.add("audio " + audioName); }
            public void onStartVideo(String videoName) { calls.add("video " + videoName); }
            public void onStartDefaultAction() { calls.add("default"); }
            public void onStartMediaImage() { calls.add("image"); }
            public void onSkipIntroduction() { calls.add("skip"); }
            public void onLaunchMap() { calls.add("map"); }
            public void onLaunchSlideshow() { calls.add("slideshow"); }
            public void onLaunchRelatedPois() { calls.add("related"); }
            public void onLaunchTranscript() { calls.add("transcript"); }
            public void onLaunchExternalWebPage() { calls.add("external"); }
            public void onLaunchPoi(int poiIdx) { calls.add("poi " + poiIdx); }
            public void onLaunchViewController(int vcIdx) { calls.add("vc " + vcIdx); }
        };
    }
}
