package fr.solrivo.smartguide.ui.components.video;

/**
 * Événements de SMAVideoView : lecture/pause par le bouton, affichage ou masquage de la barre de contrôle.
 */
public interface VideoEventInterface {

    void onPlayPauseVideo();

    void onShowButtonsView();

    void onHideButtonsView();
}
