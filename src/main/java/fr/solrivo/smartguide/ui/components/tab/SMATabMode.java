package fr.solrivo.smartguide.ui.components.tab;

/**
 * Disposition des onglets de SMATabLayout ; VERTICAL : icône au-dessus du titre.
 */
public enum SMATabMode {
    /**
     * Any other value passed to create, null included, gives inline labels.
     */
    VERTICAL
}
