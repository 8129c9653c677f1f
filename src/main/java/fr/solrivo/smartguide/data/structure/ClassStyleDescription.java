package fr.solrivo.smartguide.data.structure;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Style d'une classe d'écran : action est le nom (simple ou complet) de la classe, description
 * ses valeurs de style (couleurs "#...", noms de fichiers d'assets, tailles, options).
 */
public class ClassStyleDescription implements Serializable {
    public String action;
    /**
     * Values keep their JSON types. Numbers are Integer or Double (see MainApp.readNumber), so
     * readers must cast to match.
     */
    public HashMap<String, Object> description = new HashMap<>();

    public Object getDescription(String key) {
        // A null key gives null without a lookup.
        return key == null ? null : description.get(key);
    }

    @Override
    public String toString() {
        return "action = " + action + ", description = " + description + "\n";
    }
}
