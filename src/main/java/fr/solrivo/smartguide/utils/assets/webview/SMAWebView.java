package fr.solrivo.smartguide.utils.assets.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.net.URISyntaxException;

/**
 * WebView qui charge un gabarit HTML ou un fichier de la session et transmet les liens
 * cliqués et la progression à un SMAWebViewListener.
 */
public class SMAWebView extends WebView {

    public SMAWebView(Context context) {
        super(context);
    }

    public SMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Affiche le html donné ; les chemins relatifs sont résolus par rapport à baseUrl dans les
     * fichiers de la session.
     */
    public void loadTemplate(String baseUrl, String html, SMAAssetManager assetManager, SMAWebViewListener listener) {
        init(listener);
        // Relative paths in the html resolve against this session's files. A null baseUrl gives
        // the session root.
        loadDataWithBaseURL(assetManager.getPath(baseUrl), html, "text/html", "utf-8", null);
    }

    /**
     * Charge une URL http(s) ou un fichier de la session.
     */
    public void loadPath(String path, SMAAssetManager assetManager, SMAWebViewListener listener) {
        init(listener);
        // Only http and https are passed through unchanged. Everything else is treated as a
        // session file name.
        if (path != null && (path.startsWith("http://") || path.startsWith("https://")))
            loadUrl(path);
        else
            loadUrl(assetManager.getPath(path));
    }

    /**
     * Une page distante (http ou https) se charge sans l'accès aux fichiers et aux contenus de
     * l'app ni le pont JavaScript "App" : seules les pages de l'app les gardent.
     */
    @Override
    public void loadUrl(String url) {
        boolean local = !url.startsWith("http://") && !url.startsWith("https://");
        getSettings().setAllowFileAccess(local);
        getSettings().setAllowContentAccess(local);
        if (!local)
            removeJavascriptInterface("App");
        super.loadUrl(url);
    }

    private void init(final SMAWebViewListener listener) {
        getSettings().setJavaScriptEnabled(true);
        // loadTemplate does not go through loadUrl, so the file access set here stays on for
        // templates.
        getSettings().setAllowFileAccess(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    // The listener must not be null, since it is called for every link and every
                    // progress step.
                    listener.onUrlCall(request.getUrl().toString(), request.isRedirect());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Returning true means the WebView never follows a link itself; the listener
                // decides every navigation.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is reported out of 100.
                listener.onUrlLoadProgress(newProgress, 100);
            }
        });
    }
}
