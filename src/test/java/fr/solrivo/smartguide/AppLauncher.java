package fr.solrivo.smartguide;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric: the manifest's launcher, the language dialog (language given by
 * -Dlang, en by default), the splash timer, then each activity started in turn. Each screen's
 * visible texts are printed and the screen is saved as target/screens/NN-Name.png.
 * Not a test by name (surefire skips it): run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * Numbers the saved screens in visit order, so the files sort as 01, 02 and so on.
     */
    private int screen = 0;

    @Test
    public void start() throws Exception {
        Activity activity = AppRunner.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be absent or already closed. Then the language step is skipped.
        if (dialog != null && dialog.isShowing()) {
            save("LanguageDialog", dialog.getWindow().getDecorView());
            AppRunner.pickLanguage(System.getProperty("lang", "en"));
        }
        while (activity != null) {
            // Runs posted work, such as the splash timer, for up to 5 s of looper time before the
            // screen is captured.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
            // The loop ends when the current screen started no further activity.
            activity = AppRunner.next(activity);
        }
    }

    private void save(String name, View view) throws Exception {
        System.out.println("[screen] " + name + ": " + AppRunner.texts(view));
        // A view that is not laid out has width 0, and createBitmap rejects a 0 size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // %02d pads the number, so screen 3 named MainActivity gives 03-MainActivity.png.
        File out = new File("target/screens", String.format("%02d-%s.png", ++screen, name));
        // Creates target/screens on first use. It does nothing once the folder exists.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[screen] saved " + out.getAbsolutePath());
    }
}
