package fr.solrivo.smartguide.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Application en deux temps : télécharge le paquet de contenu (zip) de two_steps_url, le décompresse
 * dans le stockage de l'application (lu par SMAAssetManager, type 2), ouvre une session dessus
 * puis l'écran principal. En cas d'échec : un message et « Réessayer ».
 */
class TwoStepsPackageActivity : BaseActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var message: TextView
    private lateinit var retry: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_steps_package)
        progress = findViewById(R.id.download_progress)
        message = findViewById(R.id.download_message)
        retry = findViewById(R.id.download_retry)
        // Retry runs the whole download again; existing files in the directory are overwritten.
        retry.setOnClickListener { download() }
        download()
    }

    private fun download() {
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
        message.setText(R.string.DOWNLOAD_IN_PROGRESS)
        val description = AppDescription.getInstance()!!
        // The same directoryName is used to unzip and to open the session, so both read the same
        // place.
        val directoryName = if (description.directory_path != null) description.directoryName() else "two_steps_package"
        val url = description.two_steps_url
        // Network access is not allowed on the main thread. The result goes back through
        // runOnUiThread because views can only be touched there.
        Thread {
            val done = try {
                unzip((URL(url).openConnection() as HttpURLConnection).inputStream, File(getExternalFilesDir(null), directoryName))
                true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
            runOnUiThread { if (done) openPackage(directoryName) else showError() }
        }.start()
    }

    private fun unzip(input: InputStream, directory: File) {
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(directory, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Creates parents for archives that list files without separate directory
                    // entries.
                    file.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, not at the end of the archive.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    // Nouvelle session dans la langue courante, indexée comme dans EmbeddedApplicationManager ;
    // sans sa structure ou son contenu dans le paquet décompressé (pas un zip, fichiers dans un
    // sous-dossier), le message d'échec et « Réessayer », sans session
    private fun openPackage(directoryName: String) {
        val language = MainApp.getLanguage()
        val directory = File(getExternalFilesDir(null), directoryName)
        if (!File(directory, "app_structure_$language.json").isFile || !File(directory, "app_content_$language.json").isFile) {
            showError()
            return
        }
        // For example, with only session 0 in the list, the new session gets idx 2.
        val newAppSessionIdx = MainApp.appSessionList.size + 1
        MainApp.appSessionList.add(MainApp.getNewSession(newAppSessionIdx, directoryName, SMAAssetManager.STORAGE_EXTERNAL, this,
            "app_structure_$language.json", "app_content_$language.json"))
        // Finishes this activity so back does not return to the download screen.
        startActivitySmartGuide("MainActivity", Bundle(), newAppSessionIdx, true)
    }

    private fun showError() {
        progress.visibility = View.GONE
        retry.visibility = View.VISIBLE
        message.setText(R.string.ERROR_DOWNLOAD_FAILED)
    }
}
