// Stand-in for a 360 renderer: the panorama is shown as a flat image scrolled sideways.
package fr.solrivo.smartguide.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Map;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment;
import fr.solrivo.smartguide.utils.Utils;

/**
 * Panorama du parcours (global_tour_idx), dont la carte a le rôle MediaRolePanorama360 : l'image à
 * toute la hauteur de l'écran, défilée de côté.
 */
public class PanoramaFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_panorama, container, false);
        initContentViews();
        return view;
    }

    @Override
    protected void initContentViews() {
        ViewControllerDescription vcd = (ViewControllerDescription) requireArguments().getSerializable("extra_view_controller");
        // global_tour_idx must be present as an Integer, and the tour and its map must exist.
        Map map = AppContent.getInstance().getMap(AppContent.getInstance().getTour((int) vcd.getDescription(getString(R.string.global_tour_idx))).map_idx);
        ImageView image = view.findViewById(R.id.panorama_image);
        // The media of the tour's map is used as the panorama image.
        image.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(AppContent.getInstance().getMedia(map.media_role.media_idx).filename, 3, assetManager)));
    }

    @Override
    protected void initDesign(String viewControllerTitle) {
    }
}
