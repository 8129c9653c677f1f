/*
 * Robolectric tests of how the app starts: the splash tap, timer and double back, the language
 * dialog and the session it opens, the in-situ battery screen, the first-launch introduction, and
 * the two-steps package that is downloaded over HTTP and unpacked before main opens. Tests change
 * the AppDescription and AppStructure singletons before launching, then follow each started
 * activity with AppRunner.next. Background work is waited for with await, which runs the main
 * looper until a condition holds or ten seconds pass. serve starts a local HttpServer held in a
 * field, which the @After method stops.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fr.solrivo.smartguide.application.AppSession;
import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.activity.TwoStepsPackageActivity;
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity;
import fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity;
import fr.solrivo.smartguide.utils.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start routes named by the splash, the language choice, and the sessions they open. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {

    /**
     * Set only by serve; it stays null in tests that serve nothing, which stopServer checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void splashTapOrTimerOpensMainOnce() throws Exception {
        // With one locale no language dialog shows, so the splash leads straight to main.
        singleLocale();
        Activity splash = AppRunner.launch();
        ImageView image = splash.findViewById(R.id.splash_image);
        // Nothing has been started even after the image has loaded.
        await(() -> image.getDrawable() != null);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // A tap opens main and finishes the splash; six more seconds of looper time must not start
        // main a second time from the timer.
        image.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        Activity timed = AppRunner.launch();
        // Without a tap, five seconds of looper time open main, and a later tap starts nothing
        // more.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(timed).getNextStartedActivity().getComponent().getClassName());
        timed.findViewById(R.id.splash_image).performClick();
        assertNull(shadowOf(timed).getNextStartedActivity());
    }

    @Test
    public void splashSecondBackWithinTwoSecondsLeavesAndNothingOpensAfter() throws Exception {
        singleLocale();
        Activity splash = AppRunner.launch();
        // The first back only shows the double-tap toast. After 2.1 s that window has passed, so
        // the next back counts as a new first one and the back after it leaves. Six seconds later
        // the timer must still not start main.
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void languagePickOpensANewSessionInThatLanguage() throws Exception {
        Activity splash = AppRunner.launch();
        // Each listed locale appears by its name in the latest dialog.
        List<String> names = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(names.toString(), names.containsAll(List.of("English", "Français")));
        AppRunner.pickLanguage("fr");
        MainActivity main = (MainActivity) AppRunner.next(splash);

        // Picking fr saves the locale, builds main in French and opens session 2.
        assertEquals("fr", SharedPref.read("app_locale_shared_pref", ""));
        List<String> texts = AppRunner.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Vieille ville", "À propos", "Favoris")));
        AppSession session = MainApp.getSession(main.getSessionIdx());
        assertEquals(2, main.getSessionIdx());
        // Every media role of every POI must point to the media carrying its own index, which
        // shows the content was linked after loading.
        for (POI poi : AppContent.getInstance().getPois())
            for (Media.MediaRole role : poi.medias_roles)
                assertEquals(role.media_idx, role.media.idx);
        // The session's navbar color string is applied as the toolbar background color.
        assertEquals("#1F4E79", session.BACKGROUND_NAVBAR);
        assertEquals(0xFF1F4E79, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void languageWithoutFilesShowsErrorAndKeepsDialog() throws Exception {
        // Adds a locale that has no content files; picking it shows a load error toast, keeps the
        // dialog up and starts nothing.
        AppDescription.getInstance().getLocales().add("de");
        Activity splash = AppRunner.launch();
        AppRunner.pickLanguage("de");

        assertEquals(splash.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void inSituShowsBatteryThenMain() throws Exception {
        // in_situ is set and a sticky battery broadcast is sent before launch, so the battery
        // screen shows level 42 out of 100 and the charging status.
        AppDescription.getInstance().in_situ = true;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Activity battery = AppRunner.next(AppRunner.launch());

        assertTrue(battery instanceof BatteryActivity);
        List<String> texts = AppRunner.texts(battery.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of(battery.getString(R.string.BATTERY_LEVEL, 42), battery.getString(R.string.BATTERY_CHARGING))));
        // Continue leads on to main.
        battery.findViewById(R.id.battery_continue).performClick();
        Activity main = AppRunner.next(battery);
        assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains("Old town"));
    }

    @Test
    public void introductionOnFirstLaunchOnly() throws Exception {
        singleLocale();
        // With the introduction enabled, the first launch goes through it; skip stores
        // first_launch as false, so the second launch goes from the splash straight to main.
        AppStructure.getInstance().setIntroductionActivity(true);
        Activity intro = tapSplash(AppRunner.launch());

        assertTrue(intro instanceof IntroductionActivity);
        assertTrue(AppRunner.texts(intro.getWindow().getDecorView()).containsAll(List.of("Smart Guide", intro.getString(R.string.INTRODUCTION_TEXT))));
        intro.findViewById(R.id.introduction_skip).performClick();
        assertTrue(AppRunner.next(intro) instanceof MainActivity);
        assertFalse(SharedPref.read("first_launch", true));

        assertTrue(tapSplash(AppRunner.launch()) instanceof MainActivity);
    }

    @Test
    public void twoStepsDownloadsUnpacksAndOpensThePackage() throws Exception {
        Activity download = twoStepsFrom(serve());
        assertEquals(View.VISIBLE, download.findViewById(R.id.download_progress).getVisibility());
        // The download runs off the main thread, so the test waits until the activity starts its
        // next screen.
        await(() -> shadowOf(download).peekNextStartedActivity() != null);

        // The package is unpacked under two_steps_package in the external files directory, and
        // main shows the changed English titles served in it.
        assertTrue(new File(download.getExternalFilesDir(null), "two_steps_package/app_content_en.json").isFile());
        Activity main = AppRunner.next(download);
        List<String> texts = AppRunner.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Downloaded town", "Downloaded tower")));
    }

    @Test
    public void twoStepsFailureTellsTheUserAndRetryDownloadsAgain() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the first
        // download fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Activity download = twoStepsFrom("http://127.0.0.1:" + closedPort + "/package.zip");
        View retry = download.findViewById(R.id.download_retry);
        // On failure the retry button and error message show and the progress bar is hidden.
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(download.getString(R.string.ERROR_DOWNLOAD_FAILED), ((TextView) download.findViewById(R.id.download_message)).getText().toString());
        assertEquals(View.GONE, download.findViewById(R.id.download_progress).getVisibility());

        String zip = serve();
        // The second try points at an HTML page instead of a zip, which must also be reported as a
        // failed download and start nothing.
        AppDescription.getInstance().two_steps_url = zip.replace("package.zip", "page.html");
        retry.performClick();
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(download.getString(R.string.ERROR_DOWNLOAD_FAILED), ((TextView) download.findViewById(R.id.download_message)).getText().toString());
        assertNull(shadowOf(download).peekNextStartedActivity());

        AppDescription.getInstance().two_steps_url = zip;
        // The third try fetches the real package: the retry button hides as soon as it is tapped,
        // and main opens once the download ends.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        await(() -> shadowOf(download).peekNextStartedActivity() != null);
        assertTrue(AppRunner.next(download) instanceof MainActivity);
    }

    private static void singleLocale() {
        // List.of is immutable, so it is copied into an ArrayList that later code can still add
        // to.
        AppDescription.getInstance().setLocales(new ArrayList<>(List.of("en")));
    }

    /**
     * Taps the splash image and returns the activity that it started.
     */
    private static Activity tapSplash(Activity splash) throws ClassNotFoundException {
        splash.findViewById(R.id.splash_image).performClick();
        return AppRunner.next(splash);
    }

    /**
     * Sets the start action and the package URL, then launches and taps through the splash,
     * failing at once if any other activity opened.
     */
    private static Activity twoStepsFrom(String url) throws ClassNotFoundException {
        singleLocale();
        AppStructure.getInstance().setAction("TwoStepsPackageActivity");
        AppDescription.getInstance().two_steps_url = url;
        Activity download = tapSplash(AppRunner.launch());
        assertTrue(download instanceof TwoStepsPackageActivity);
        return download;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs the pending main looper tasks, checks the condition, then sleeps 20 ms so
        // background threads can post their results; after 10 s it fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** Serves, on 127.0.0.1, the shipped assets as a package, its English tab and POI titles changed, and an HTML page. */
    private String serve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Every asset whose name contains a dot is zipped at the top level under that name,
            // and names without one are skipped. Only English JSON files get Old town and Clock
            // tower renamed, so seeing the new titles proves the downloaded copy is used.
            for (String name : context.getAssets().list("")) {
                if (!name.contains("."))
                    continue;
                byte[] file = context.getAssets().open(name).readAllBytes();
                if (name.endsWith("_en.json"))
                    file = new String(file, StandardCharsets.UTF_8).replace("Old town", "Downloaded town").replace("Clock tower", "Downloaded tower").getBytes(StandardCharsets.UTF_8);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(file);
            }
        }
        byte[] body = bytes.toByteArray();
        // Port 0 lets the system choose a free port, and the returned URL reads the actual port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Both handlers answer 200 with the exact body length, so the HTML page is also a
        // successful HTTP response and only its content is wrong for a package.
        server.createContext("/package.zip", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
        server.createContext("/page.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/package.zip";
    }
}
