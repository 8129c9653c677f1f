package fr.solrivo.smartguide.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.structure.ViewControllerDescription;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment;

/**
 * POI de type vidéo (6) : sa vidéo principale dans le SMAVideoView video_view, avec le titre, le
 * texte et les boutons de POIBaseFragment. POIBaseFragment reconnaît cette classe à son nom simple
 * et lit alors la position dans la barre seek_bar_sound de video_view : ne pas la renommer.
 */
public class POIVideoFragment extends POIBaseFragment {

    private SMAVideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_poi_video, container, false);
        ViewControllerDescription vcd = (ViewControllerDescription) requireArguments().getSerializable("extra_view_controller");
        initDesign(vcd != null ? vcd.action : getClass().getSimpleName());
        initContentViews();
        videoView = view.findViewById(R.id.video_view);
        videoView.playDrawable(assetManager.getDrawable("btn_play.png"))
                .pauseDrawable(assetManager.getDrawable("btn_pause.png"))
                .create(assetManager.getAssetFileDescriptor(restrictedTourPOI.mainVideo().filename), 0, 0, assetManager);
        initShare(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }
}
