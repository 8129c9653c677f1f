package fr.solrivo.smartguide.ui.fragment;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.ui.components.video.SMAVideoView;

/**
 * POI de type vidéo (6) : sa vidéo principale dans le SMAVideoView video_view, avec le titre, le
 * texte et les boutons de l'écran POI. POIBaseFragment reconnaît cette classe à son nom simple
 * et lit alors la position dans la barre seek_bar_sound de video_view : ne pas la renommer.
 * Au retour sur l'écran, la vidéo reprend à cette position (saveProgress).
 */
public class POIVideoFragment extends POIViewerFragment {

    private SMAVideoView videoView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_poi_video;
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();
        videoView = view.findViewById(R.id.video_view);
        videoView.playDrawable(assetManager.getDrawable("btn_play.png"))
                .pauseDrawable(assetManager.getDrawable("btn_pause.png"))
                .create(assetManager.getAssetFileDescriptor(restrictedTourPOI.mainVideo().filename), restrictedTourPOI.mainVideo().filename, 0, 0, assetManager);
        // Resumes where the bottom bar's position was saved, or at saveProgress as first set.
        videoView.seekTo(saveProgress);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses when leaving the screen so the video does not keep playing behind the next one.
        videoView.pause();
    }
}
