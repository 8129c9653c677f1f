package fr.solrivo.smartguide.data.content;

import java.io.Serializable;

/**
 * Un média du contenu (image, audio, vidéo ou page HTML). Les images n'ont pas d'extension :
 * leurs fichiers sont déclinés en tailles (voir Utils.getImageNameToLoad).
 */
public class Media implements Serializable {
    public int idx;
    public String filename;
    public String summary;
    public MediaCategory media_category;

    /**
     * Lien d'un POI (ou d'une carte) vers un média ; media est résolu depuis media_idx à la
     * création de la session.
     */
    public static class MediaRole implements Serializable {
        /**
         * Null until resolved from media_idx. The lookups in POI skip roles whose media is null.
         */
        public Media media;
        public int media_idx;
        public MediaRoleType role;
    }

    /**
     * Names must match the JSON values exactly; Gson maps an unknown value to null, which then
     * matches no role.
     */
    public enum MediaRoleType {
        MediaRoleAdditional, MediaRolePlayer, MediaRoleList, MediaRolePanorama360
    }

    public enum MediaCategory {
        MediaCategoryAudio, MediaCategoryImage, MediaCategoryVideo, MediaCategoryHTML
    }
}
