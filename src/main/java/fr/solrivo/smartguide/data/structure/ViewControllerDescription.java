package fr.solrivo.smartguide.data.structure;

import android.content.Context;

import fr.solrivo.smartguide.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Description d'un écran de la structure : son action (le fragment qui l'affiche) et ses
 * paramètres (description), lus par ce fragment avec getDescription.
 */
public class ViewControllerDescription implements Serializable {
    public int idx;
    public String action;
    /**
     * Numbers come back as Integer or Double. right_action is cast to Integer, so it must be a
     * whole number in the JSON.
     */
    public HashMap<String, Object> description = new HashMap<>();

    public ViewControllerDescription() {
    }

    public ViewControllerDescription(int idx, String action) {
        this.idx = idx;
        this.action = action;
    }

    public Object getDescription(String key) {
        return key == null ? null : description.get(key);
    }

    public void setDescription(String key, Object value) {
        description.put(key, value);
    }

    /**
     * Le titre, traduit quand une chaîne de ce nom existe.
     */
    public String getTitle(Context context) {
        // title must be a string in the description, or this cast throws.
        String title = (String) getDescription("title");
        String translated = context != null ? Utils.getString(context, title) : null;
        return translated != null ? translated : title;
    }

    public String getTabTitle(Context context) {
        String tabTitle = (String) getDescription("tab_title");
        if (tabTitle == null)
            tabTitle = getTitle(context);
        // Never null: tab_title, otherwise the title, otherwise "".
        return tabTitle != null ? tabTitle : "";
    }

    public String getIconFile(Context context) {
        return (String) getDescription("icon");
    }

    /**
     * "tab.png" donne "tab_selected.png" ; null sans icône.
     */
    public String getSelectedIconFile(Context context) {
        String icon = getIconFile(context);
        // An icon without ".png", such as "tab", also gives "tab_selected.png".
        return icon == null ? null : icon.replace(".png", "") + "_selected.png";
    }

    /**
     * L'écran ouvert par le bouton d'action de la barre d'outils, null s'il n'y en a pas.
     */
    public ViewControllerDescription getRightActionViewController(Context context) {
        Object idx = getDescription("right_action");
        // right_action holds a view controller idx of the structure, not a position.
        return idx == null ? null : AppStructure.getInstance().getViewControllerDescription((Integer) idx);
    }

    @Override
    public String toString() {
        return "idx = " + idx + ", action = " + action + ", description = " + description + "\n";
    }
}
