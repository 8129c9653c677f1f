package fr.solrivo.smartguide.data.beacon;

import java.io.Serializable;

/**
 * Balise du contenu (le contenu d'exemple n'en déclare aucune).
 */
public class Beacon implements Serializable {
}
