/*
 * Robolectric tests of tag filtering on tour 1. Each case installs a single filter 2 with the
 * groups theme and access, sets its active tags, and compares the POI indices that getTour(1, 2)
 * returns. All cases share the AppContent and AppStructure singletons, so the helper clears and
 * replaces the filter list before every read. The last test also covers keeping active tags per
 * filter and restoring them when a session reloads.
 */
package fr.solrivo.smartguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fr.solrivo.smartguide.application.MainApp;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.FilterDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Règles de AppContent.getTour(idx, filterIdx) sur le parcours 1 du contenu livré, [1, 2, 3, 4, 6] :
 * 1 history+free, 2 history+paid, 3 history, 4 nature+free, 6 free.
 */
@RunWith(RobolectricTestRunner.class)
public class TagFilterTest {

    /**
     * Taken when the test instance is built; the last test calls getInstance() again after loading
     * a new session.
     */
    private final AppContent content = AppContent.getInstance();

    /** Le parcours 1 vu par un filtre 2 (groupes theme puis access) avec les tags actifs donnés. */
    private List<Integer> filtered(String logic, Map<String, String> groupsLogic, boolean combinations, String... tags) {
        FilterDescription filter = new FilterDescription();
        filter.idx = 2;
        filter.logic = logic;
        filter.groupsLogic = groupsLogic;
        filter.includeCombinations = combinations;
        // Copying into a LinkedHashMap keeps theme first and access second, and makes the map
        // mutable; Map.of alone would reject the put below.
        filter.groups = new LinkedHashMap<>(Map.of("theme", List.of("history", "nature")));
        filter.groups.put("access", List.of("free", "paid"));
        AppStructure.getInstance().getFilters().clear();
        AppStructure.getInstance().getFilters().add(filter);
        // Replaces whatever tags an earlier call left under the key used for filter 2.
        content.setActiveTags("ACTIVE_TAGS_2", List.of(tags));
        return content.getTour(1, 2).pois_idx;
    }

    @Test
    public void eachLogicOverAllActiveTags() {
        // or keeps POIs carrying any active tag: nature brings 4 and paid brings 2, giving [2, 4]
        // in tour order.
        assertEquals(List.of(2, 4), filtered("or", null, false, "nature", "paid"));
        // Expected [1, 3, 6]: each of these carries only active tags, while 2 also has paid and 4
        // also has nature.
        assertEquals(List.of(1, 3, 6), filtered("and", null, false, "history", "free"));
        // exact_and expects only POI 1, the one whose tags are exactly history and free.
        assertEquals(List.of(1), filtered("exact_and", null, false, "history", "free"));
        // xor with history alone expects the whole tour back.
        assertEquals(List.of(1, 2, 3, 4, 6), filtered("xor", null, false, "history"));
        filtered("and", null, false);
        // With no active tag, the filtered call must return the very same tour object as
        // getTour(1), not an equal copy.
        assertSame(content.getTour(1), content.getTour(1, 2));
        AppStructure.getInstance().getFilters().clear();
        // Once the filter list is empty, no description is found for filter 1.
        assertNull(AppStructure.getInstance().getFilterDescription(1));
    }

    @Test
    public void groupsUseTheirOwnLogicOrOrAndAreJoinedByTheFilterLogic() {
        // Only theme gets its own logic here; joining the groups with and expects just POI 1.
        assertEquals(List.of(1), filtered("and", Map.of("theme", "or"), false, "history", "free"));
        // access uses exact_and and the groups are joined with or: the expected union is 1, 2, 3
        // and 6, leaving out 4.
        assertEquals(List.of(1, 2, 3, 6), filtered("or", Map.of("access", "exact_and"), false, "history", "free"));
        // access sans tag actif ne retire rien, et n'ajoute rien à une union
        assertEquals(List.of(1, 2, 3), filtered("or", Map.of("theme", "or"), false, "history"));
        // POI 3, tagged history alone, is the only one expected.
        assertEquals(List.of(3), filtered("exact_and", Map.of("theme", "and"), false, "history"));
    }

    @Test
    public void combinationsAddPoisTaggedWithOneActiveTagOfEachGroupInTourOrder() {
        // Gives POI 6 the single filter tag nature_paid, which pairs nature from theme with paid
        // from access.
        content.getPOI(6).filterTags = List.of("nature_paid");
        assertEquals(List.of(2, 4), filtered("or", null, false, "nature", "paid"));
        // POI 6 is added only when includeCombinations is set, and it comes after 2 and 4 in tour
        // order.
        assertEquals(List.of(2, 4, 6), filtered("or", null, true, "nature", "paid"));
    }

    @Test
    public void activeTagsAreKeptPerFilterAndLoadingAppliesTheDefaultSelection() {
        // Before any change, filter 1's active tags are history and nature, the same selection the
        // reload below must bring back.
        assertEquals(List.of("history", "nature"), content.getActiveTags("ACTIVE_TAGS_1"));
        content.addActiveTag("free", "ACTIVE_TAGS_2");
        // free is added twice but appears once, so the list reads free, paid.
        content.addActiveTags(List.of("free", "paid"), "ACTIVE_TAGS_2");
        assertEquals(List.of("free", "paid"), content.getActiveTags("ACTIVE_TAGS_2"));
        content.removeActiveTag("free", "ACTIVE_TAGS_2");
        assertEquals(List.of("paid"), content.getActiveTags("ACTIVE_TAGS_2"));
        content.clearActiveTags("ACTIVE_TAGS_2");
        assertEquals(List.of(), content.getActiveTags("ACTIVE_TAGS_2"));

        content.setActiveTags("ACTIVE_TAGS_1", List.of("paid"));
        // Filter 1 is set to paid first, so the restored history and nature prove that starting a
        // new session with the English files reapplies the default selection.
        MainApp.getNewSession(1, "", 1, RuntimeEnvironment.getApplication(), "app_structure_en.json", "app_content_en.json");
        assertEquals(List.of("history", "nature"), AppContent.getInstance().getActiveTags("ACTIVE_TAGS_1"));
    }
}
