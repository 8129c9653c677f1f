package fr.solrivo.smartguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import fr.solrivo.smartguide.data.config.AppDescription;
import fr.solrivo.smartguide.ui.components.list.SMAListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user would: the manifest's launcher, the language dialog, then each activity
 * that the current one starts. Media files play as 3 s clips (Robolectric has no decoder).
 */
public final class AppRunner {

    private AppRunner() {
    }

    public static void fakeMedia() {
        // Every data source reports a 3000 ms length and no preparation delay, so players get a 3
        // s clip.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The manifest's launcher activity, created, started and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        fakeMedia();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest, so a new launcher activity needs no change here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() creates, starts, resumes and shows the activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Runs work posted during setup before the caller looks at the screen.
        idle();
        return activity;
    }

    /** Picks a language in the open language dialog. */
    public static void pickLanguage(String language) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        SMAListView list = dialog.findViewById(R.id.list);
        // indexOf gives -1 for a language not in the list. findViewByPosition then returns null
        // and the click throws.
        int position = AppDescription.getInstance().getLanguageList().indexOf(language);
        list.getLayoutManager().findViewByPosition(position).performClick();
        idle();
    }

    /** The activity that `from` started, built and resumed; null if none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** From the launcher through the language dialog to the main screen. */
    public static Activity startMain(String language) throws ClassNotFoundException {
        Activity splash = launch();
        pickLanguage(language);
        return next(splash);
    }

    /** A link tapped in the page: the request the web view hands its client. */
    public static void link(WebView web, String url) {
        // Calls the web view's client directly, as a tap would. The web view itself loads nothing
        // here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            // Marked as a user gesture and not a redirect, like a real tap in the main frame.
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
