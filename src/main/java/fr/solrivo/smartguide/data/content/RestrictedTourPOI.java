/*
 * Wraps a POI for one tour and adds lookups of its media by role and category. The constructor
 * copies every field of the source POI; the list fields are assigned by reference, so the wrapper
 * and the source share the same lists. Each main* accessor uses the inherited firstMedia to return
 * the first Player-role media of one category. mediasWithRoleAndCategory returns every match, in
 * list order.
 */
package fr.solrivo.smartguide.data.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Un POI vu dans un parcours donné (tour_idx), avec l'accès à ses médias par rôle.
 */
public class RestrictedTourPOI extends POI {
    public int tour_idx;

    /**
     * A null poi leaves only tour_idx set, and the other fields keep the POI defaults: empty
     * lists, an empty short_text and null strings.
     */
    public RestrictedTourPOI(POI poi, int tourIdx) {
        tour_idx = tourIdx;
        if (poi == null)
            return;
        idx = poi.idx;
        title = poi.title;
        subtitle = poi.subtitle;
        player_type = poi.player_type;
        medias_roles = poi.medias_roles;
        filterTags = poi.filterTags;
        related_pois_idx = poi.related_pois_idx;
        map_points = poi.map_points;
        short_text = poi.short_text;
        long_text = poi.long_text;
        button_url = poi.button_url;
        button_url_2 = poi.button_url_2;
        extras = poi.extras;
        player_favorites_enabled = poi.player_favorites_enabled;
        player_shareable = poi.player_shareable;
    }

    public Media mainAudio() {
        return firstMedia(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryAudio);
    }

    public Media mainVideo() {
        return firstMedia(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryVideo);
    }

    public Media mainPhoto() {
        return firstMedia(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryImage);
    }

    public Media mainHTML() {
        return firstMedia(Media.MediaRoleType.MediaRolePlayer, Media.MediaCategory.MediaCategoryHTML);
    }

    /**
     * Same filter as firstMedia, but it collects every match. Entries whose media was never
     * resolved (null) are skipped, and no match gives an empty list.
     */
    public List<Media> mediasWithRoleAndCategory(Media.MediaRoleType role, Media.MediaCategory category) {
        List<Media> medias = new ArrayList<>();
        for (Media.MediaRole mr : medias_roles) {
            if (mr.role == role && mr.media != null && mr.media.media_category == category)
                medias.add(mr.media);
        }
        return medias;
    }

    /**
     * Nombre d'images additionnelles, celles de la galerie.
     */
    public int additionalMediasCount() {
        return mediasWithRoleAndCategory(Media.MediaRoleType.MediaRoleAdditional, Media.MediaCategory.MediaCategoryImage).size();
    }
}
