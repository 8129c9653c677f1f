/*
 * Robolectric tests of moving around the main screen: tabs, the pager and the toolbar kept in
 * step, opening a POI from a list row or a web link and coming back, the toolbar's action button,
 * and the mapping from player type to screen class. Each test starts the main activity in English
 * through AppRunner and acts on views found by id. It calls AppRunner.idle after each action, then
 * reads the fragment in R.id.fragment_container, the toolbar title and menu, and the
 * AnalyticsUtils lines captured by ShadowLog. The helpers shown and selectTab hold the fragment
 * lookup and the tab tap that the tests share.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager;
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout;
import fr.solrivo.smartguide.ui.fragment.ListPOIFragment;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;
import fr.solrivo.smartguide.ui.fragment.POIWebViewFragment;
import fr.solrivo.smartguide.ui.fragment.PagerTabFragment;
import fr.solrivo.smartguide.utils.ActionFinder;
import fr.solrivo.smartguide.utils.StructureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Returns whatever fragment the support fragment manager holds in the container; the cast
     * requires the activity to be a FragmentActivity, and any other Activity throws
     * ClassCastException.
     */
    private static Fragment shown(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Selects the tab as a user tap would, then idles so the pager, toolbar and analytics have
     * caught up before the caller asserts; getTabAt returns null for a position past the last tab,
     * which would throw here.
     */
    private static void selectTab(Activity main, int position) {
        ((SMATabLayout) main.findViewById(R.id.tab)).getTabAt(position).select();
        AppRunner.idle();
    }

    @Test
    public void choosingATabShowsItsPageTitleAndActionButton() throws Exception {
        Activity main = AppRunner.startMain("en");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Tab 0 shows Old town with one toolbar action and tab 1 shows About with none, so the
        // menu count dropping from 1 to 0 shows the toolbar was rebuilt for the new page.
        assertEquals("Old town", toolbar.getTitle().toString());
        assertEquals(1, toolbar.getMenu().size());

        selectTab(main, 1);

        assertEquals(1, ((SMAViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("About", toolbar.getTitle().toString());
        assertEquals(0, toolbar.getMenu().size());
        // The tab change must be reported: at least one AnalyticsUtils message has to name the
        // About page.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsUtils").stream().anyMatch(l -> l.msg.contains("About")));
    }

    @Test
    public void pageInViewIsKeptAcrossPauseAndResume() throws Exception {
        // Main is built by hand from the intent the splash started after the language pick, so the
        // test holds an ActivityController and can drive each lifecycle step.
        Activity splash = AppRunner.launch();
        AppRunner.pickLanguage("en");
        Intent intent = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppRunner.idle();
        selectTab(controller.get(), 2);

        // Runs the full pause, stop, restart, start and resume sequence; afterwards the pager must
        // still be on tab 2 and the toolbar must still show its title.
        controller.pause().stop().restart().start().resume();
        AppRunner.idle();

        assertEquals(2, ((SMAViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Favorites", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
        // one tap, one report, however often the screen came back
        ShadowLog.clear();
        selectTab(controller.get(), 1);
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsUtils").stream().filter(l -> l.msg.contains("position=1")).count());
    }

    @Test
    public void rowOpensItsPoiAndBackReturnsToTheTabs() throws Exception {
        Activity main = AppRunner.startMain("en");
        ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        AppRunner.idle();

        // Tapping the first list row must replace the pager with a POIViewerFragment whose
        // arguments carry the activity's session index under extra_app_session_idx and whose view
        // shows Clock tower.
        Fragment poi = shown(main);
        assertTrue(poi instanceof POIViewerFragment);
        assertEquals(((MainActivity) main).getSessionIdx(), poi.requireArguments().getInt("extra_app_session_idx"));
        assertTrue(AppRunner.texts(poi.requireView()).contains("Clock tower"));

        // Back must pop the POI and bring back the PagerTabFragment, with the row text visible in
        // the window again.
        main.onBackPressed();
        AppRunner.idle();

        assertTrue(shown(main) instanceof PagerTabFragment);
        assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains("Clock tower"));
    }

    @Test
    public void backFromAPoiOpenedInAboutKeepsTabsPagesAndToolbarInStep() throws Exception {
        Activity main = AppRunner.startMain("en");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        selectTab(main, 1);
        // Opens POI 1 from a poi: link in the About tab's web view, then goes back. Tab, page and
        // toolbar are then checked together on each tab: About after back, Old town with its one
        // action on tab 0, and Favorites with none on tab 2.
        AppRunner.link(main.findViewById(R.id.web_view), "poi:1");
        main.onBackPressed();
        AppRunner.idle();

        assertEquals(1, ((SMATabLayout) main.findViewById(R.id.tab)).getSelectedTabPosition());
        assertEquals("About", toolbar.getTitle().toString());
        selectTab(main, 0);
        assertEquals(0, ((SMAViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Old town", toolbar.getTitle().toString());
        assertEquals(1, toolbar.getMenu().size());
        selectTab(main, 2);
        assertEquals("Favorites", toolbar.getTitle().toString());
        assertEquals(0, toolbar.getMenu().size());
    }

    @Test
    public void toolbarShowsTheOpenedScreenAndTheOneShownAgainAfterBack() throws Exception {
        Activity main = AppRunner.startMain("en");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((androidx.recyclerview.widget.RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        AppRunner.idle();
        // A POI screen shows its own title and drops the tab page's action button.
        assertEquals("Clock tower", toolbar.getTitle().toString());
        assertEquals(0, toolbar.getMenu().size());

        // Opens the additional media gallery from the POI and moves its pager to the second image,
        // so the toolbar title becomes the counter 2/2.
        shown(main).requireView().findViewById(R.id.poi_button_additional_media).performClick();
        AppRunner.idle();
        ((SMAViewPager) shown(main).requireView().findViewById(R.id.pager)).setCurrentItem(1);
        AppRunner.idle();
        assertEquals("2/2", toolbar.getTitle().toString());

        // Each back must restore the title of the screen shown again: first the POI, then the tab
        // with its action button.
        main.onBackPressed();
        AppRunner.idle();
        assertEquals("Clock tower", toolbar.getTitle().toString());
        main.onBackPressed();
        AppRunner.idle();
        assertEquals("Old town", toolbar.getTitle().toString());
        assertEquals(1, toolbar.getMenu().size());
    }

    @Test
    public void rightActionButtonOpensItsViewController() throws Exception {
        Activity main = AppRunner.startMain("en");
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        // Fires the first toolbar menu item as a tap would; the screen it opens must be a
        // ListPOIFragment listing Museum and Garden.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        AppRunner.idle();

        assertTrue(shown(main) instanceof ListPOIFragment);
        List<String> texts = AppRunner.texts(shown(main).requireView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Museum", "Garden")));
    }

    @Test
    public void playerTypesMapToTheirScreens() {
        // The array index is the player type passed below: types 0 to 2 go to the viewer, 3 to the
        // web view, 4 to the father and sons screen, and 5 and 6 to classes given here only by
        // name.
        String[] screens = {POIViewerFragment.class.getName(), POIViewerFragment.class.getName(), POIViewerFragment.class.getName(),
                POIWebViewFragment.class.getName(), POIFatherSonsFragment.class.getName(),
                "fr.solrivo.smartguide.ui.fragment.POICarouselFragment", "fr.solrivo.smartguide.ui.fragment.POIVideoFragment"};
        for (int type = 0; type < screens.length; type++) {
            // For each type, builds the view controller from null and fixed other arguments and
            // resolves its action name through ActionFinder to a class name.
            String action = StructureManager.getPOIViewController(null, "t", type, 1, 1).action;
            assertEquals(screens[type], ActionFinder.getInstance().getAction(action));
        }
    }
}
