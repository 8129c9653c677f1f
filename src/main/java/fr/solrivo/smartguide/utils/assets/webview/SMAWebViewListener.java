package fr.solrivo.smartguide.utils.assets.webview;

import java.net.URISyntaxException;

/**
 * Événements d'une SMAWebView : progression du chargement et liens cliqués.
 */
public interface SMAWebViewListener {

    /**
     * Load progress of the current page, given as progress out of max.
     */
    void onUrlLoadProgress(int progress, int max);

    /**
     * @param url  le lien demandé
     * @param isRedirect true si la requête est une redirection
     */
    void onUrlCall(String url, boolean isRedirect) throws URISyntaxException;
}
