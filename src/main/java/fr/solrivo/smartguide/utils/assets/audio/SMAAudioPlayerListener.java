package fr.solrivo.smartguide.utils.assets.audio;

/**
 * Suivi de la lecture d'un SMAAudioPlayer. Les deux méthodes ont un corps vide par défaut.
 */
public interface SMAAudioPlayerListener {

    /**
     * Appelée chaque seconde pendant la lecture, sur le thread principal.
     * @param progress    position en millisecondes
     * @param maxProgress durée en millisecondes
     */
    default void onSongProgress(int progress, int maxProgress) {
    }

    /**
     * Appelée à la fin du morceau.
     * @param progress position en millisecondes
     */
    default void onSongFinish(int progress) {
    }
}
