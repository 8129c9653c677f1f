/*
 * Robolectric tests of the POI screen, chiefly for the Clock tower entry. They cover the title and
 * short text with its links, the audio player with its seek bar and timecoded slideshow, the
 * voice-call and headset modes, the media gallery, each action button, sharing with and without
 * storage permission, and the previous/next bottom bar. A test starts the main activity and opens
 * a list row by its text, then acts through helpers that read the fragment currently in
 * R.id.fragment_container, so each call sees the screen left by the last navigation. Some tests
 * change shared AppContent data or AppStructure styles before opening the row, so the screen is
 * built from the changed data.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.list.SMAListView;
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment;
import fr.solrivo.smartguide.ui.fragment.MediaImageFragment;
import fr.solrivo.smartguide.ui.fragment.MediaPagerFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;
import fr.solrivo.smartguide.ui.fragment.VideoFragment;
import fr.solrivo.smartguide.ui.fragment.WebViewFragment;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class POIScreenTest {

    /**
     * Expected colors of the main image's top-left pixel: TOWER for the POI's main photo and
     * BRIDGE for the slideshow image that the audio timecode switches to.
     */
    private static final int TOWER = 0xff90caf9, BRIDGE = 0xff80deea;

    /**
     * Set by open, or by a test before openRow; every helper below reads the screen through it, so
     * it must be assigned before any of them is called.
     */
    private FragmentActivity main;

    // Ouvre le POI de ce titre dans la liste du premier onglet (Clock tower : type 0 avec audio, galerie et boutons)
    private View open(String title) throws Exception {
        // Each call starts a new activity and replaces main, so the helpers then work on that
        // fresh screen.
        main = (FragmentActivity) AppRunner.startMain("en");
        return openRow(title);
    }

    /**
     * Clicks each row among the list's current children whose texts contain the title, then idles
     * and returns the view of the screen now shown. If no row matches, nothing is clicked and the
     * list screen's own view comes back. Only rows that exist as children are searched.
     */
    private View openRow(String title) {
        SMAListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains(title))
                list.getChildAt(i).performClick();
        }
        AppRunner.idle();
        return view();
    }

    /**
     * The fragment now in the container; it changes with each navigation, so callers must not keep
     * it across a click or back.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view() {
        return current().getView();
    }

    /**
     * Clicks a view of the current screen by id, idles, and returns the view of whichever screen
     * is current afterwards, which may be a new one.
     */
    private View click(int id) {
        view().findViewById(id).performClick();
        AppRunner.idle();
        return view();
    }

    /**
     * Goes back through the OnBackPressedDispatcher, so registered back callbacks run, then idles.
     */
    private void back() {
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.idle();
    }

    /**
     * Advances the main looper clock by the given time and runs the posts that fall due; the audio
     * tests use it as elapsed playback time.
     */
    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Messages logged under the AnalyticsUtils tag so far, in order.
     */
    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("AnalyticsUtils").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * One entry of the ViewControllerDescription passed to the current fragment under
     * extra_view_controller, returned as the stored object, so numbers come back boxed and are
     * compared with assertEquals(Object, Object).
     */
    private Object vcd(String key) {
        return ((ViewControllerDescription) current().requireArguments().getSerializable("extra_view_controller")).getDescription(key);
    }

    /**
     * Color of the top-left pixel of the image view's bitmap; it throws ClassCastException if the
     * drawable is not a BitmapDrawable.
     */
    private static int pixel(View v, int id) {
        return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    /**
     * Puts a value into the POIShortTextFragment class style held by AppStructure and returns the
     * previous value. The change lasts for the rest of the test, so it must be made before the
     * screen that reads it is built.
     */
    private static Object style(String key, Object value) {
        return AppStructure.getInstance().getClassStyleDescription("POIShortTextFragment").description.put(key, value);
    }

    @Test
    public void imageTitleShortTextAndItsLinks() throws Exception {
        View v = open("Clock tower");
        assertTrue(current() instanceof POIViewerFragment);
        assertEquals("Clock tower", text(R.id.poi_title));
        assertTrue(text(R.id.poi_short_text).startsWith("The clock tower watches over the old town. Read about the castle."));
        assertEquals(0xff1f4e79, ((TextView) v.findViewById(R.id.poi_title)).getCurrentTextColor());
        // Opening the POI logs a poi_open line with its title.
        assertTrue(analytics().contains("poi_open title=Clock tower"));

        // Tapping the main image opens it full screen as media 1 and logs media_open for that
        // index.
        click(R.id.poi_image);
        assertTrue(current() instanceof MediaImageFragment);
        assertEquals(1, vcd("media_idx"));
        assertEquals(true, vcd("media_full_screen"));
        assertTrue(analytics().contains("media_open idx=1 type=image"));

        back();
        TextView shortText = view().findViewById(R.id.poi_short_text);
        Spanned spanned = (Spanned) shortText.getText();
        // Back on the POI, calling the first link span of the short text as a tap would must open
        // a father and sons screen for POI 3; the class is matched by its simple name.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(shortText);
        AppRunner.idle();
        assertEquals("POIFatherSonsFragment", current().getClass().getSimpleName());
        assertEquals(3, vcd("poi_poi_idx"));
    }

    @Test
    public void audioPlaysSeeksPausesChangesSlideshowImageAndKeepsPositionOnReturn() throws Exception {
        View v = open("Clock tower");
        ToggleButton play = v.findViewById(R.id.btn_sound);
        SeekBar seekBar = v.findViewById(R.id.seek_bar_sound);
        // Before playback the remaining time shows the whole track, 0:03.
        assertEquals("0:03", text(R.id.time_remaining));

        // Starting playback checks the toggle and logs the audio as media 2.
        play.performClick();
        assertTrue(play.isChecked());
        assertTrue(analytics().contains("media_open idx=2 type=audio"));
        idle(1000);
        // timecode 1 s : l'image ne change qu'après la seconde du timecode
        assertEquals(1000, seekBar.getProgress());
        // Remaining time is length minus progress: 3 s minus 1 s gives 0:02.
        assertEquals("0:02", text(R.id.time_remaining));
        assertNotEquals(BRIDGE, pixel(v, R.id.poi_image));
        idle(1000);
        // At 2 s, past the 1 s timecode, the slideshow image has replaced the main photo.
        assertEquals(BRIDGE, pixel(v, R.id.poi_image));

        // retour avant le premier timecode : la photo principale revient
        idle(500);
        seekBar.setProgress(500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(500);
        // 500 ms after seeking to 500 ms the progress is near 1000, within a 20 ms tolerance; that
        // is not past the 1 s timecode, so the main photo is back.
        assertEquals(1000, seekBar.getProgress(), 20);
        assertEquals(TOWER, pixel(v, R.id.poi_image));

        // Pausing freezes the progress: two more seconds of looper time leave it unchanged.
        play.performClick();
        assertFalse(play.isChecked());
        int paused = seekBar.getProgress();
        idle(2000);
        assertEquals(paused, seekBar.getProgress());

        // quitter l'écran met en pause, le retour garde la position
        play.performClick();
        // The player is read before leaving, because after the click current() is the gallery
        // fragment and no longer a POIBaseFragment.
        SMAAudioPlayer player = audioPlayer();
        click(R.id.poi_button_additional_media);
        // Opening the gallery must pause the player that was playing.
        assertFalse(player.isPlaying());
        back();
        // The POI view is read again after back, and its seek bar and remaining time must still
        // show the paused position.
        v = view();
        seekBar = v.findViewById(R.id.seek_bar_sound);
        assertEquals(paused, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_remaining));
        ((ToggleButton) v.findViewById(R.id.btn_sound)).performClick();
        idle(1000);
        // Resuming plays on from the kept position, so one second later the progress is about
        // paused + 1000.
        assertEquals(paused + 1000, seekBar.getProgress(), 20);
    }

    /**
     * Reads the private audioPlayer field declared in POIBaseFragment from the current fragment by
     * reflection. It throws if the current fragment is not a POIBaseFragment or if the field does
     * not exist.
     */
    private SMAAudioPlayer audioPlayer() throws Exception {
        Field field = POIBaseFragment.class.getDeclaredField("audioPlayer");
        field.setAccessible(true);
        return (SMAAudioPlayer) field.get(current());
    }

    /** Audio seulement en média additionnel, diaporama sans type d'échelle, puis pas de style. */
    @Test
    public void poiWithPartsMissingStillPlaysShowsItsGalleryAndShares() throws Exception {
        main = (FragmentActivity) AppRunner.startMain("en");
        POI tower = AppContent.getInstance().getPOI(1);
        // Before the row is opened, the third media role of POI 1 becomes an additional one and
        // the slideshow style is switched on, so the screen is built with audio only as additional
        // media.
        tower.medias_roles.get(2).role = Media.MediaRoleType.MediaRoleAdditional;
        style("poi_display_slideshow", true);
        View v = openRow("Clock tower");
        // The slideshow pager is visible, and the sound button still plays media 2.
        assertEquals(View.VISIBLE, v.findViewById(R.id.poi_pager).getVisibility());
        click(R.id.btn_sound);
        assertTrue(analytics().contains("media_open idx=2 type=audio"));
        back();

        // Removing the whole POIShortTextFragment style makes the second opening run without a
        // style; storage permissions are granted beforehand so share sends at once instead of
        // asking first.
        AppStructure.getInstance().getClassStyleDescriptions().remove(AppStructure.getInstance().getClassStyleDescription("POIShortTextFragment"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openRow("Clock tower");
        click(R.id.poi_button_share);
        assertEquals("Clock tower", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceCallToggleSwitchesStreamAndProximityLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The proximity wake lock level is declared supported before opening, so voice-call mode
        // can take that lock, which the test then finds held.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        View v = open("Clock tower");
        // Default mode: the volume keys drive the music stream and the volume view is hidden.
        assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
        assertEquals(View.GONE, v.findViewById(R.id.volume_button).getVisibility());

        // The first tap moves both the activity's volume stream and the player to
        // STREAM_VOICE_CALL and holds the wake lock; the second tap restores the music stream and
        // releases the lock.
        click(R.id.voice_call_button);
        assertEquals(AudioManager.STREAM_VOICE_CALL, main.getVolumeControlStream());
        assertEquals(AudioManager.STREAM_VOICE_CALL, (int) audioPlayer().streamType);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        click(R.id.voice_call_button);
        assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutHeadsetTheDialogReplacesPlaybackAndStyleShowsVolumeView() throws Exception {
        main = (FragmentActivity) AppRunner.startMain("en");
        AppStructure.getInstance().setDisableSpeakersSound(true);
        // Speakers are disabled and the volume manager style is set before opening, so the screen
        // shows the volume button in place of the voice-call one.
        style("display_volume_manager", true);
        openRow("Clock tower");
        View v = view();
        assertEquals(View.VISIBLE, v.findViewById(R.id.volume_button).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.voice_call_button).getVisibility());

        ToggleButton play = v.findViewById(R.id.btn_sound);
        // With speakers disabled, play must leave the toggle unchecked and the player stopped, and
        // show a dialog whose message asks for a headset.
        play.performClick();
        AppRunner.idle();
        assertFalse(play.isChecked());
        assertFalse(audioPlayer().isPlaying());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(main.getString(R.string.CONNECT_HEADSET), message.getText().toString());
    }

    @Test
    public void galleryShowsAdditionalImagesWithCounterArrowsAndTapToggle() throws Exception {
        open("Clock tower");
        // The gallery opens on the first of two additional images. The counter reads 1/2, the
        // previous arrow is dimmed to half alpha, and media 3 and 4 are each logged once, in that
        // order.
        View v = click(R.id.poi_button_additional_media);
        assertTrue(current() instanceof MediaPagerFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("1/2", toolbar.getTitle().toString());
        ImageView previous = v.findViewById(R.id.previousImage), next = v.findViewById(R.id.nextImage);
        assertEquals(0.5f, previous.getAlpha(), 0);
        assertEquals(1f, next.getAlpha(), 0);
        assertEquals(List.of("media_open idx=3 type=image", "media_open idx=4 type=image"),
                analytics().stream().filter(s -> s.startsWith("media_open idx=3") || s.startsWith("media_open idx=4")).collect(Collectors.toList()));

        // Next moves to 2/2 and swaps which arrow is dimmed.
        next.performClick();
        AppRunner.idle();
        assertEquals("2/2", toolbar.getTitle().toString());
        assertEquals(1f, previous.getAlpha(), 0);
        assertEquals(0.5f, next.getAlpha(), 0);

        // Pages are taken from the child fragment manager with index 1 as the second page; tapping
        // its image hides both arrows, and a second tap shows them again.
        List<Fragment> pages = current().getChildFragmentManager().getFragments();
        View page = pages.get(1).getView();
        page.findViewById(R.id.media_image).performClick();
        assertEquals(View.GONE, previous.getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        page.findViewById(R.id.media_image).performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void eachButtonOpensWhatThePoiHas() throws Exception {
        View v = open("Clock tower");
        // Clock tower has every button. Each one is tapped in turn, and back is used before the
        // next where the button opened a screen.
        assertEquals(View.VISIBLE, v.findViewById(R.id.poi_button_map).getVisibility());

        // The long text opens as a dialog fragment tagged LongTextDialogFragment, and it is
        // dismissed before the next button is tapped.
        click(R.id.poi_button_long_text);
        LongTextDialogFragment longText = (LongTextDialogFragment) main.getSupportFragmentManager().findFragmentByTag("LongTextDialogFragment");
        TextView longTextView = longText.requireView().findViewById(R.id.long_text);
        assertTrue(longTextView.getText().toString().startsWith("The tower was raised in 1620"));
        assertEquals(0xff222222, longTextView.getCurrentTextColor());
        longText.dismiss();
        AppRunner.idle();

        // The video button opens a VideoFragment for sample.mp4 and logs it as media 12.
        click(R.id.poi_button_video);
        assertTrue(current() instanceof VideoFragment);
        assertEquals("sample.mp4", vcd("webview_url"));
        assertTrue(analytics().contains("media_open idx=12 type=video"));
        back();

        // Each URL button opens the view controller named by its link, vc:2 for About and vc:4 for
        // Riverside, and logs url_open with it.
        click(R.id.poi_button_url);
        assertTrue(current() instanceof WebViewFragment);
        assertEquals("About", vcd("title"));
        assertTrue(analytics().contains("url_open url=vc:2"));
        back();

        click(R.id.poi_button_related_poi);
        // The related POI button opens POI 2.
        assertEquals(2, vcd("poi_poi_idx"));
        back();

        // Each favorite tap flips the button's selected state; the view returned by click is read
        // again after every tap.
        v = click(R.id.poi_button_favorite);
        assertTrue(v.findViewById(R.id.poi_button_favorite).isSelected());
        v = click(R.id.poi_button_favorite);
        assertFalse(v.findViewById(R.id.poi_button_favorite).isSelected());

        click(R.id.poi_button_secondary_url);
        assertTrue(analytics().contains("url_open url=vc:4"));
        assertEquals("Riverside", vcd("title"));

        // Garden : sans point de carte, texte long, galerie, vidéo, liens ni partage
        v = openRow("Garden");
        // The resource entry name is the assertion message, so a failure names the button that was
        // still shown.
        for (int id : new int[]{R.id.poi_button_map, R.id.poi_button_long_text, R.id.poi_button_additional_media, R.id.poi_button_video,
                R.id.poi_button_url, R.id.poi_button_secondary_url, R.id.poi_button_share})
            assertEquals(main.getResources().getResourceEntryName(id), View.GONE, v.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.poi_button_related_poi).getVisibility());
    }

    @Test
    public void shareSendsTitleAndMainImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("Clock tower");
        click(R.id.poi_button_share);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("Clock tower", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void shareAsksStoragePermissionFirstThenSendsTheTextsTheStyleAllows() throws Exception {
        main = (FragmentActivity) AppRunner.startMain("en");
        // The style allows text sharing but not media sharing, and no permission has been granted.
        style("poi_allow_share_text", true);
        style("poi_allow_share_media", false);
        openRow("Clock tower");
        click(R.id.poi_button_share);
        // Share first asks for permission. The request shows as a started REQUEST_PERMISSIONS
        // activity for write then read, coming from a child fragment tagged
        // PermissionManager.request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        Fragment request = current().getChildFragmentManager().findFragmentByTag("PermissionManager.request");
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(asked, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Answering that fragment with both permissions granted lets the share go on; with media
        // not allowed it sends text/plain made of the title, a newline, and the short text in its
        // HTML form.
        request.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", intent.getType());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Clock tower\n<p>The clock tower watches"));
    }

    @Test
    public void bottomBarShowsAndOpensPreviousAndNextOfTheList() throws Exception {
        main = (FragmentActivity) AppRunner.startMain("en");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The first toolbar action opens the list in which Garden sits between Museum and River
        // banks, so both neighbors appear in the bottom bar.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        AppRunner.idle();
        View v = openRow("Garden");
        assertEquals("Museum", text(R.id.previous_poi_title));
        assertNotNull(((ImageView) v.findViewById(R.id.previous_poi_image)).getDrawable());
        assertEquals("River banks", text(R.id.next_poi_title));

        // Previous opens Museum, POI 5, which has no previous of its own, so that container turns
        // INVISIBLE and keeps its space while Garden shows as next.
        v = click(R.id.bottom_bar_previous_container);
        assertEquals(5, vcd("poi_poi_idx"));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.bottom_bar_previous_container).getVisibility());
        assertEquals("Garden", text(R.id.next_poi_title));
        // Next from Museum goes back to Garden, POI 4, and the Museum opening must have been
        // logged.
        click(R.id.bottom_bar_next_container);
        assertEquals(4, vcd("poi_poi_idx"));
        assertTrue(analytics().contains("poi_open title=Museum"));
    }
}
