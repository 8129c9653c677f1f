/*
 * Adds an image carousel to the POI screen. initContentViews first lets the parent build the
 * common POI views, then initCoverflow collects the POI's image media other than the list image,
 * in media-role order. These go to the coverflow through an adapter whose item id is the media
 * idx. A tap calls audioOnImageTouch and opens the tapped image through
 * getMediaImageViewController, under the POI title.
 */
package fr.solrivo.smartguide.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.ui.activity.MainActivity;
import fr.solrivo.smartguide.utils.StructureManager;
import fr.solrivo.smartguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * POI de type carrousel (5) : ses images (hors image de liste) dans le FeatureCoverFlow, avec le
 * titre, le texte, l'audio et les boutons de l'écran POI ; un appui sur une image l'ouvre en
 * plein écran.
 */
public class POICarouselFragment extends POIViewerFragment {

    @Override
    protected int getLayout() {
        // Inflated by POIViewerFragment.onCreateView; it must contain poi_coverflow for
        // initCoverflow to find.
        return R.layout.fragment_poi_carousel;
    }

    @Override
    protected void initContentViews() {
        // The common POI views are set up first, then the coverflow is added on top of them.
        super.initContentViews();
        initCoverflow();
    }

    // Le FeatureCoverFlow lève une exception au dessin sans adaptateur : il le reçoit ici, avant.
    private void initCoverflow() {
        List<Media> images = new ArrayList<>();
        for (Media.MediaRole mediaRole : restrictedTourPOI.medias_roles) {
            // Media roles [list image, image A, audio, image B] give the carousel [A, B].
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
                // The id equals the media idx, so the id in the click callback matches
                // images.get(position).idx.
                return images.get(position).idx;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view can be cast to ImageView because this adapter only ever creates
                // ImageViews.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(images.get(position).filename, 2, assetManager)));
                return image;
            }
        });
        // The position indexes the same images list as the adapter, so the image opened is the one
        // tapped.
        coverflowGallery.setOnItemClickListener((parent, v, position, id) -> {
            audioOnImageTouch();
            ((MainActivity) requireActivity()).replaceFragment(StructureManager.getMediaImageViewController(
                    getActivity(), restrictedTourPOI.title, images.get(position).idx));
        });
    }
}
