package fr.solrivo.smartguide.data.content;

/**
 * Prévenu quand un parcours change (tags actifs, favoris).
 */
public interface TourChangedListener {
    /**
     * Takes no arguments, so the listener is not told which tour changed.
     */
    void onTourChangedListener();
}
