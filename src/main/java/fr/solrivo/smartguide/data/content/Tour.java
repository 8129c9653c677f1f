package fr.solrivo.smartguide.data.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parcours : une liste ordonnée de POI, avec sa carte. L'idx -1 est le pseudo-parcours des favoris.
 */
public class Tour implements Serializable {
    public int idx;
    public String title;
    public String summary;
    /**
     * Matched against Map.idx by Map.getTour.
     */
    public int map_idx;
    /**
     * POI idx values, not positions in a list.
     */
    public List<Integer> pois_idx = new ArrayList<>();
}
