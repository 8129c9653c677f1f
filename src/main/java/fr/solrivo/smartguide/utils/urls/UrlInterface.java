package fr.solrivo.smartguide.utils.urls;

/**
 * Actions déclenchées par un lien de l'app (voir UrlManager pour la forme de chaque lien).
 */
public interface UrlInterface {

    /**
     * @param audioName le fichier à jouer, ou null pour l'audio de l'écran
     */
    void onStartAudio(String audioName);

    /**
     * @param videoName le fichier à lire, ou null pour la vidéo principale du POI
     */
    void onStartVideo(String videoName);

    /**
     * Fallback for http and https links and any unknown scheme.
     */
    void onStartDefaultAction();

    void onStartMediaImage();

    void onSkipIntroduction();

    void onLaunchMap();

    void onLaunchSlideshow();

    void onLaunchRelatedPois();

    void onLaunchTranscript();

    /**
     * Called after every external: link, whether a browser opened or not.
     */
    void onLaunchExternalWebPage();

    /**
     * poiIdx is the number after poi:, already parsed by UrlManager.
     */
    void onLaunchPoi(int poiIdx);

    void onLaunchViewController(int vcIdx);
}
