/*
 * Robolectric tests of the POI lists on the main screen: every cell type with its styles,
 * rebinding when active tags change, row taps, the filter bar, favourites kept across a restart
 * and the related-POI button. The 2000 dp screen height lays out every row as a child, so the
 * titles and row helpers read children directly rather than scrolling. current unwraps a tab pager
 * to its visible page, and each action is followed by an idle of the main looper so fragment
 * changes have run before the assertions.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.ListPOIFragment;
import fr.solrivo.smartguide.ui.fragment.POIFatherSonsFragment;
import fr.solrivo.smartguide.ui.fragment.POIViewerFragment;
import fr.solrivo.smartguide.ui.fragment.POIWebViewFragment;
import fr.solrivo.smartguide.ui.fragment.PagerTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // toutes les lignes visibles
public class ListsTest {

    /**
     * Titles of tour 1 in list order; row i holds POI idx i + 1, as the row-click test checks.
     */
    private static final List<String> TOUR_1 = List.of("Clock tower", "Stone bridge", "Castle", "Garden", "Market");

    /** Cartes du bouton d'action, puis chaque list_cell_type (101 : grille, avec list_int_grid_column). */
    @Test
    public void everyCellTypeBindsItsRowsWithTheControllerStyles() throws Exception {
        // First the toolbar's first action opens a list of four card rows, then one list screen
        // per cell type is built by hand and its rows checked.
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        Menu actions = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        actions.performIdentifierAction(actions.getItem(0).getItemId(), 0);
        AppRunner.idle();
        assertEquals(List.of("Museum", "Garden", "River banks", "River film"), titles(current(main).requireView()));
        assertNotNull(row(main, "Museum").findViewById(R.id.card));
        for (int type : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 101}) {
            // A fresh description each round, so no option set for one type carries over to the
            // next.
            ViewControllerDescription vcd = new ViewControllerDescription(0, "ListPOIFragment");
            vcd.setDescription("global_tour_idx", 1);
            vcd.setDescription("list_cell_type", type);
            vcd.setDescription("list_color_cell_title", "#123456");
            vcd.setDescription("list_color_header_text", "#654321");
            vcd.setDescription("list_separator_color", "#00FF00");
            vcd.setDescription("list_separator_height", 3);
            if (type == 101)
                vcd.setDescription("list_int_grid_column", 2);
            // replaceFragment swaps in a new list screen built from the description, which is read
            // after an idle.
            main.replaceFragment(vcd);
            AppRunner.idle();
            RecyclerView list = current(main).getView().findViewById(R.id.list);
            if (type == 101)
                assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
            // Five children means every tour POI is laid out, which relies on the tall screen from
            // the class config.
            assertEquals("type " + type, 5, list.getChildCount());
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(R.id.row_title);
                // Grid cells (type 101) have no title view, so only the others are checked for
                // text and colour.
                if (type == 101)
                    assertNull(title);
                else {
                    assertEquals("type " + type, TOUR_1.get(i), title.getText().toString());
                    // Type 0 takes its title colour from list_color_header_text; every other type
                    // uses list_color_cell_title.
                    assertEquals("type " + type, Color.parseColor(type == 0 ? "#654321" : "#123456"), title.getCurrentTextColor());
                }
                View image = row.findViewById(R.id.row_image);
                // Types 0, 5 and 8 lay out rows without an image view; all others must have one
                // and show it.
                assertEquals("type " + type, type == 0 || type == 5 || type == 8, image == null);
                if (image != null)
                    assertEquals("type " + type, View.VISIBLE, image.getVisibility());
                View separator = row.findViewById(R.id.row_separator);
                // Not every type has a separator; where there is one it carries the configured
                // colour, #00FF00 being Color.GREEN, and the height of 3 set above.
                if (separator != null) {
                    assertEquals(Color.GREEN, ((ColorDrawable) separator.getBackground()).getColor());
                    assertEquals(3, separator.getLayoutParams().height);
                }
            }
        }
    }

    @Test
    public void cardRowsReboundOnATourChangeKeepNoDrawListener() throws Exception {
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        ViewControllerDescription vcd = new ViewControllerDescription(0, "ListPOIFragment");
        vcd.setDescription("global_tour_idx", 1);
        vcd.setDescription("list_cell_type", 2);
        // Filter controller 1 links this list to the ACTIVE_TAGS_1 tags set below.
        vcd.setDescription("list_filter_controller_idx", 1);
        main.replaceFragment(vcd);
        AppRunner.idle();
        // Counted after the first layout, so any listener added by the rebind would raise the
        // count.
        int drawListeners = drawListeners(main);
        AppContent.getInstance().setActiveTags("ACTIVE_TAGS_1", List.of("history"));
        AppRunner.idle();
        // With history as the only tag, the first three tour POIs remain.
        assertEquals(TOUR_1.subList(0, 3), titles(current(main).getView()));
        assertEquals(drawListeners, drawListeners(main));
    }

    private static int drawListeners(Activity main) throws Exception {
        // mOnDrawListeners is a private ViewTreeObserver field, read through reflection; it is
        // null until a first listener is added, which counts as 0.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnDrawListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(main.getWindow().getDecorView().getViewTreeObserver());
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void rowClickOpensThePoiScreenOfItsPlayerTypeWithTheListAsNextPrevious() throws Exception {
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        // One screen class per row, in TOUR_1 order.
        Class<?>[] screens = {POIViewerFragment.class, POIWebViewFragment.class, POIFatherSonsFragment.class};
        for (int i = 0; i < 3; i++) {
            row(main, TOUR_1.get(i)).performClick();
            AppRunner.idle();
            Fragment poi = current(main);
            assertEquals(screens[i], poi.getClass());
            ViewControllerDescription vcd = (ViewControllerDescription) poi.requireArguments().getSerializable("extra_view_controller");
            assertEquals(i + 1, vcd.getDescription("poi_poi_idx"));
            // The next/previous list is the same for each of the three rows: idx 1 to 4.
            assertEquals(List.of(1, 2, 3, 4), vcd.getDescription("poi_next_previous_list"));
            // Going back before the next round brings the list back so row can find the following
            // title.
            main.getOnBackPressedDispatcher().onBackPressed();
            AppRunner.idle();
        }
    }

    /** Filtre 1 par défaut : history, nature en "or". */
    @Test
    public void filterBarShowsTheCountWhileTagsAreActiveAndTheListReloadsOnTourChange() throws Exception {
        // The default tags give 4 results: the 3 history POIs plus Garden for nature, under the or
        // rule.
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        View screen = current(main).getView();
        TextView result = screen.findViewById(R.id.filter_result_text);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_bar).getVisibility());
        assertEquals("4 matching results", result.getText().toString());
        assertEquals(TOUR_1.subList(0, 4), titles(screen));

        AppContent.getInstance().clearActiveTags("ACTIVE_TAGS_1");
        AppRunner.idle();
        // With no active tag the bar is hidden and all five POIs are listed.
        assertEquals(View.GONE, screen.findViewById(R.id.filter_bar).getVisibility());
        assertEquals(TOUR_1, titles(screen));

        AppContent.getInstance().setActiveTags("ACTIVE_TAGS_1", List.of("nature"));
        AppRunner.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_bar).getVisibility());
        // The text switches to the singular form for a single result.
        assertEquals("1 matching result", result.getText().toString());
        assertEquals(List.of("Garden"), titles(screen));
    }

    @Test
    public void favouriteButtonTogglesThePoiInTheFavouritesTabAlsoAfterARestart() throws Exception {
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        assertEquals(List.of(), favourites(main));
        tab(main, 0);
        row(main, "Clock tower").performClick();
        AppRunner.idle();
        View button = current(main).requireView().findViewById(R.id.poi_button_favorite);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(button.isSelected());
        button.performClick();
        assertTrue(button.isSelected());
        // Tour -1 holds the favourites; adding Clock tower puts idx 1 in it.
        assertEquals(List.of(1), AppContent.getInstance().getTour(-1).pois_idx);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.idle();
        assertEquals(List.of("Clock tower"), favourites(main));

        main.finish(); // redémarrage : le contenu est relu, les favoris restent dans les préférences
        main = (MainActivity) AppRunner.startMain("en");
        // The second startMain builds new activities, and the favourite must still be listed.
        assertEquals(List.of("Clock tower"), favourites(main));
        row(main, "Clock tower").performClick();
        AppRunner.idle();
        button = current(main).requireView().findViewById(R.id.poi_button_favorite);
        assertTrue(button.isSelected());
        button.performClick();
        assertFalse(button.isSelected());
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.idle();
        // After the removal the favourites tab shows no row.
        assertEquals(List.of(), titles(current(main).requireView()));
    }

    @Test
    public void relatedButtonOpensTheOneRelatedPoiOrTheListOfThem() throws Exception {
        MainActivity main = (MainActivity) AppRunner.startMain("en");
        row(main, "Clock tower").performClick();
        AppRunner.idle();
        current(main).requireView().findViewById(R.id.poi_button_related_poi).performClick();
        AppRunner.idle();
        assertEquals(POIWebViewFragment.class, current(main).getClass());
        assertEquals(2, ((ViewControllerDescription) current(main).requireArguments().getSerializable("extra_view_controller")).getDescription("poi_poi_idx"));

        main.getOnBackPressedDispatcher().onBackPressed();
        // Two backs: one closes the related POI, the next the Clock tower screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.idle();
        row(main, "Garden").performClick();
        AppRunner.idle();
        current(main).requireView().findViewById(R.id.poi_button_related_poi).performClick();
        AppRunner.idle();
        assertEquals(ListPOIFragment.class, current(main).getClass());
        assertEquals(List.of("Clock tower", "Castle"), titles(current(main).requireView()));
    }

    private static void tab(Activity main, int position) {
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(position).select();
        AppRunner.idle();
    }

    private static List<String> favourites(Activity main) {
        tab(main, 2);
        return titles(current(main).requireView());
    }

    /**
     * Reads only laid-out children and expects a row_title in each, so grid rows would fail here.
     */
    private static List<String> titles(View screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private static Fragment current(Activity main) {
        Fragment f = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // In a tab pager the page whose menu is visible is taken as the one on screen; any other
        // fragment is returned as is.
        if (f instanceof PagerTabFragment) {
            for (Fragment child : f.getChildFragmentManager().getFragments())
                if (child.isMenuVisible())
                    return child;
        }
        return f;
    }

    private static View row(Activity main, String title) {
        // Searches laid-out children only; rows without a title view are skipped.
        RecyclerView list = current(main).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.row_title);
            if (t != null && t.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        // The error lists the list's visible texts to show what was on screen instead.
        throw new AssertionError(title + " not in " + AppRunner.texts(list));
    }
}
