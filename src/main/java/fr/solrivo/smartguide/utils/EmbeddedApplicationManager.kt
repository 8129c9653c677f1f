package fr.solrivo.smartguide.utils

import android.app.Activity
import android.app.Dialog
import android.content.res.AssetManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import java.io.IOException

/**
 * Class that help managing the embedded application lifecycle
 */
class EmbeddedApplicationManager(
    private val activityContext: Activity, // the activity in which this manager is instantiated
    private val appSession: AppSession, // the current app session
    private val assetManager: SMAAssetManager, // the object that manage assets
    private val embeddedApplicationInterface: EmbeddedApplicationInterface // the interface that allow for calling events
) {
    // The language choice dialog
    var languageDialog: Dialog? = null

    /**
     * showLanguageDialog
     * Shows the language choice dialog
     */
    fun showLanguageDialog() {
        // we intantiate a dialog
        SMADialog(activityContext)
            .cancelable(false) // we want the dialog to quit only when user choose a language
            .cancelableOnTouchOutside(false)
            .setCustomlayout(R.layout.dialog_language_choice) { dialog ->
                if (languageDialog != null) {
                    // Dismisses a dialog left from an earlier call so only one language dialog is
                    // open at a time.
                    languageDialog?.dismiss()
                }
                languageDialog = dialog

                // We fill the dialog with the language choices
                val dialogTitle = if (languageDialog != null) languageDialog!!.findViewById<View>(R.id.dialog_title) as TextView else null
                // Title and list are looked up in the dialog just stored, so they stay null only
                // if the layout lacks these ids.
                dialogTitle?.text = activityContext.getString(R.string.PACKAGE_LANGUAGE_CHOICE)
                val list = if (languageDialog != null) languageDialog!!.findViewById<View>(R.id.list) as SMAListView else null
                list?.initData(
                    1,
                    getDataViews(),
                    { target, dataView ->
                        // name of the language
                        val name = target.findViewById<View>(R.id.row_title) as TextView
                        // we get the translated string
                        val translatedTitle: String? = Utils.getString(activityContext, dataView.title)
                        // if the translation is found, we apply
                        if (translatedTitle != null) {
                            // Utils.getString returns null when no translation exists for the key,
                            // in which case the raw language code is shown.
                            name.text = translatedTitle
                        }
                        // else we apply what was in the json
                        else {
                            name.text = dataView.title
                        }

                        // background
                        target.background = assetManager.getStateListDrawable()
                            .pressed("#cccccc")
                            .focused("#cccccc")
                            .inverse("#ffffff")

                        // on click, call the launchLocalisedApp function
                        target.setOnClickListener { launchLocalisedApp(dataView.title) }
                    },
                )
            }
            .show()
    }

    /**
     * launchLocalisedApp
     * Check in the existing content files if assets for this language exist, then calls the
     * interface launcher
     * @param selectedLanguage The language chosen
     */
    private fun launchLocalisedApp(selectedLanguage: String) {
        var structureFileName: String? = null
        var contentFileName: String? = null

        // we get the asset manager of the activity
        val assetManager: AssetManager = activityContext.assets

        // The asset listing can throw IOException; on failure nothing is launched and no message
        // is shown.
        try {
            // we get all the assets
            val assetList = assetManager.list("")

            // search for the asset that starts as the structure file name for this package and this language
            if (assetList != null && assetList.isNotEmpty()) {
                for (asset in assetList) {
                    // Prefix match: for "fr" this also matches "app_structure_fra..." if listed
                    // first, since the first hit wins.
                    if (asset.startsWith("app_structure_" + selectedLanguage)) {
                        structureFileName = asset
                        break
                    }
                }

                // search for the asset that starts as the content file name for this package and this language
                if (assetList.isNotEmpty()) {
                    // Same search as above for the content file; both must be found or the error
                    // toast is shown.
                    for (asset in assetList) {
                        if (asset.startsWith("app_content_" + selectedLanguage)) {
                            contentFileName = asset
                            break
                        }
                    }
                }

                // if the files are filled
                if (structureFileName != null && contentFileName != null) {
                    // applies selected language to the UI
                    (activityContext as BaseActivity).updateLanguage(selectedLanguage)
                    
                    // a new app session is created
                    val newAppSessionIdx = MainApp.appSessionList.size + 1
                    // Index is size plus one, so sessions are numbered from 1; the same index is
                    // passed to the listener.
                    MainApp.appSessionList.add(MainApp.getNewSession(newAppSessionIdx, "",
                        1, activityContext, structureFileName, contentFileName))
                    
                    // The listener is called after the session is added, so it can look it up by
                    // this index.
                    embeddedApplicationInterface.onLocalisedAppCreated(newAppSessionIdx)

                    // Dismissed only on success; on a missing file the dialog stays open so
                    // another language can be picked.
                    languageDialog?.dismiss()
                } else {
                    // Reached when either the structure or the content file for the language is
                    // missing.
                    Toast.makeText(activityContext, activityContext.getString(R.string.ERROR_COULD_NOT_LOAD_CONTENT), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * getDataViews
     * Fills a dataview for all languages in the list
     * @return the filled array
     */
    private fun getDataViews(): ArrayList<SMADataView> {
        // initializes the return list
        val dataViewList: ArrayList<SMADataView> = ArrayList()

        // gets the language list from the description
        val languageList: ArrayList<String> = AppDescription.getInstance()?.languageList!!
        // Throws if AppDescription or its language list is null; an empty list gives an empty
        // dialog.
        for (language in languageList) {
            // creates a dataview
            val dataView: SMADataView = SMADataView(R.layout.list_row_menu)
            // sets the title
            dataView.title = language
            // adds it to the list
            dataViewList.add(dataView)
        }

        // Each row's title is the language code, later used both for display lookup and asset
        // prefixes.
        return dataViewList
    }

    /**
     * EmbeddedApplicationInterface
     * The interface that allow for calling events
     */
    interface EmbeddedApplicationInterface {
        // called when the localised app session is created
        fun onLocalisedAppCreated(newAppSessionIdx: Int)
    }
}
