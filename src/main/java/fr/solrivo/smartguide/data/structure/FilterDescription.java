package fr.solrivo.smartguide.data.structure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filtre de tags : sa logique ("or", "and" ou "exact_and"), ses groupes de tags, la logique
 * propre à certains groupes et la sélection appliquée par défaut.
 */
public class FilterDescription implements Serializable {
    public int idx;
    /**
     * Stays "or" when the JSON omits it.
     */
    public String logic = "or";
    public boolean includeCombinations;
    public Map<String, List<String>> groups = new HashMap<>();
    /**
     * Both of these stay null when absent, unlike groups, which defaults to an empty map.
     */
    public Map<String, String> groupsLogic;
    public Map<String, List<String>> groupsSelectionDefault;
}
