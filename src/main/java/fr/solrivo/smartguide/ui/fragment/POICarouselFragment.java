package fr.solrivo.smartguide.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * POI de type carrousel (5) : ses images (hors image de liste) dans le FeatureCoverFlow, avec le
 * titre, le texte, l'audio et les boutons de POIBaseFragment ; un appui sur une image l'ouvre en
 * plein écran.
 */
public class POICarouselFragment extends POIBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_poi_carousel, container, false);
        ViewControllerDescription vcd = (ViewControllerDescription) requireArguments().getSerializable("extra_view_controller");
        initDesign(vcd != null ? vcd.action : getClass().getSimpleName());
        initContentViews();
        initCoverflow();
        initShare(view);
        return view;
    }

    // Le FeatureCoverFlow lève une exception au dessin sans adaptateur : il le reçoit ici, avant.
    private void initCoverflow() {
        List<Media> images = new ArrayList<>();
        for (Media.MediaRole mediaRole : restrictedTourPOI.medias_roles) {
            if (mediaRole.media.media_category == Media.MediaCategory.MediaCategoryImage && mediaRole.role != Media.MediaRoleType.MediaRoleList)
                images.add(mediaRole.media);
        }
        coverflowGallery = view.findViewById(R.id.poi_coverflow);
        coverflowGallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return images.get(position).idx;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(images.get(position).filename, 2, assetManager)));
                return image;
            }
        });
        coverflowGallery.setOnItemClickListener((parent, v, position, id) -> {
            audioOnImageTouch();
            ((MainActivity) requireActivity()).replaceFragment(StructureManager.getMediaImageViewController(
                    getActivity(), restrictedTourPOI.title, images.get(position).idx));
        });
    }
}
