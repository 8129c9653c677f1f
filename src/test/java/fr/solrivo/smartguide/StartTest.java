/*
 * Starts the app in English through AppRunner. It then checks that the main window shows the three
 * tab titles and the first tab's three rows.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.solrivo.smartguide.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashThroughLanguageDialogOpensTabsAndFirstTabRows() throws Exception {
        Activity main = AppRunner.startMain("en");

        assertTrue(main instanceof MainActivity);
        List<String> texts = AppRunner.texts(main.getWindow().getDecorView());
        // Passing texts.toString() as the message prints every collected text when an expected one
        // is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Old town", "About", "Favorites")));
        assertTrue(texts.toString(), texts.containsAll(List.of("Clock tower", "Stone bridge", "Castle")));
    }
}
