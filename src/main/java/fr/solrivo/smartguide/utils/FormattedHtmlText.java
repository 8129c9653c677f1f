package fr.solrivo.smartguide.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import fr.solrivo.smartguide.utils.urls.UrlInterface;
import fr.solrivo.smartguide.utils.urls.UrlManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Transforme un texte HTML en texte affichable. Avec une UrlInterface, les liens du texte passent
 * par UrlManager au lieu d'ouvrir le navigateur (le TextView doit avoir un LinkMovementMethod).
 */
public class FormattedHtmlText {

    private final Context context;
    private final UrlInterface urlInterface;

    public FormattedHtmlText(Context context) {
        this(context, null);
    }

    /**
     * @param context le contexte ; quand c'est une Activity, elle est passée à UrlManager
     * @param urlInterface reçoit les actions des liens (null : liens laissés tels quels)
     */
    public FormattedHtmlText(Context context, UrlInterface urlInterface) {
        this.context = context;
        this.urlInterface = urlInterface;
    }

    public CharSequence getFormattedHtmlText(String html) {
        return getFormattedHtmlText(html, null);
    }

    /**
     * @param fontName fichier de police des assets appliqué à tout le texte (ignoré s'il manque)
     */
    public CharSequence getFormattedHtmlText(String html, String fontName) {
        // Null HTML gives empty text instead of throwing.
        if (html == null) {
            return "";
        }
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));

        if (urlInterface != null) {
            // Each link keeps its start, end and flags, so the new span covers exactly the same
            // text.
            for (URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
                int start = text.getSpanStart(urlSpan);
                int end = text.getSpanEnd(urlSpan);
                int flags = text.getSpanFlags(urlSpan);
                // The URLSpan is removed first; otherwise both spans would handle the click and
                // the browser would open too.
                text.removeSpan(urlSpan);
                text.setSpan(new UrlClickableSpan(urlSpan.getURL()), start, end, flags);
            }
        }

        // TypefaceSpan(Typeface) exists only from API 28; below that the font is ignored.
        if (fontName != null && !fontName.isEmpty() && context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                // INCLUSIVE_INCLUSIVE extends the font to text later inserted at either end.
                text.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } catch (RuntimeException e) {
                // police absente des assets : le texte garde la police de la vue
                e.printStackTrace();
            }
        }
        return text;
    }

    // Lien redirigé vers UrlManager
    private class UrlClickableSpan extends ClickableSpan {
        private final String url;

        UrlClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            try {
                // A non-Activity context gives UrlManager a null activity.
                Activity activity = context instanceof Activity ? (Activity) context : null;
                UrlManager.Companion.onUrlCall(activity, new URI(url), null, true, urlInterface);
            } catch (URISyntaxException e) {
                // A URL that does not parse is logged, and the click does nothing.
                e.printStackTrace();
            }
        }
    }
}
