/*
 * Shows a POI's title and long text in a dialog, styled by a ClassStyleDescription taken from the
 * arguments. onCreateView reads both from the bundle, fills the views, and applies the title
 * color, text color and background only for style keys that have a value. The close button
 * dismisses the dialog.
 */
package fr.solrivo.smartguide.ui.dialogfragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.utils.FormattedHtmlText

/**
 * Le texte long (transcription) d'un POI, dans le style de l'écran qui l'ouvre (extra_class_style).
 */
class LongTextDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_long_text, container, false)
        // requireArguments throws if no arguments were set; a missing POI fails at this cast,
        // while the style may be absent.
        val poi = requireArguments().getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI
        val style = requireArguments().getSerializable("extra_class_style") as ClassStyleDescription?
        val title = view.findViewById<TextView>(R.id.long_text_title)
        val text = view.findViewById<TextView>(R.id.long_text)
        title.text = poi.title
        // A null long_text gives an empty text. Below, each style color is applied only when
        // present, and the background only if it starts with "#", so a non-color background value
        // is ignored.
        text.text = FormattedHtmlText(requireContext()).getFormattedHtmlText(poi.long_text ?: "")
        (style?.getDescription(getString(R.string.poi_color_title)) as String?)?.let { title.setTextColor(Color.parseColor(it)) }
        (style?.getDescription(getString(R.string.poi_text_color)) as String?)?.let { text.setTextColor(Color.parseColor(it)) }
        (style?.getDescription(getString(R.string.poi_bkg)) as String?)?.takeIf { it.startsWith("#") }?.let { view.setBackgroundColor(Color.parseColor(it)) }
        // Closing goes through dismiss, so the dialog is removed like any other dismissal.
        view.findViewById<View>(R.id.long_text_close).setOnClickListener { dismiss() }
        return view
    }
}
