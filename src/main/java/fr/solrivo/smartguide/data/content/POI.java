package fr.solrivo.smartguide.data.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Point d'intérêt, tel que lu dans le contenu de l'application.
 */
public class POI implements Serializable {
    public int idx;
    public String title;
    public String subtitle;
    public int player_type;
    public List<Media.MediaRole> medias_roles = new ArrayList<>();
    public List<String> filterTags = new ArrayList<>();
    public List<Integer> related_pois_idx = new ArrayList<>();
    public List<MapPoint> map_points = new ArrayList<>();
    /**
     * Defaults to the empty string when the JSON omits it, unlike long_text, which stays null.
     */
    public String short_text = "";
    public String long_text;
    public String button_url;
    public String button_url_2;
    public String extras;
    public boolean player_favorites_enabled;
    public boolean player_shareable;

    /**
     * Image de liste du POI, à défaut son image principale ; null sans image.
     */
    public Media listPhoto() {
        // Both candidates must be images; a list-role video or audio is ignored.
        Media media = firstMedia(Media.MediaRoleType.MediaRoleList, Media.MediaCategory.MediaCategoryImage);
        return media != null ? media : firstMedia(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryImage);
    }

    /**
     * Carte sur laquelle le POI est placé (celle de son premier point), null s'il n'en a pas.
     */
    public Integer getMapIdx() {
        // Integer so that null can mean no map, since 0 is a valid map idx.
        return map_points.isEmpty() ? null : map_points.get(0).map_idx;
    }

    public boolean isPlayerFavoritesEnabled() {
        return player_favorites_enabled;
    }

    public boolean isPlayerShareableEnabled() {
        return player_shareable;
    }

    /**
     * The order of medias_roles decides: the first role matching both role and category wins.
     */
    protected Media firstMedia(Media.MediaRoleType role, Media.MediaCategory category) {
        for (Media.MediaRole mr : medias_roles) {
            if (mr.role == role && mr.media != null && mr.media.media_category == category)
                return mr.media;
        }
        return null;
    }
}
