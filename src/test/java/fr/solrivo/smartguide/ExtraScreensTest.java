/*
 * Robolectric tests that start the app in English through AppRunner.startMain, then reach one
 * screen each from the bundled content: a tour map, a panorama, the selfie page, an image carousel
 * and a video POI. Each tap goes through a helper that idles the main looper, and the screen under
 * test is read back as the fragment in fragment_container, often with its extra_view_controller
 * arguments. The assertions rest on the content's titles, indexes and image sizes, so they change
 * with that content.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout;
import fr.solrivo.smartguide.ui.fragment.MapFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.ui.fragment.POICarouselFragment;
import fr.solrivo.smartguide.ui.fragment.POIVideoFragment;
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment;
import fr.solrivo.smartguide.utils.Image;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtraScreensTest {

    /**
     * Casts to FragmentActivity, so the activity passed in must be one; returns null when the
     * container holds no fragment.
     */
    private static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idling after the click lets posted work such as a fragment transaction run before the test
     * reads the screen.
     */
    private static void click(View view) {
        view.performClick();
        AppRunner.idle();
    }

    /** The row of title in the list on screen, scrolled into view. */
    private static void clickRow(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView only has view holders for laid-out rows, so each position is scrolled
            // to and idled before findViewHolderForAdapterPosition can return it.
            list.scrollToPosition(i);
            AppRunner.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Matches on any visible text of the row, not only its title view.
            if (AppRunner.texts(row).contains(title)) {
                click(row);
                return;
            }
        }
        // Reached only when no row among all adapter items shows the title.
        throw new AssertionError(title + " not listed");
    }

    /** The Riverside tour (its toolbar button), then the row of title. */
    private static void openRiversidePoi(Activity main, String title) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the first toolbar menu item's action as a tap would, with no flags.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        AppRunner.idle();
        clickRow(main, title);
    }

    @Test
    public void mapButtonShowsTheTourPoisOnTheMapAndAMarkerOpensItsPoi() throws Exception {
        Activity main = AppRunner.startMain("en");
        clickRow(main, "Clock tower");
        click(shown(main).requireView().findViewById(R.id.poi_button_map));

        assertTrue(shown(main) instanceof MapFragment);
        ViewGroup container = shown(main).requireView().findViewById(R.id.map_container);
        ImageView image = container.findViewById(R.id.map_image);
        // Checks the decoded bitmap's own width, not the width of the view that shows it.
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // only the tour's POIs with a point on this map: Clock tower (current) and Stone bridge
        assertEquals(3, container.getChildCount());
        // Markers are read at children 1 and 2; the current POI's marker is selected, the other is
        // not.
        View tower = container.getChildAt(1);
        View bridge = container.getChildAt(2);
        assertEquals("Clock tower", tower.getContentDescription());
        assertTrue(tower.isSelected());
        assertEquals("Stone bridge", bridge.getContentDescription());
        assertFalse(bridge.isSelected());
        // A marker's centre, translationX plus half its width, must sit at 60% of the image view's
        // width within 1 px; for an image view 300 px wide that is 180 ± 1.
        assertEquals(0.6f * image.getWidth(), bridge.getTranslationX() + bridge.getWidth() / 2f, 1f);

        click(bridge);

        // The marker tap replaces the map with the POI screen, whose arguments name the tapped POI
        // and flag that it was opened from the map.
        ViewControllerDescription vcd = (ViewControllerDescription) shown(main).requireArguments().getSerializable("extra_view_controller");
        assertEquals(2, vcd.getDescription("poi_poi_idx"));
        assertEquals(true, vcd.getDescription("initFromMap"));
    }

    @Test
    public void panoramaMapOpensTheWideImageScrolledSideways() throws Exception {
        Activity main = AppRunner.startMain("en");
        openRiversidePoi(main, "River banks");
        click(shown(main).requireView().findViewById(R.id.poi_button_map));

        assertTrue(shown(main) instanceof PanoramaFragment);
        // The panorama fragment's root view is itself the horizontal scroll view.
        HorizontalScrollView scroll = (HorizontalScrollView) shown(main).requireView();
        ImageView image = scroll.findViewById(R.id.panorama_image);
        assertEquals(720, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The image view must be wider than the scroll view, otherwise there is nothing to scroll
        // sideways.
        assertTrue(image.getWidth() > scroll.getWidth());
        // HorizontalScrollView clamps scrollX to how far the content overflows, so reading back
        // 100 shows the image overflows by at least 100 px.
        scroll.scrollTo(100, 0);
        assertEquals(100, scroll.getScrollX());
    }

    @Test
    public void selfieLinkTakesAPictureFitsItToTheFrameAndSavesIt() throws Exception {
        Activity main = AppRunner.startMain("en");
        ((SMATabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        AppRunner.idle();
        WebView about = main.findViewById(R.id.web_view);
        // The vc:5 link goes to UrlManager as onLaunchViewController(5), which opens the selfie
        // page.
        AppRunner.link(about, "vc:5");
        WebView selfiePage = shown(main).requireView().findViewById(R.id.web_view);
        // The page name ends in _en because English was picked in startMain.
        assertEquals("file:///android_asset/selfie_en.html", shadowOf(selfiePage).getLastLoadedUrl());
        AppRunner.link(selfiePage, "selfie:/");

        assertTrue(shown(main) instanceof SelfieFragment);
        View page = shown(main).requireView();
        ImageView frame = page.findViewById(R.id.selfie_image);
        // cancelled: nothing shown
        click(page.findViewById(R.id.selfie_button));
        // Robolectric starts no camera: the capture intent is only recorded, and the test replies
        // to it with receiveResult.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture leaves the frame without a drawable.
        assertNull(frame.getDrawable());

        click(page.findViewById(R.id.selfie_button));
        Bitmap taken = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The reply carries a 400 × 300 bitmap in the "data" extra, where a camera app returns its
        // thumbnail when no output file is given.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));

        Bitmap shownPicture = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // The shown bitmap has exactly the frame's size, so the 400 × 300 picture was scaled and
        // cropped to fit.
        assertEquals(frame.getWidth(), shownPicture.getWidth());
        assertEquals(frame.getHeight(), shownPicture.getHeight());
        // The saved-picture toast may come later, so the loop waits up to 50 × 100 ms = 5 s,
        // idling the main looper each round so a posted toast can appear.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            AppRunner.idle();
        }
        assertEquals("Your picture is saved", ShadowToast.getTextOfLatestToast());
        File selfies = new File(Environment.getExternalStorageDirectory(), "Pictures/Selfies");
        // Exactly one file is expected, so this must run on empty storage.
        assertEquals(1, selfies.list().length);

        // a square picture for a square frame keeps its last pixel; a folder that can't be written
        // loses the picture, not the app
        assertEquals(13, Image.scaleCropToFit(Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888), 13, 13).getWidth());
        List<Throwable> crashes = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is restored once the wait is over.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The saved file and the folder are removed, then a plain file takes the folder's path, so
        // the next save cannot create or write into the folder.
        selfies.listFiles()[0].delete();
        selfies.delete();
        assertTrue(selfies.createNewFile());
        click(page.findViewById(R.id.selfie_button));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        // A fixed half-second wait gives the failing save time to run before the crash list is
        // read.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // An empty list means the failed save raised nothing uncaught.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void carouselRowShowsThePoiImagesAndATapOpensOneFullScreen() throws Exception {
        Activity main = AppRunner.startMain("en");
        openRiversidePoi(main, "River banks");

        assertTrue(shown(main) instanceof POICarouselFragment);
        View page = shown(main).requireView();
        List<String> texts = AppRunner.texts(page);
        assertTrue(texts.toString(), texts.contains("River banks"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.background_audio).getVisibility());
        FeatureCoverFlow coverflow = page.findViewById(R.id.poi_coverflow);
        // bridge (main image), garden and fountain; the list image is left out
        assertEquals(3, coverflow.getAdapter().getCount());

        // A tap is built by hand: ACTION_DOWN then ACTION_UP 50 ms later at the coverflow's
        // centre, where its selected item sits.
        long now = SystemClock.uptimeMillis();
        float x = coverflow.getWidth() / 2f, y = coverflow.getHeight() / 2f;
        coverflow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        coverflow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle();

        assertTrue(shown(main) instanceof MediaImageFragment);
        ViewControllerDescription vcd = (ViewControllerDescription) shown(main).requireArguments().getSerializable("extra_view_controller");
        // the tapped image: the coverflow selects it, its id is the media idx
        assertEquals((int) coverflow.getSelectedItemId(), vcd.getDescription("media_idx"));
    }

    @Test
    public void videoRowPlaysThePoiMainVideoWithItsText() throws Exception {
        Activity main = AppRunner.startMain("en");
        openRiversidePoi(main, "River film");

        assertTrue(shown(main) instanceof POIVideoFragment);
        View page = shown(main).requireView();
        List<String> texts = AppRunner.texts(page);
        assertTrue(texts.toString(), texts.contains("River film") && texts.toString().contains("A short film along the water."));
        View video = page.findViewById(R.id.video_view);
        SeekBar seekBar = video.findViewById(R.id.seek_bar_sound);
        // The seek bar's maximum is the clip length in ms: 3000, from the 3 s media info that
        // AppRunner.fakeMedia gives every file.
        assertEquals(3000, seekBar.getMax());

        click(video.findViewById(R.id.play_pause_button));
        // Running the main looper for 2 s of clock time lets the player advance the seek bar.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(seekBar.getProgress() > 0);

        // leaving by a button keeps the position read from the video's seek bar
        Fragment poi = shown(main);
        int position = seekBar.getProgress();
        click(page.findViewById(R.id.poi_button_map));
        assertTrue(shown(main) instanceof PanoramaFragment);
        // saveProgress is private in POIBaseFragment, so it is read through reflection on the POI
        // fragment kept from before the map opened.
        Field saved = POIBaseFragment.class.getDeclaredField("saveProgress");
        saved.setAccessible(true);
        assertEquals(position, saved.getInt(poi));

        // back on the POI, the video resumes there
        main.onBackPressed();
        // Idling lets the back navigation restore the POI screen before its new video view is
        // read.
        AppRunner.idle();
        View resumed = shown(main).requireView().findViewById(R.id.video_view);
        assertEquals(position, ((SeekBar) resumed.findViewById(R.id.seek_bar_sound)).getProgress());
        // The time label reads the resumed position over the 3 s clip length.
        assertEquals("0:01 / 0:03", ((TextView) resumed.findViewById(R.id.video_time)).getText().toString());
    }
}
