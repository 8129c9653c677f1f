package fr.solrivo.smartguide.ui.components.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import androidx.annotation.LayoutRes;

/**
 * Dialog sans titre construit à partir d'un layout ; le listener remplit les vues avant l'affichage.
 */
public class SMADialog {

    private final Context context;
    private boolean cancelable = true;
    private boolean cancelableOnTouchOutside = true;
    /**
     * Stays 0 until setCustomlayout is called, and show needs a real layout.
     */
    private int layoutRes;
    private SMADialogListener listener;

    public SMADialog(Context context) {
        this.context = context;
    }

    public SMADialog cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public SMADialog cancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
        return this;
    }

    public SMADialog setCustomlayout(@LayoutRes int layoutRes, SMADialogListener listener) {
        this.layoutRes = layoutRes;
        this.listener = listener;
        return this;
    }

    /**
     * Crée le dialog, pose le layout, applique les options, appelle le listener puis l'affiche.
     */
    public void show() {
        // A new dialog is built on every call, so each show opens another one.
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        // Runs after the layout is set, so its views can be found, and before the dialog is shown.
        if (listener != null)
            listener.onCreate(dialog);
        dialog.show();
    }
}
