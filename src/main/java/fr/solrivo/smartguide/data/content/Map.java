package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

/**
 * Carte d'un parcours : son image (media_role) et le moteur qui l'affiche.
 */
public class Map implements Serializable {
    public int idx;
    public Media.MediaRole media_role;
    public String engine;

    public String getEngine() {
        return engine;
    }

    /**
     * Le parcours qui utilise cette carte, null si aucun.
     */
    public Tour getTour() {
        // Several tours may share one map; only the first in content order is returned.
        for (Tour tour : AppContent.getInstance().getTours()) {
            if (tour.map_idx == idx)
                return tour;
        }
        return null;
    }
}
