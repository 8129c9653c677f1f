package fr.solrivo.smartguide.ui.components.list;

import java.util.HashMap;

/**
 * Données d'une ligne de SMAListView : le layout de la ligne, les textes et images, et des valeurs libres par clé.
 */
public class SMADataView {

    /** Layout de la ligne, sert aussi de type de vue. */
    public int resourceViewIdx;

    /**
     * 0 unless set.
     */
    private int id;
    private String title;
    private String subtitle;
    private String image;
    private String icon;
    /**
     * Free keys set through put; the row's own fields are kept apart from these values.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    public SMADataView(int resourceViewIdx) {
        this.resourceViewIdx = resourceViewIdx;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns null both for an absent key and for a stored null.
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * @return la valeur numérique de la clé, 0 si absente
     */
    public int getInt(String key) {
        Object value = values.get(key);
        // Any Number is truncated, so Double 2.7 gives 2. A String such as "5" gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
