// Stand-in for the outside map renderers (GPS, vector tiles): every map engine shows this plain map image with its POI markers.
package fr.solrivo.smartguide.ui.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.content.MapPoint;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.content.Tour;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

/**
 * Carte du parcours (global_tour_idx) : l'image de sa carte et un repère par POI du parcours placé
 * par ses map_points, celui du POI courant (poi_poi_idx) en orange et sélectionné ; un appui sur un
 * repère ouvre son POI sans bouton carte (initFromMap).
 */
public class MapFragment extends BaseFragment {

    /**
     * Set in onCreateView before initContentViews runs, because initContentViews looks up the
     * image and marker container inside it.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_map, container, false);
        initContentViews();
        return view;
    }

    @Override
    protected void initContentViews() {
        ViewControllerDescription vcd = (ViewControllerDescription) requireArguments().getSerializable("extra_view_controller");
        // Both indexes are unboxed straight from the description, so this screen needs
        // global_tour_idx and poi_poi_idx set; a missing key throws here.
        int tourIdx = (int) vcd.getDescription(getString(R.string.global_tour_idx));
        int poiIdx = (int) vcd.getDescription(getString(R.string.poi_poi_idx));
        Tour tour = AppContent.getInstance().getTour(tourIdx);
        // The map drawn is the one linked to the tour, and only points on this same map get
        // markers below.
        Map map = AppContent.getInstance().getMap(tour.map_idx);
        ImageView image = view.findViewById(R.id.map_image);
        image.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(AppContent.getInstance().getMedia(map.media_role.media_idx).filename, 3, assetManager)));

        FrameLayout container = view.findViewById(R.id.map_container);
        // Marker side of 24 dp, in pixels; half of it is used to centre each marker on its point.
        int size = Utils.dpToPx(requireContext(), 24);
        for (int idx : tour.pois_idx) {
            POI poi = AppContent.getInstance().getPOI(idx);
            // A POI may carry points on several maps, and each point on this map gets its own
            // marker, so two points here give two markers.
            for (MapPoint point : poi.map_points) {
                if (point.map_idx != map.idx)
                    continue;
                View marker = new View(getContext());
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                // The current POI gets the highlight colour and every other POI the default one,
                // each with a 2 dp white ring.
                dot.setColor(poi.idx == poiIdx ? 0xFFE07A1F : 0xFF1F4E79);
                dot.setStroke(Utils.dpToPx(requireContext(), 2), 0xFFFFFFFF);
                marker.setBackground(dot);
                marker.setSelected(poi.idx == poiIdx);
                marker.setContentDescription(poi.title);
                marker.setOnClickListener(v -> {
                    // Opens the tapped POI in the same tour with no next/previous list, so the
                    // bottom bar of that screen gets none from the map.
                    ViewControllerDescription poiVcd = StructureManager.getPOIViewController(getActivity(), poi.title, poi.player_type, tourIdx, poi.idx);
                    poiVcd.setDescription("initFromMap", true);
                    ((MainActivity) requireActivity()).replaceFragment(poiVcd);
                });
                // Added at the container's top-left at the marker size; only its translation moves
                // it afterwards.
                container.addView(marker, new FrameLayout.LayoutParams(size, size));
                // le repère suit la taille affichée de l'image
                image.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                    // Point coordinates are fractions of the displayed image. On a 1000×600 px
                    // image with a 72 px marker, x = 0.25 gives 250 − 36 = 214 px, which puts the
                    // marker's centre on the point. The position is computed again on each layout
                    // change, because the image size is only known once it is laid out.
                    marker.setTranslationX(point.x * v.getWidth() - size / 2f);
                    marker.setTranslationY(point.y * v.getHeight() - size / 2f);
                });
            }
        }
    }

    /**
     * The map screen reads no style from its description, so this does nothing.
     */
    @Override
    protected void initDesign(String viewControllerTitle) {
    }
}
