/*
 * Builds a point-of-interest screen as one scrolling list: a header row with the POI's image,
 * audio player, action buttons and pager, then one row for each related POI. onCreateView inflates
 * the layout, runs initDesign to copy optional style values into the fragment's fields, and only
 * then runs initContentViews, whose row callback reads those fields while binding each row.
 * getDataViews supplies the row models and setBackground picks per-tour or per-POI background
 * images for the child rows. Tapping a child row replaces this fragment with the screen for that
 * POI.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.list.SMADataView
import fr.solrivo.smartguide.ui.components.list.SMAListView
import fr.solrivo.smartguide.ui.fragment.base.POIBaseFragment
import fr.solrivo.smartguide.utils.FormattedHtmlText
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

class POIFatherSonsFragment : POIBaseFragment() {

    /**
     * Read when a child row is tapped: true passes the parent's related POI indexes to the next
     * screen and fades, false passes null and slides right.
     */
    private var DISPLAY_CHILD_POI_BOTTOM_BAR: Boolean = false
    private val TAG = "POIFatherSonsFragment"
    /**
     * A value starting with "#" is used as a colour; any other value is an asset name, and
     * setBackground also uses it as the base name for its image lookups.
     */
    private var POI_LIST_BACKGROUND: String? = "#FFFFFF"
    private var POI_FONT_LIST_TITLE: String? = ""
    private var POI_FONT_LIST_SUBTITLE: String? = ""
    private var POI_COLOR_LIST_TITLE: String? = "#000000"
    private var POI_COLOR_LIST_SUBTITLE: String? = "#989898"
    /**
     * Stored as a Float because it is passed to setTextSize and may be scaled by a Double
     * font-size corrector in initDesign.
     */
    private var LIST_SIZE_TITLE = 15f
    private var LIST_SIZE_SUBTITLE = 12
    private var LIST_FILE_ICON: String = "icon_cellule.png"
    private var LIST_FILE_ICON_SELECTED: String = ""
    /**
     * Zero means unset; the first bound child row replaces it with 96, in dp.
     */
    private var IMAGE_SIZE: Int = 0
    /**
     * In dp. Sets the image card's margins and the separator's start margin, and is subtracted
     * from the image size in child rows.
     */
    private var IMAGE_MARGIN: Int = 10
    private var LIST_SEPARATOR_COLOR: String? = null
    private var LIST_SEPARATOR_COLOR_ACTIVE: String? = null
    /**
     * -1 means no height was configured. Any other value is given straight to the separator's
     * layout height and the image card's bottom margin, so it is in pixels, not dp.
     */
    private var LIST_SEPARATOR_HEIGHT: Int = -1
    private var IMAGE_CORNER_RADIUS: Int = 0
    private var HIDE_FAVORITES_BUTTON: Boolean = false
    /**
     * Only 1 draws a styled separator; any other value makes the separator invisible while it
     * keeps its space.
     */
    private var SEPARATOR_STYLE: Int = 1
    /**
     * 0 is centre-crop, 1 fit-centre, 2 fit-start; any other value falls back to centre-crop.
     */
    private var IMAGE_SCALE_TYPE = 0

    companion object {
        fun newInstance() = POIFatherSonsFragment()
        private const val STORAGE_PERMISSION_SHARE_REQUEST_CODE = 40
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_poi_father_sons, container, false)

        // Must run before initContentViews, because the row callback reads the style fields that
        // initDesign fills in.
        initDesign(this.javaClass.name)

        initContentViews()

        return view
    }

    override fun initDesign(classPath: String) {


        // The style is looked up by the simple class name first and by the fully qualified name
        // only if that finds nothing.
        this.classStyleDescription =
            AppStructure.getInstance()?.getClassStyleDescription(this.javaClass.simpleName)

        if (this.classStyleDescription == null) {
            this.classStyleDescription =
                AppStructure.getInstance()?.getClassStyleDescription(this.javaClass.name)
        }

        if (this.classStyleDescription != null) {

            // Each block below overwrites its field only when the style holds that key, so a
            // missing key keeps the default. The casts throw ClassCastException if a stored value
            // has another type.
            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_progress_bar)) != null) {
                COLOR_PROGRESS =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_progress_bar)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_progress_bar_background)) != null) {
                COLOR_BACKGROUND_PROGRESS =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_progress_bar_background)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) != null) {
                COLOR_FILTER_PROGRESS_THUMB =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_filter_progress_bar_thumb)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_file_progress_thumb)) != null) {
                FILE_PROGRESS_THUMB =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_file_progress_thumb)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_bkg_list_cell)) != null) {

                POI_LIST_BACKGROUND =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_bkg_list_cell)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_font_list_title)) != null) {

                POI_FONT_LIST_TITLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_font_list_title)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_font_list_subtitle)) != null) {

                POI_FONT_LIST_SUBTITLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_font_list_subtitle)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_list_title)) != null) {

                POI_COLOR_LIST_TITLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_list_title)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_list_subtitle)) != null) {

                POI_COLOR_LIST_SUBTITLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.poi_color_list_subtitle)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_size_cell_title)) != null) {

                LIST_SIZE_TITLE =
                    (this.classStyleDescription!!.getDescription(resourceString(R.string.list_size_cell_title)) as Int).toFloat()

                // A per-class corrector that is present and not 0.0 takes priority; otherwise a
                // non-zero global corrector is used. Example: a size of 15 with a corrector of 1.2
                // gives a title size of 18.
                if (this.classStyleDescription!!.getDescription("titleFontSizeCorrector") != null && this.classStyleDescription!!.getDescription(
                        "titleFontSizeCorrector"
                    ) != 0.0
                ) {
                    LIST_SIZE_TITLE =
                        (LIST_SIZE_TITLE * (this.classStyleDescription!!.getDescription("titleFontSizeCorrector") as Double)).toFloat()

                } else if (AppStructure.getInstance()?.globalTitleFontSizeCorrector != 0.0) {

                    LIST_SIZE_TITLE =
                        (LIST_SIZE_TITLE * AppStructure.getInstance()!!.globalTitleFontSizeCorrector).toFloat()

                }
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_size_cell_subtitle)) != null) {

                LIST_SIZE_SUBTITLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_size_cell_subtitle)) as Int
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_file_cell_icon)) != null) {

                LIST_FILE_ICON =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_file_cell_icon)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_file_cell_icon_selected)) != null) {

                LIST_FILE_ICON_SELECTED =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_file_cell_icon_selected)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_scale_type)) != null) {

                IMAGE_SCALE_TYPE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_scale_type)) as Int
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_color)) != null) {

                LIST_SEPARATOR_COLOR =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_color)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_color_active)) != null) {

                LIST_SEPARATOR_COLOR_ACTIVE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_color_active)) as String
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_height)) != null) {

                // The value is turned into a string before parsing, so both the number 2 and the
                // text "2" give 2. A non-integer is logged and the height stays at -1.
                try {
                    LIST_SEPARATOR_HEIGHT =
                        Integer.parseInt(
                            this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_height))
                                .toString()
                        )
                } catch (e: NumberFormatException) {
                    Log.d(TAG, "Structure : separatorHeight is not an integer ( $e )")
                }
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_margin)) != null) {

                IMAGE_MARGIN =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_margin)) as Int
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_style)) != null) {

                SEPARATOR_STYLE =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_separator_style)) as Int
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.hide_favorites_button)) != null) {

                HIDE_FAVORITES_BUTTON =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.hide_favorites_button)) as Boolean
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_radius)) != null) {

                IMAGE_CORNER_RADIUS =
                    this.classStyleDescription!!.getDescription(resourceString(R.string.list_int_image_radius)) as Int
            }

            if (this.classStyleDescription!!.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null) {

                // Only a true value changes the field; false leaves the default false.
                if (this.classStyleDescription!!.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean) {
                    DISPLAY_CHILD_POI_BOTTOM_BAR = true
                }
            }

            // As in POIBaseFragment.initDesign, the design steps run only with a style; the
            // header row's and the bottom bar's below too.
            super.initDesignTitle(view)
            super.initDesignBackground(view)
        }

    }


    override fun initContentViews() {

        // Reads the values passed to the fragment; restrictedTourPOI is checked right after.
        super.initContentValueBundle()

        // Without a POI nothing is built, not even the bottom bar.
        if (restrictedTourPOI != null) {

            val listView: SMAListView = view.findViewById(R.id.father_sons_list)

            val listData = getDataViews()
            // The callback runs for each row. The header row is recognised by identity against the
            // first model built by getDataViews, and every other row is treated as a child POI
            // row.
            listView.initData(
                1,
                listData
            ) { rowView, data ->

                if (data === listData[0]) {

                    // Design steps run only when a style exists, but content steps always run, so
                    // an unstyled header row still gets its image, audio and buttons.
                    if (classStyleDescription != null) super.initDesignImage(rowView)
                    super.initContentValueImage(rowView)
                    super.initContentValueAudioSlideShow()
                    if (classStyleDescription != null) super.initDesignAudio(rowView)
                    super.initAudio(rowView)

                    // Called once the audio views exist, so the audio bar shows its timings right
                    // away.
                    updateAudioBarTimings()

                    // Place the image container beside the buttons or against the parent end
                    val imageContainer =
                        rowView.findViewById<ConstraintLayout>(R.id.poi_image_container)
                    if (imageContainer != null) {
                        (imageContainer.layoutParams as RelativeLayout.LayoutParams).apply {

                            // A true poi_disable_button_overlap places the image container before
                            // the button container (if it exists). A false or missing value aligns
                            // it to the parent's end.
                            if (classStyleDescription?.getDescription(resourceString(R.string.poi_disable_button_overlap)) != null) {

                                if (classStyleDescription!!.getDescription(resourceString(R.string.poi_disable_button_overlap)) as Boolean) {

                                    if (rowView.findViewById<View>(R.id.button_container) != null) {
                                        addRule(RelativeLayout.START_OF, R.id.button_container)
                                        imageContainer.layoutParams = this
                                    }
                                } else {
                                    addRule(RelativeLayout.ALIGN_PARENT_END)
                                    imageContainer.layoutParams = this
                                }
                            } else {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                                imageContainer.layoutParams = this
                            }
                        }
                    }

                    if (classStyleDescription != null) super.initDesignButtons(rowView)
                    super.initContentValueButtons(rowView)
                    super.initContentValuePager(rowView)

                    // The related POIs are listed as rows below, so this button is hidden on this
                    // screen.
                    btnRelatedPoi = rowView.findViewById(R.id.poi_button_related_poi)
                    btnRelatedPoi.visibility = View.GONE

                    val favorites: Button? =
                        rowView.findViewById(R.id.poi_button_favorite)
                    // The favourites button is hidden only when the style asks for it and the
                    // header layout contains the button.
                    if (favorites != null && HIDE_FAVORITES_BUTTON) {
                        favorites.visibility = View.GONE
                    }

                    // Called last in the header branch, after the buttons are set up.
                    initShare(rowView)

                } else {

                    (rowView.findViewById(R.id.row_container) as LinearLayout?).let {

                        // First sets a plain colour or image. For a colour setBackground always
                        // replaces it with a pressed-state drawable; for an image it is replaced
                        // only when both indexes are non-zero.
                        if (POI_LIST_BACKGROUND != null) {
                            if (POI_LIST_BACKGROUND!!.startsWith("#")) {
                                it!!.background = assetManager.getColorDrawable(POI_LIST_BACKGROUND)
                            } else {
                                it!!.background = assetManager.getDrawable(POI_LIST_BACKGROUND)
                            }
                        }

                        if (it != null) {
                            setBackground(restrictedTourPOI.tour_idx, data.id, it)
                        }
                    }
                    (rowView.findViewById(R.id.row_title) as TextView).apply {
                        // The title size, and the font and colour when they are set, are applied
                        // on every bind, so a row shows the values initDesign left.
                        text = data.title
                        setTextSize(LIST_SIZE_TITLE)
                        if (POI_FONT_LIST_TITLE != null) {
                            typeface = assetManager.getTypeFace(POI_FONT_LIST_TITLE!!)
                        } else {
                            // A null font name resets the title to the default typeface.
                            typeface = null
                        }
                        if (POI_COLOR_LIST_TITLE != null) {
                            setTextColor(Color.parseColor(POI_COLOR_LIST_TITLE))
                        }
                    }
                    (rowView.findViewById(R.id.row_subtitle) as TextView).apply {

                        // A null or empty subtitle hides the view. Otherwise the subtitle is
                        // rendered as formatted HTML text.
                        if (data.subtitle != null && data.subtitle.isNotEmpty()) {

                            text =
                                FormattedHtmlText(requireActivity()).getFormattedHtmlText(
                                    data.subtitle
                                )
                            if (POI_FONT_LIST_SUBTITLE != null) {
                                typeface =
                                    assetManager.getTypeFace(POI_FONT_LIST_SUBTITLE!!)
                            }
                            if (POI_COLOR_LIST_SUBTITLE != null) {
                                setTextColor(Color.parseColor(POI_COLOR_LIST_SUBTITLE))
                            }
                        } else {
                            visibility = TextView.GONE
                        }

                    }
                    (rowView.findViewById(R.id.row_image) as ImageView).apply {
                        // The file name passes through Utils.getImageNameToLoad before loading.
                        // The drawable is handed to Glide only while the fragment is attached to
                        // an activity.
                        val rowDrawable = assetManager?.getDrawable(
                            Utils.getImageNameToLoad(
                                data.image,
                                1,
                                assetManager
                            )
                        ) as BitmapDrawable?
                        activity?.let {
                            Glide.with(it)
                                .load(rowDrawable)
                                .into(this)
                        }

                    }
                    (rowView.findViewById(R.id.row_icon) as ImageView).apply {

                        // Every child row gets this same fixed icon asset.
                        setImageDrawable(assetManager.getDrawable("icon_cellule.png"))
                    }

                    // Opens the tapped POI through the view controller that StructureManager picks
                    // for the POI's player type, passing the parent tour index and the child id.
                    rowView.setOnClickListener {

                        val fragmentAnimation: FragmentAnimation
                        val relatedPoisIdx: List<Int>?
                        if (DISPLAY_CHILD_POI_BOTTOM_BAR) {
                            relatedPoisIdx = restrictedTourPOI.related_pois_idx
                            fragmentAnimation = FragmentAnimation.FADE
                        } else {
                            fragmentAnimation = FragmentAnimation.SLIDE_RIGHT
                            relatedPoisIdx = null
                        }

                        (requireActivity() as MainActivity).replaceFragment(
                            StructureManager.getPOIViewController(
                                requireContext(),
                                data.title,
                                AppContent.getInstance()?.getPOI(data.id)!!.player_type,
                                restrictedTourPOI.tour_idx,
                                data.id,
                                relatedPoisIdx
                            ),
                            null,
                            fragmentAnimation
                        )

                        // Ignore further clicks on this row
                        rowView.setOnClickListener(null)

                    }

                    // Tints the separator while the row is pressed. ACTION_DOWN applies the active
                    // colour if one is set. ACTION_UP and ACTION_CANCEL restore the configured
                    // colour, or light grey when none is set. ACTION_UP also calls performClick,
                    // which fires the click listener above.
                    rowView.setOnTouchListener { view, motionEvent ->

                        view.findViewById<View>(R.id.row_separator)
                            ?.let { separator ->

                                when (motionEvent.action) {
                                    MotionEvent.ACTION_DOWN -> {

                                        if (LIST_SEPARATOR_COLOR_ACTIVE != null && LIST_SEPARATOR_COLOR_ACTIVE!!.isNotEmpty()) {

                                            separator.setBackgroundColor(
                                                Color.parseColor(
                                                    LIST_SEPARATOR_COLOR_ACTIVE
                                                )
                                            )
                                        }

                                    }
                                    MotionEvent.ACTION_CANCEL -> {

                                        if (LIST_SEPARATOR_COLOR != null && LIST_SEPARATOR_COLOR!!.isNotEmpty()) {
                                            separator.setBackgroundColor(
                                                Color.parseColor(
                                                    LIST_SEPARATOR_COLOR
                                                )
                                            )
                                        } else {
                                            separator.setBackgroundColor(resources.getColor(R.color.light_grey))
                                        }
                                    }
                                    MotionEvent.ACTION_UP -> {

                                        view.performClick()

                                        if (LIST_SEPARATOR_COLOR != null && LIST_SEPARATOR_COLOR!!.isNotEmpty()) {
                                            separator.setBackgroundColor(
                                                Color.parseColor(
                                                    LIST_SEPARATOR_COLOR
                                                )
                                            )
                                        } else {
                                            separator.setBackgroundColor(resources.getColor(R.color.light_grey))
                                        }
                                        false
                                    }
                                    else -> false
                                }
                            }
                        // The listener always returns false, so the row's own touch handling still
                        // runs after it.
                        false
                    }

                    val separator = rowView.findViewById<View>(R.id.row_separator)
                    if (separator != null) {

                        // For style 1 the separator's start margin is set to the image margin in
                        // pixels, so it lines up with the image card. The colour and height change
                        // only when they are configured.
                        if (SEPARATOR_STYLE == 1) {

                            val sepLayoutParams = separator.layoutParams
                            if (sepLayoutParams is RelativeLayout.LayoutParams) {
                                sepLayoutParams.marginStart = Utils.dpToPx(
                                    requireActivity(),
                                    IMAGE_MARGIN
                                )
                            }

                            if (LIST_SEPARATOR_COLOR != null && LIST_SEPARATOR_COLOR!!.isNotEmpty()) {
                                separator.setBackgroundColor(Color.parseColor(LIST_SEPARATOR_COLOR))
                            }

                            if (LIST_SEPARATOR_HEIGHT != -1) {
                                val layoutParamsTemp =
                                    separator.layoutParams
                                layoutParamsTemp.height =
                                    LIST_SEPARATOR_HEIGHT

                                separator.layoutParams =
                                    layoutParamsTemp
                            }

                        } else {
                            separator.visibility = View.INVISIBLE
                        }
                    }

                    val imageCard = rowView.findViewById<CardView>(R.id.image_card)
                    val imageView = rowView.findViewById<ImageView>(R.id.row_image)

                    // The 96 dp default is written back to the field, so later rows skip this
                    // check.
                    if (IMAGE_SIZE == 0) {
                        IMAGE_SIZE = 96
                    }

                    // The image sizing below runs only when the layout has an image card. Without
                    // it, the row image keeps its layout sizes.
                    if (imageCard != null) {

                        when (IMAGE_SCALE_TYPE) {
                            0 -> imageView.scaleType = ImageView.ScaleType.CENTER_CROP //fill
                            1 -> imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            2 -> imageView.scaleType = ImageView.ScaleType.FIT_START //left
                            else -> imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        }

                        // The separator's height is reserved under the card. When no height is
                        // set, 0.5 dp is converted to pixels.
                        val sepHeight = if (LIST_SEPARATOR_HEIGHT == -1) {
                            Utils.dpToPx(requireActivity(), 0.5f)
                        } else
                            LIST_SEPARATOR_HEIGHT

                        val paramsCard = imageCard.layoutParams as ViewGroup.MarginLayoutParams
                        val imageLayoutParams = imageView.layoutParams
                        paramsCard.apply {
                            // With a margin, the card gets the margin on every side plus the
                            // separator height at the bottom, and the image loses one margin in
                            // each dimension. Example: if dpToPx gives 20 px for 10 dp and 192 px
                            // for 96 dp, the image is 172 by 172 px. With no margin, the image
                            // gets the full size and only an 8 dp end margin.
                            if (IMAGE_MARGIN != 0) {

                                val marginTopLeft =
                                    Utils.dpToPx(requireActivity(), IMAGE_MARGIN)
                                setMargins(
                                    marginTopLeft,
                                    marginTopLeft,
                                    marginTopLeft,
                                    marginTopLeft + sepHeight
                                )
                                imageLayoutParams.apply {
                                    height = Utils.dpToPx(
                                        requireActivity(),
                                        IMAGE_SIZE
                                    ) - marginTopLeft
                                }
                                imageLayoutParams.apply {
                                    width = Utils.dpToPx(
                                        requireActivity(),
                                        IMAGE_SIZE
                                    ) - marginTopLeft
                                }
                            } else {
                                setMargins(
                                    0,
                                    0,
                                    Utils.dpToPx(requireActivity(), 8.0f),
                                    sepHeight
                                )
                                imageLayoutParams.apply {
                                    height = Utils.dpToPx(
                                        requireActivity(),
                                        IMAGE_SIZE
                                    )
                                }
                                imageLayoutParams.apply {
                                    width = Utils.dpToPx(
                                        requireActivity(),
                                        IMAGE_SIZE
                                    )
                                }
                            }
                        }

                        imageCard.apply {
                            layoutParams = paramsCard
                            // The corner radius is given in dp and converted to pixels.
                            radius = Utils.dpToPx(
                                requireActivity(),
                                IMAGE_CORNER_RADIUS
                            ).toFloat()
                        }
                        // The layout params edited above are assigned back so the size change
                        // takes effect.
                        imageView.layoutParams = imageLayoutParams

                    }
                }
            }

            // The bottom bar is set up after the list; its design step runs only when a style
            // exists.
            super.initBottomBar(view)
            if (classStyleDescription != null) super.initDesignBottomBar(view)
        }
    }


    /**
     * Builds the row models for the list. The first model always uses the header layout. Each
     * index in related_pois_idx then adds one default row, in list order, so a repeated index adds
     * a repeated row. An index with no POI adds a row with null title and subtitle and no image.
     */
    private fun getDataViews(): List<SMADataView> {
        var dataView: SMADataView
        val dataViews = ArrayList<SMADataView>()

        // This header model's identity is what the row callback in initContentViews checks.
        dataViews.add(SMADataView(R.layout.list_row_fs_image))

        for (idx in restrictedTourPOI.related_pois_idx) {

            val poi = AppContent.getInstance()?.getPOI(idx)
            dataView = SMADataView(R.layout.list_row_default).apply {
                id = idx
                subtitle = poi?.subtitle
                title = poi?.title
                // The image is set only when the POI has a list photo; otherwise image keeps its
                // default.
                if (poi?.listPhoto() != null) {
                    image = poi.listPhoto().filename
                }
            }

            dataViews.add(dataView)
        }

        return dataViews
    }

    /**
     *
     * Set background
     *
     * @param rowView
     */
    private fun setBackground(tour_idx: Int, idx: Int, rowView: View) {

        // For an image name ending in ".png", the extension is cut at the first dot, and that stem
        // is used for both the normal and the "_active" names. A name without ".png" is used as it
        // is for both.
        val ext = ".png"
        val poiSuffix: String
        val tourSuffix: String
        var backgroundName = POI_LIST_BACKGROUND!!
        var inactiveFile: String
        var activeFile: String
        var activeBase: String? = POI_LIST_BACKGROUND

        tourSuffix = "_tour$tour_idx"

        poiSuffix = "_poi$idx"

        if (backgroundName.startsWith("#")) {
            // A hex colour such as "#RRGGBB" becomes "#ccRRGGBB" for the pressed state: the "cc"
            // alpha byte makes the pressed colour partly transparent. Example: "#FFFFFF" gives
            // "#ccFFFFFF". A colour that already carries an alpha byte has it replaced: "#80FFFFFF"
            // gives "#ccFFFFFF" too.
            val pressedColor = "#cc${backgroundName.split("#")[1].takeLast(6)}"
            rowView.background = assetManager.getStateListDrawable()
                .pressed(pressedColor)
                .inverse(backgroundName)
        } else {

            if (backgroundName.endsWith(ext)) {
                // Example: "cell_bg.png" gives the stem "cell_bg"; "a.b.png" would give just "a".
                backgroundName = backgroundName.split(".")[0]
                activeBase = backgroundName
            }

            // Per-tour and per-POI image variants are only looked up when both indexes are
            // non-zero. Otherwise the row keeps the backgroundName set by the caller.
            if (tour_idx != 0 && idx != 0) {

                // The most specific existing file wins. Example: with "cell_bg.png", tour 3 and
                // POI 7, the lookup tries "cell_bg_tour3_poi7.png", then "cell_bg_poi7.png", then
                // "cell_bg_tour3.png", and falls back to "cell_bg.png". The pressed image adds
                // "_active" before ".png", for example "cell_bg_tour3_poi7_active.png". Only the
                // normal file is checked for existence.
                when {
                    assetManager.exists(backgroundName + tourSuffix + poiSuffix + ext) -> {
                        inactiveFile = backgroundName + tourSuffix + poiSuffix + ext
                        activeFile = activeBase + tourSuffix + poiSuffix + "_active" + ext
                    }
                    assetManager.exists(backgroundName + poiSuffix + ext) -> {
                        inactiveFile = backgroundName + poiSuffix + ext
                        activeFile = activeBase + poiSuffix + "_active" + ext
                    }
                    assetManager.exists(backgroundName + tourSuffix + ext) -> {
                        inactiveFile = backgroundName + tourSuffix + ext
                        activeFile = activeBase + tourSuffix + "_active" + ext
                    }
                    else -> {
                        inactiveFile = backgroundName + ext
                        activeFile = activeBase + "_active" + ext
                    }
                }

                // The pressed state shows the active file; every other state shows the normal
                // file.
                rowView.background =
                    assetManager.getStateListDrawable()
                        .pressed(activeFile)
                        .inverse(inactiveFile)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After the base teardown, clears the reference to the inflated layout so the fragment no
        // longer holds the old view hierarchy.
        view = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Android calls this only when the activity handles configuration changes itself.
        // Landscape is then answered by asking for portrait again, so this screen stays in
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

}
