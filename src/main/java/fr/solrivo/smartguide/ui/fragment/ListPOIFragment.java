/*
 * Builds the rows of a POI list and opens the POI that is tapped. getDataView walks the indexes
 * from getPoisIdx and turns each POI it finds into one SMADataView. getPoisIdx prefers an explicit
 * list_pois_idx description; otherwise it takes the POIs of the tour in global_tour_idx under the
 * fragment's filterIdx. onItemClick loads the POI again by the row id and passes the same index
 * list on, so the POI screen can step through it.
 */
package fr.solrivo.smartguide.ui.fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.components.list.SMADataView;
import fr.solrivo.smartguide.utils.StructureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste de POI : ceux de list_pois_idx (POI liés) ou, à défaut, ceux du parcours global_tour_idx
 * filtré par le filtre de la liste (le parcours -1 est celui des favoris). Un clic ouvre le POI
 * selon son type, avec la liste pour la barre précédent/suivant.
 */
public class ListPOIFragment extends ListFragment {

    @Override
    public List<SMADataView> getDataView() {
        List<SMADataView> rows = new ArrayList<>();
        // list_cell_type defaults to 1 when absent and is turned into a row layout by
        // getCellLayout.
        int layout = getCellLayout(intDescription(R.string.list_cell_type, 1));
        int tourIdx = intDescription(R.string.global_tour_idx, 0);
        for (int poiIdx : getPoisIdx()) {
            POI poi = AppContent.getInstance().getPOI(poiIdx);
            // Indexes with no POI in AppContent are skipped, so position counts only the rows
            // added: for indexes [4, 9, 7] with 9 missing, POI 7 gets position 1.
            if (poi == null)
                continue;
            SMADataView row = new SMADataView(layout);
            row.setId(poi.idx);
            row.setTitle(poi.title);
            row.setSubtitle(poi.subtitle);
            if (poi.listPhoto() != null)
                row.setImage(poi.listPhoto().filename);
            // The tour index is stored on each row because onItemClick reads it back from the row.
            row.put("tourIdx", tourIdx);
            row.put("idx", poi.idx);
            row.put("TAGS", poi.filterTags.toArray(new String[0]));
            row.put("position", rows.size());
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void onItemClick(SMADataView row) {
        POI poi = AppContent.getInstance().getPOI(row.getId());
        ((MainActivity) requireActivity()).replaceFragment(StructureManager.getPOIViewController(requireActivity(),
                poi.title, poi.player_type, (int) row.get("tourIdx"), poi.idx, getPoisIdx()));
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getPoisIdx() {
        List<Integer> poisIdx = (List<Integer>) viewController.getDescription("list_pois_idx");
        if (poisIdx != null)
            return poisIdx;
        Tour tour = AppContent.getInstance().getTour(intDescription(R.string.global_tour_idx, 0), filterIdx);
        // With no matching tour the list is empty, not null, so getDataView returns no rows.
        return tour != null ? tour.pois_idx : new ArrayList<>();
    }

    private int intDescription(int key, int defaultValue) {
        Object value = viewController.getDescription(resourceString(key));
        // The stored value is unboxed straight to int, so only an absent key falls back to the
        // default.
        return value != null ? (int) value : defaultValue;
    }
}
