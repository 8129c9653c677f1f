/*
 * Shows one content image chosen by media_idx, with its summary, and flips a UI-visible flag on
 * each tap. onCreateView inflates the layout, initContentViews loads the media and wires the tap,
 * and then initDesign applies the scale type and background from the same description. The tap
 * reports the new flag value; updateUi hides the summary whenever that flag is false.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Utils

/**
 * Une image du contenu (media_idx de la description), en plein écran ou dans une galerie. Un appui
 * sur l'image est signalé au listener donné, à défaut au fragment parent s'il écoute.
 */
class MediaImageFragment : BaseFragment() {

    interface MediaImageListener {
        fun onViewClicked(isUIVisible: Boolean)
    }

    private var currentView: View? = null
    private var viewController: ViewControllerDescription? = null
    private var mediaImageListener: MediaImageListener? = null
    /**
     * Starts true, so the first tap reports false.
     */
    private var isUIVisible = true

    /**
     * A listener set here is used instead of a parent fragment that implements MediaImageListener.
     */
    fun setMediaImageListener(listener: MediaImageListener) {
        mediaImageListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        currentView = inflater.inflate(R.layout.fragment_media_image, container, false)
        initContentViews()
        // Runs after initContentViews because it reads viewController, which initContentViews
        // fills from the arguments.
        initDesign(javaClass.simpleName)
        return currentView
    }

    override fun initContentViews() {
        // Set before the media lookup, so initDesign and updateUi can still read it when the media
        // is missing and the method returns early.
        viewController = arguments?.getSerializable("extra_view_controller") as ViewControllerDescription?
        val media = AppContent.getInstance()!!.getMedia(viewController?.getDescription("media_idx") as Int? ?: return) ?: return
        val image = currentView!!.findViewById<ImageView>(R.id.media_image)
        image.setImageDrawable(assetManager.getDrawable(Utils.getImageNameToLoad(media.filename, 3, assetManager)))
        image.setOnClickListener {
            // The flag flips before the call, so the listener receives the new state.
            isUIVisible = !isUIVisible
            (mediaImageListener ?: parentFragment as? MediaImageListener)?.onViewClicked(isUIVisible)
        }
        currentView!!.findViewById<TextView>(R.id.media_summary).text = media.summary
        // Applies the first visibility now that the summary text is set.
        updateUi()
    }

    override fun initDesign(classPath: String) {
        val image = currentView!!.findViewById<ImageView>(R.id.media_image)
        // A value of 1 fits the image centred and 2 fits it to the start; any other value, or a
        // missing one, crops to the centre.
        image.scaleType = when (viewController?.getDescription(resourceString(R.string.poi_int_image_scale_type))) {
            1 -> ImageView.ScaleType.FIT_CENTER
            2 -> ImageView.ScaleType.FIT_START
            else -> ImageView.ScaleType.CENTER_CROP
        }
        // Only an exact true turns the background black; null or any other value leaves it
        // unchanged.
        if (viewController?.getDescription("media_full_screen") == true)
            currentView!!.setBackgroundColor(Color.BLACK)
    }

    /**
     * La légende suit l'interface : visible seulement si demandée et si l'interface est affichée.
     */
    fun updateUi() {
        // Returns without effect when called before the view exists.
        val summary = currentView?.findViewById<TextView>(R.id.media_summary) ?: return
        // With media_display_summary true and a non-empty summary, one tap sets isUIVisible to
        // false and the next call hides the summary; a second tap shows it again.
        val display = viewController?.getDescription("media_display_summary") == true && isUIVisible && !summary.text.isNullOrEmpty()
        summary.visibility = if (display) View.VISIBLE else View.GONE
    }
}
