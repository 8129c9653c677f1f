package fr.solrivo.smartguide.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;

/**
 * Écran d'un POI des types texte court, plein écran et texte long (POIShortTextFragment,
 * POIFullScreenFragment, POILongTextFragment) : image, titre, texte, audio, boutons et barre du
 * bas de POIBaseFragment. Le style est cherché sous le nom du gabarit, puis sous celui de la classe.
 */
public class POIViewerFragment extends POIBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayout(), container, false);
        ViewControllerDescription vcd = (ViewControllerDescription) requireArguments().getSerializable("extra_view_controller");
        // Design runs before content. The style key is the description's action, or the class name
        // when the extra is absent.
        initDesign(vcd != null ? vcd.action : getClass().getSimpleName());
        initContentViews();
        // Sharing is set up last, once the content views exist.
        initShare(view);
        return view;
    }

    /**
     * Subclasses override this to swap in their own layout while keeping the same setup order.
     */
    protected int getLayout() {
        return R.layout.fragment_poi_viewer;
    }
}
