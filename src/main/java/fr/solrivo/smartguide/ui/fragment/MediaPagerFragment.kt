/*
 * Builds a swipeable gallery of image pages for one restricted tour POI, with previous and next
 * arrows and a page counter in the MainActivity toolbar. onCreateView inflates the layout and runs
 * initContentViews. That method reads the POI and an optional view-controller description from the
 * arguments, creates one MediaImageFragment per matching image media, hands them to the pager and
 * wires up the arrows. Page selection and arrow clicks both go through updateUI, which dims the
 * arrow at either end to half opacity. onViewClicked, the MediaImageListener callback, toggles the
 * arrows and asks every image page to refresh.
 */
package fr.solrivo.smartguide.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

/**
 * ViewController used to display a pager of images.
 *
 * To instantiate a Fragment of this class, you'll need to use the ViewControllerDescription and pass it to the extras
 *
 * Your ViewControllerDescription can have these attributes :
 * - R.string.media_pager_position : Int corresponding to the start position (default 0)
 * - R.string.media_pager_display_only_additional_medias : Boolean, show only additional medias (default true)
 *
 * @constructor
 *  Generate the MediaPagerFragment
 */
class MediaPagerFragment : BaseFragment(), MediaImageFragment.MediaImageListener
{
    private var currentView                     : View?                     = null
    private var pager                           : SMAViewPager?             = null
    private var previousImage                   : ImageView?                = null
    private var nextImage                       : ImageView?                = null
    private var background                      : LinearLayout?             = null

    private var restrictedTourPOI               : RestrictedTourPOI?        = null
    private var viewController                  : ViewControllerDescription? = null

    private var defaultPosition                 = 0
    // Tracks whether the arrows are currently shown; only onViewClicked flips it.
    private var isUIVisible                     = true
    private var displayOnlyAdditionalMedias     = true
    // Pages in the same order as the POI's media_roles; its size drives the counter text, the
    // offscreen limit and whether arrows appear at all.
    private val fragmentList                    = ArrayList<Fragment>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        currentView = inflater.inflate(R.layout.fragment_media_pager, container, false)
        initDesign(javaClass.simpleName)
        initContentViews()

        return currentView
    }

    override fun initContentViews()
    {
        // The POI extra is cast as non-null, while the view-controller extra may be absent.
        // Without it, the start position stays 0 and only additional medias are shown.
        arguments?.let {
            restrictedTourPOI = it.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI

            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription?
            viewController?.let {
                // A description holding 2 under the position key makes the pager open on the third
                // page; a missing key falls back to 0.
                defaultPosition = if (viewController!!.getDescription(resourceString(R.string.media_pager_position)) != null) {
                    viewController!!.getDescription(resourceString(R.string.media_pager_position)) as Int
                } else {
                    0
                }
                displayOnlyAdditionalMedias = if (viewController?.getDescription(resourceString(R.string.media_pager_display_only_additional_medias)) != null) {
                    viewController!!.getDescription(resourceString(R.string.media_pager_display_only_additional_medias)) as Boolean
                } else {
                    true
                }
            }
        }

        background = currentView?.findViewById(R.id.background)

        restrictedTourPOI?.let {
            for (role in it.medias_roles) {
                // With the flag true, only additional roles pass; with it false, additional and
                // player roles pass. For example, roles [player image, additional image] give 1
                // page when true and 2 pages when false.
                if ((displayOnlyAdditionalMedias && role.role == Media.MediaRoleType.MediaRoleAdditional)
                    || (!displayOnlyAdditionalMedias && (role.role == Media.MediaRoleType.MediaRoleAdditional || role.role == Media.MediaRoleType.MediaRolePlayer))) {
                    // Non-image medias are dropped even when their role matches, so the page count
                    // can be lower than the number of matching roles.
                    if (role.media.media_category == Media.MediaCategory.MediaCategoryImage) {
                        AnalyticsUtils.get().sendMediaOpen("" + role.media_idx, "image")
                        val bundle = Bundle()
                        // Each page gets its own description, built from the POI title and that
                        // media's index, plus the session index.
                        bundle.putSerializable("extra_view_controller", StructureManager.getMediaImageViewController(requireContext(), restrictedTourPOI!!.title, role.media_idx))
                        bundle.putInt("extra_app_session_idx", appSessionIdx)

                        val fragment = MediaImageFragment()
                        fragment.arguments = bundle

                        fragmentList.add(fragment)
                    }
                }
            }

            // Starts as "1/N"; with no matching images this reads "1/0".
            var pageNumber = "1/" + fragmentList.size
            (activity as MainActivity).setToolbarTitle(null, pageNumber)

            pager = currentView?.findViewById(R.id.pager)
            // Passes childFragmentManager, so the page fragments are nested under this fragment
            // rather than the activity.
            pager?.fragmentManager(childFragmentManager)?.setFragments(fragmentList)?.create()
            pager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    updateUI(position, pager!!.adapter!!.count)
                    // Converts the 0-based position to 1-based: position 0 of 3 images shows
                    // "1/3".
                    pageNumber = (position + 1).toString() + "/" + fragmentList.size
                    (activity as MainActivity).setToolbarTitle(null, pageNumber)
                }
            })
            pager?.currentItem = defaultPosition
            // A limit of size - 1 keeps every page attached, so 5 images give a limit of 4.
            pager?.offscreenPageLimit = fragmentList.size - 1

            previousImage = currentView?.findViewById(R.id.previousImage)
            previousImage?.let {
                // Arrows are shown only for more than one page; if the arrow asset can't be
                // loaded, the drawable is null and the arrow is hidden instead.
                if (fragmentList.size > 1) {
                    it.setImageDrawable(assetManager.getDrawable("gallery_previous_image.png")?.density(3))

                    it.visibility = View.VISIBLE
                    if (it.drawable == null) {
                        it.visibility = View.GONE
                    } else {
                        // Opening on the first page starts the previous arrow dimmed.
                        if (defaultPosition == 0) {
                            it.alpha = 0.5F
                        }
                        it.setOnClickListener {
                            // Steps back one page, dims this arrow on reaching page 0 and always
                            // restores the next arrow, since moving back leaves at least one page
                            // ahead.
                            if (pager!!.currentItem > 0) {
                                var currentPosition = pager!!.currentItem - 1

                                if (currentPosition == 0) {
                                    previousImage!!.alpha = 0.5F
                                }
                                nextImage?.alpha = 1.0F
                                pager?.currentItem = currentPosition
                                updateUI(currentPosition, pager!!.adapter!!.count)
                            }
                        }
                    }
                } else {
                    it.visibility = View.GONE
                }
            }

            nextImage = currentView?.findViewById(R.id.nextImage)
            nextImage?.let {
                if (fragmentList.size > 1) {
                    it.setImageDrawable(assetManager.getDrawable("gallery_next_image.png")?.density(3))

                    if (it.drawable == null) {
                        it.visibility = View.GONE
                    } else {
                        // Opening on the last page, index size - 1, starts the next arrow dimmed.
                        if (defaultPosition == fragmentList.size - 1) {
                            it.alpha = 0.5F
                        }
                        it.visibility = View.VISIBLE
                        it.setOnClickListener {
                            // Steps forward only while a page remains ahead; updateUI then sets
                            // the alpha of both arrows for the new position.
                            if (pager!!.currentItem < pager!!.adapter!!.count - 1) {
                                var currentPosition = pager!!.currentItem + 1

                                pager?.currentItem = currentPosition
                                updateUI(currentPosition, pager!!.adapter!!.count)
                            }
                        }
                    }
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Update UI
     *
     * @param currentPage Current page
     * @param totalPages Number of total pages
     */
    private fun updateUI(currentPage: Int, totalPages: Int)
    {
        // Does nothing for a single page or if either arrow view wasn't found. With 3 pages: page
        // 0 dims previous, page 2 dims next, page 1 leaves both at full opacity.
        if (totalPages > 1 && nextImage != null && previousImage != null) {
            if (currentPage == 0) {
                previousImage!!.alpha = 0.5F
                nextImage!!.alpha = 1.0F
            } else if (currentPage == totalPages - 1) {
                nextImage!!.alpha = 0.5F
                previousImage!!.alpha = 1.0F
            } else {
                previousImage!!.alpha = 1.0F
                nextImage!!.alpha = 1.0F
            }
        }
    }

    override fun onViewClicked(isUIVisible: Boolean)
    {
        // Hides both arrows only when both views exist; otherwise the flag stays unchanged and the
        // next call tries hiding again.
        if (this.isUIVisible) {
            previousImage?.let {
                if (nextImage != null) {
                    it.visibility = View.GONE
                    nextImage!!.visibility = View.GONE

                    this.isUIVisible = false
                }
            }
        } else {
            previousImage?.let {
                if (nextImage != null) {
                    // an arrow hidden from the start (one image, or no arrow art) stays hidden
                    if (fragmentList.size > 1 && it.drawable != null) it.visibility = View.VISIBLE
                    if (fragmentList.size > 1 && nextImage!!.drawable != null) nextImage!!.visibility = View.VISIBLE

                    this.isUIVisible = true
                }
            }
        }

        // Every MediaImageFragment page is refreshed after each toggle, not only the visible one.
        for (fragment in fragmentList) {
            if (fragment is MediaImageFragment) {
                fragment.updateUi()
            }
        }
    }
    // Left empty; onCreateView calls it before initContentViews, so any setup placed here runs
    // before the arguments are read.
    override fun initDesign(classPath: String) {
    }
}
