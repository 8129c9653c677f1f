package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.solrivo.smartguide.data.content.RestrictedTourPOI;
import fr.solrivo.smartguide.utils.assets.webview.SMAWebViewListener;

import java.net.URISyntaxException;

/**
 * Pont JavaScript enregistré sous le nom "App" : une page appelle App.call("poi:12") pour
 * déclencher un lien de l'app (voir UrlManager). Les données du POI sont déjà insérées dans le
 * template HTML, le pont ne les expose donc pas.
 */
public class JavascriptInterface {

    private final SMAWebViewListener listener;
    /**
     * Page calls arrive on a WebView thread; this handler moves them to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param appContext le contexte de l'application
     * @param restrictedTourPOI le POI affiché (null hors écran POI) ; non utilisé, la page a déjà ses données
     * @param listener reçoit les liens appelés par la page
     */
    public JavascriptInterface(Context appContext, RestrictedTourPOI restrictedTourPOI, SMAWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Appelé par la page (thread du WebView) : le lien est traité sur le thread principal.
     */
    @android.webkit.JavascriptInterface
    public void call(String url) {
        // A null url from the page is ignored.
        if (url == null) {
            return;
        }
        // The listener runs on the main thread, after call has already returned to the page.
        handler.post(() -> {
            try {
                listener.onUrlCall(url, false);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        });
    }
}
