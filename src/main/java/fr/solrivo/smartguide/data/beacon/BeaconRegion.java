package fr.solrivo.smartguide.data.beacon;

/**
 * Région de balises d'une session (aucune pour les sessions du contenu embarqué).
 */
public class BeaconRegion {
}
