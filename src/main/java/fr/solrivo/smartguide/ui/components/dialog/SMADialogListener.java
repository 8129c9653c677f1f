package fr.solrivo.smartguide.ui.components.dialog;

import android.app.Dialog;

/**
 * Appelé par SMADialog une fois le layout posé dans le dialog, avant son affichage.
 */
public interface SMADialogListener {

    /**
     * Views of the layout can be found through dialog.findViewById; the dialog is not visible yet.
     */
    void onCreate(Dialog dialog);
}
