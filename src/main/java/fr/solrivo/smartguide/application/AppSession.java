/*
 * Holds the state of one guide session: its index, Android context, beacon region and asset
 * manager, plus theme values (hex color strings, font names, a font-size corrector) that start
 * with built-in defaults. The constructor first links every POI media role to its media object
 * from the AppContent singleton, then lets the AppStructure singleton override the theme values
 * through a style description looked up by class name. Each step quietly does nothing when its
 * singleton is null, so a session can exist with unresolved media and default styling.
 * resourceString turns string resource ids into the keys used for the style lookups.
 */
package fr.solrivo.smartguide.application;

import android.content.Context;

import fr.solrivo.smartguide.R;
import fr.solrivo.smartguide.data.beacon.BeaconRegion;
import fr.solrivo.smartguide.data.content.AppContent;
import fr.solrivo.smartguide.data.content.Media;
import fr.solrivo.smartguide.data.content.POI;
import fr.solrivo.smartguide.data.structure.AppStructure;
import fr.solrivo.smartguide.data.structure.ClassStyleDescription;
import fr.solrivo.smartguide.utils.assets.SMAAssetManager;

import java.util.Iterator;

public class AppSession {
    public SMAAssetManager assetManager;
    public BeaconRegion beaconRegion;
    public Context context;
    public int idx;
    private String TAG = "AppSession";
    /**
     * Defaults below are kept for any key the style description lacks; colors are strings such as
     * "#RRGGBB" or "#AARRGGBB", and fonts default to empty strings.
     */
    public String COLOR_STATUS_BAR = "#CCCCCC";
    public String BACKGROUND_NAVBAR = "#FFFFFF";
    public String COLOR_TITLE = "#FFFFFF";
    public String COLOR_TINT_SELECTED = "#FFFFFF";
    public String COLOR_TINT_ICON = "#FFFFFF";
    public String FONT_TITLE = "";
    public String TEXT_FONT = "";
    /**
     * initDesign never sets this, so within this class it stays at 0.0.
     */
    public Double FONT_SIZE_CORRECTOR = 0.0;
    public String COLOR_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_BACKGROUND_DROP_DOWN_TITLE = "#FFFFFF";
    public String COLOR_DIVIDER_DROP_DOWN = "#555555";
    public String COLOR_DROP_DOWN_VALIDATE = "#555555";
    public String COLOR_SPINNER_ON_OFF = "#555555";
    public String BACKGROUND_DIALOG_BACKGROUND = "#99FFFFFF";
    public String COLOR_DIALOG_TEXT = "#555555";
    public String COLOR_DIALOG_BUTTON_TEXT = "#789789";
    public String COLOR_DIALOG_BUTTON_TEXT_SELECTED = "#ABCABC";
    public String COLOR_DIALOG_FINISHED_PROGRESS = "#ABCABC";
    public String COLOR_DIALOG_UNFINISHED_PROGRESS = "#CCCCCC";
    public String FONT_DIALOG_TEXT = "";

    /**
     * Context must be assigned before initDesign runs, because every style lookup goes through
     * resourceString, which reads this.context.
     */
    AppSession(int idx, Context context, BeaconRegion beaconRegion, SMAAssetManager assetManager) {
        this.idx = idx;
        this.beaconRegion = beaconRegion;
        this.context = context;
        this.assetManager = assetManager;
        dispatchContent();
        initDesign();
    }

    // Links every media role of every POI to its media object.
    private void dispatchContent() {
        // Without loaded content, the media fields of the roles are left as they were.
        if (AppContent.getInstance() == null) {
            return;
        }
        Iterator<POI> poiIterator = AppContent.getInstance().getPois().iterator();
        while (poiIterator.hasNext()) {
            // Each POI keeps a list of roles that refer to media by index; the loop replaces that
            // index with the media object itself.
            Iterator<Media.MediaRole> roleIterator = poiIterator.next().medias_roles.iterator();
            while (roleIterator.hasNext()) {
                Media.MediaRole mr = roleIterator.next();
                // The field is overwritten each time, so calling this again re-resolves every role
                // against the current content.
                mr.media = AppContent.getInstance().getMedia(mr.media_idx);
            }
        }
    }

    /**
     * Being public, this can be called again; it only overwrites values whose keys are present, so
     * values set by an earlier call are not reset to the defaults.
     */
    public void initDesign() {
        if (AppStructure.getInstance() == null) {
            return;
        }
        // getClass() returns the runtime class, so a subclass is styled under its own name. The
        // short name, for example "AppSession", is tried first, then the fully qualified
        // "fr.solrivo.smartguide.application.AppSession".
        ClassStyleDescription classStyle = AppStructure.getInstance().getClassStyleDescription(getClass().getSimpleName());
        if (classStyle == null) {
            classStyle = AppStructure.getInstance().getClassStyleDescription(getClass().getName());
        }
        // No style for either name leaves every default in place.
        if (classStyle == null) {
            return;
        }
        // Each block fetches the same key twice, once to test for null and once to assign. The
        // value is cast to String, so a non-string value stored under one of these keys throws
        // ClassCastException.
        if (classStyle.getDescription(resourceString(R.string.app_color_status_bar)) != null) {
            this.COLOR_STATUS_BAR = (String) classStyle.getDescription(resourceString(R.string.app_color_status_bar));
        }
        if (classStyle.getDescription(resourceString(R.string.app_bkg_nav_bar)) != null) {
            this.BACKGROUND_NAVBAR = (String) classStyle.getDescription(resourceString(R.string.app_bkg_nav_bar));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_title)) != null) {
            this.COLOR_TITLE = (String) classStyle.getDescription(resourceString(R.string.app_color_title));
        }
        if (classStyle.getDescription(resourceString(R.string.app_font_title)) != null) {
            this.FONT_TITLE = (String) classStyle.getDescription(resourceString(R.string.app_font_title));
        }
        if (classStyle.getDescription(resourceString(R.string.app_font_text)) != null) {
            this.TEXT_FONT = (String) classStyle.getDescription(resourceString(R.string.app_font_text));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button)) != null) {
            this.COLOR_TINT_SELECTED = (String) classStyle.getDescription(resourceString(R.string.app_color_tint_selected_nav_bar_button));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_tint_main_icon)) != null) {
            this.COLOR_TINT_ICON = (String) classStyle.getDescription(resourceString(R.string.app_color_tint_main_icon));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_bkg_dialog)) != null) {
            this.BACKGROUND_DIALOG_BACKGROUND = (String) classStyle.getDescription(resourceString(R.string.app_color_bkg_dialog));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_dialog_text)) != null) {
            this.COLOR_DIALOG_TEXT = (String) classStyle.getDescription(resourceString(R.string.app_color_dialog_text));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_dialog_btn_text)) != null) {
            this.COLOR_DIALOG_BUTTON_TEXT = (String) classStyle.getDescription(resourceString(R.string.app_color_dialog_btn_text));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected)) != null) {
            this.COLOR_DIALOG_BUTTON_TEXT_SELECTED = (String) classStyle.getDescription(resourceString(R.string.app_color_dialog_btn_text_selected));
        }
        if (classStyle.getDescription(resourceString(R.string.app_font_dialog_text)) != null) {
            this.FONT_DIALOG_TEXT = (String) classStyle.getDescription(resourceString(R.string.app_font_dialog_text));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_dialog_finished_progress)) != null) {
            this.COLOR_DIALOG_FINISHED_PROGRESS = (String) classStyle.getDescription(resourceString(R.string.app_color_dialog_finished_progress));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress)) != null) {
            this.COLOR_DIALOG_UNFINISHED_PROGRESS = (String) classStyle.getDescription(resourceString(R.string.app_color_dialog_unfinished_progress));
        }
        // The drop-down and spinner keys follow the same pattern; the order of the blocks does not
        // matter because each writes a different field.
        if (classStyle.getDescription(resourceString(R.string.app_color_background_drop_down_title)) != null) {
            this.COLOR_BACKGROUND_DROP_DOWN_TITLE = (String) classStyle.getDescription(resourceString(R.string.app_color_background_drop_down_title));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_drop_down_title)) != null) {
            this.COLOR_DROP_DOWN_TITLE = (String) classStyle.getDescription(resourceString(R.string.app_color_drop_down_title));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_divider_drop_down)) != null) {
            this.COLOR_DIVIDER_DROP_DOWN = (String) classStyle.getDescription(resourceString(R.string.app_color_divider_drop_down));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_drop_down_validate)) != null) {
            this.COLOR_DROP_DOWN_VALIDATE = (String) classStyle.getDescription(resourceString(R.string.app_color_drop_down_validate));
        }
        if (classStyle.getDescription(resourceString(R.string.app_color_spinner_on_off)) != null) {
            this.COLOR_SPINNER_ON_OFF = (String) classStyle.getDescription(resourceString(R.string.app_color_spinner_on_off));
        }
    }

    /**
     * Returns null when the id names a resource of a type other than string, otherwise the
     * localized string for the current configuration. An id that exists in no resource table makes
     * getResourceTypeName throw Resources.NotFoundException instead of returning null.
     */
    protected String resourceString(int res_id) {
        if (!this.context.getResources().getResourceTypeName(res_id).equals("string")) {
            return null;
        }
        return this.context.getResources().getString(res_id);
    }
}
