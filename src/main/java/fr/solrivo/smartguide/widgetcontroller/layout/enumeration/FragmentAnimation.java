package fr.solrivo.smartguide.widgetcontroller.layout.enumeration;

/**
 * Animation jouée par MainActivity.replaceFragment à l'ouverture d'un écran.
 */
public enum FragmentAnimation {
    /**
     * NULL is a constant name here, not a null reference.
     */
    NULL, FADE, SLIDE_RIGHT
}
