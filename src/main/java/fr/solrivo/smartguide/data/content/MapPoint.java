package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

/**
 * Position d'un POI sur une carte, en fractions (0..1) de la largeur et de la hauteur de l'image.
 */
public class MapPoint implements Serializable {
    /**
     * A POI may be placed on several maps; POI.getMapIdx uses the first point.
     */
    public int map_idx;
    public float x;
    public float y;
}
