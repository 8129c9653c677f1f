/*
 * Shows a row of tabs over a pager that cannot be swiped, styled from the class style description
 * found under TAG and filled with pages from StructureManager. Each onStart runs initDesign and
 * then initContentViews, which rebuild the tabs and pager and go back to the page saved in
 * onPause. When a page is selected, currentViewController is updated and the host MainActivity's
 * toolbar title and action button are reset. Pages whose action is "FlipFragment" leave both
 * unchanged. Tapping a tab moves the pager and sends a tab-open analytics event.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.pager.SMAViewPager
import fr.solrivo.smartguide.ui.components.tab.SMATabLayout
import fr.solrivo.smartguide.ui.components.tab.SMATabMode
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.AnalyticsUtils
import fr.solrivo.smartguide.utils.StructureManager

class PagerTabFragment : BaseFragment() {

	/* CLASS MEMBERS */
	private val TAG = "PagerTabActivity"

	private var tab: SMATabLayout? = null
	private var pager: SMAViewPager? = null

	/**
	 * Saved in onPause and read by the next initContentViews to reopen the same page; it is 0 on
	 * first display.
	 */
	private var currentPagerPosition: Int = 0
	
	/**
	 * Set in onPause unless the current page is a "FlipFragment", and cleared on the next page
	 * selection. While it is set, the first selection after a restart on a page other than 0
	 * leaves the toolbar alone.
	 */
	private var hasPaused: Boolean = false

	private var currentViewController: ViewControllerDescription? = null

	/**
	 * These defaults stay in effect for any key the style description lacks. A background that
	 * starts with "#" is parsed as a colour, and any other value is used as the name of an asset
	 * drawable.
	 */
	private var TAB_BACKGROUND = "#FFFFFF"
	private var FONT_TAB_TITLE = ""

	private var COLOR_TAB_TITLE_UNSELECTED = "#000000"
	private var COLOR_TAB_TITLE_SELECTED = "#FFFFFF"
	/**
	 * Read from the style description with an Int cast, so a value stored with another type throws
	 * ClassCastException.
	 */
	private var SIZE_TAB_TITLE = 10

	private var COLOR_TAB_SELECTOR = "#000000"
	private var TAB_SELECTOR_HEIGHT: Int = 0

	private var currentView: View? = null
	private var classStyleDescription: ClassStyleDescription? = null

	/* LIFECYCLE */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		currentView = inflater.inflate(R.layout.fragment_pager_tab, container, false)

		return currentView
	}

	override fun onStart() {
		super.onStart()

		// initDesign must run first because the tab text size and title colours it sets are read
		// when initContentViews builds the tabs.
		initDesign(TAG)
		initContentViews()
	}

	override fun onPause() {
		super.onPause()

		currentPagerPosition = pager?.currentItem!!

		if (currentViewController?.action != "FlipFragment")
			hasPaused = true
	}
	
	/* CORE */
	override fun initContentViews() {
		tab = currentView!!.findViewById<View>(R.id.tab) as SMATabLayout
		pager = currentView!!.findViewById<View>(R.id.pager) as SMAViewPager

		val fragments = StructureManager.getFragmentList(context, appSessionIdx)
		currentViewController = fragments[currentPagerPosition].arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

		pager?.fragmentManager(childFragmentManager)?.setFragments(fragments)?.create()

		// For example, if the fragment paused on page 2, the post runs setCurrentItem(2) after
		// this method has added the page listener below. onPageSelected(2) then sees hasPaused set
		// and a saved position that is not 0, so it leaves the toolbar as it is. Page 0 gets no
		// selection event here, so its title and action button are set directly.
		if (currentPagerPosition == 0) {
			setToolbarTitle()
			initActionButton()
		} else {
			pager?.postDelayed({
				pager?.setCurrentItem(currentPagerPosition, false)
			},1)
		}

		// onStart runs again on the same view after a stop: the listeners of the earlier run go, so
		// each page change and tab tap is handled, and reported, once
		pager?.clearOnPageChangeListeners()
		tab?.clearOnTabSelectedListeners()
		pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
			override fun onPageScrollStateChanged(state: Int) {}

			override fun onPageSelected(position: Int) {
				// Indexes the list captured by this run of initContentViews, so a page position
				// maps to the fragment that was created at that same position.
				currentViewController = fragments[position].arguments?.getSerializable("extra_view_controller") as ViewControllerDescription

				if (currentPagerPosition == 0 || !hasPaused) {
					setToolbarTitle()
					initActionButton()
				}

				hasPaused = false

				// Hides the soft keyboard on every page change; any failure is only printed.
				try {
					(activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentView?.windowToken, 0)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		})

		// With swiping off, pages change only through tab taps or setCurrentItem.
		pager?.swipeable(false)

		tab?.titles(getTabTitles())?.icons(getIconList())?.stateListColorTitle(assetManager.stateListColor.selected(COLOR_TAB_TITLE_SELECTED).inverse(COLOR_TAB_TITLE_UNSELECTED))?.viewPager(pager)?.textSize(SIZE_TAB_TITLE)?.create(SMATabMode.VERTICAL)

		tab?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
			override fun onTabReselected(tab: TabLayout.Tab) {}
			override fun onTabUnselected(tab: TabLayout.Tab) {}

			override fun onTabSelected(tab: TabLayout.Tab) {
				pager?.setCurrentItem(tab.position, false)

				// The title reported to analytics comes from AppStructure.viewControllers at the
				// tab's position, not from the tab's own text.
				val viewControllerIdx = AppStructure.getInstance()?.viewControllers!![tab.position]
				val tabTitle = AppStructure.getInstance()?.getViewControllerDescription(viewControllerIdx)!!.getTabTitle(activity)
				AnalyticsUtils.get().sendTabOpen(tabTitle, tab.position)
			}
		})

		// This runs on every onStart, so tab 0 is reported as opened even when the pager goes back
		// to another page.
		val viewControllerIdx = AppStructure.getInstance()?.viewControllers!![0]
		val tabTitle = AppStructure.getInstance()?.getViewControllerDescription(viewControllerIdx)!!.getTabTitle(activity)
		AnalyticsUtils.get().sendTabOpen(tabTitle, 0)
	}

	override fun initDesign(classPath: String) {
		// The fields are not reset, so values loaded on an earlier onStart remain when the
		// description is missing or lacks a key.
		classStyleDescription = AppStructure.getInstance()?.getClassStyleDescription(classPath)

		classStyleDescription?.let {
			if (classStyleDescription?.getDescription(resourceString(R.string.tab_bkg_tab_bar)) != null)
				TAB_BACKGROUND = classStyleDescription?.getDescription(resourceString(R.string.tab_bkg_tab_bar)) as String

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_font_tab_title)) != null)
				FONT_TAB_TITLE = classStyleDescription?.getDescription(resourceString(R.string.tab_font_tab_title)) as String

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) != null)
				COLOR_TAB_TITLE_UNSELECTED = classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_unselected)) as String

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_selected)) != null)
				COLOR_TAB_TITLE_SELECTED = classStyleDescription?.getDescription(resourceString(R.string.tab_color_tab_title_selected)) as String

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_size_tab_title)) != null)
				SIZE_TAB_TITLE = classStyleDescription?.getDescription(resourceString(R.string.tab_size_tab_title)) as Int

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_color_selector)) != null)
				COLOR_TAB_SELECTOR = classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_color_selector)) as String

			if (classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_height_selector)) != null)
				TAB_SELECTOR_HEIGHT = classStyleDescription?.getDescription(resourceString(R.string.tab_bottom_height_selector)) as Int
		}

		// Looked up here because initContentViews, which also assigns tab, has not run yet.
		tab = currentView?.findViewById<View>(R.id.tab) as SMATabLayout?

		if (TAB_BACKGROUND.startsWith("#"))
			tab?.setBackgroundColor(Color.parseColor(TAB_BACKGROUND))
		else
			tab?.setBackground(assetManager.getDrawable(TAB_BACKGROUND) as Drawable)

		tab?.typeFace(assetManager.getTypeFace(FONT_TAB_TITLE))
		tab?.setSelectedTabIndicatorHeight(TAB_SELECTOR_HEIGHT)
		tab?.setSelectedTabIndicatorColor(Color.parseColor(COLOR_TAB_SELECTOR))
	}

	private fun getTabTitles(): List<String> {
		val list = mutableListOf<String>()

		for (viewControllerDescription in StructureManager.getOrderedViewControllers(context, true))
			list.add(viewControllerDescription.getTabTitle(activity))

		return list
	}

	private fun getIconList(): List<Drawable> {
		val list = mutableListOf<Drawable>()

		// Builds one icon per view controller, in the same order getTabTitles uses.
		for (viewControllerDescription in StructureManager.getOrderedViewControllers(context, true)) {
			val states = StateListDrawable()

			if (assetManager.exists(viewControllerDescription.getSelectedIconFile(activity)))
				states.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(viewControllerDescription.getSelectedIconFile(activity)) as Drawable)
			else
				states.addState(intArrayOf(android.R.attr.state_selected), assetManager.getDrawable(viewControllerDescription.getIconFile(activity)) as Drawable)

			// The empty state set matches any state. It is added after the selected state because
			// StateListDrawable uses the first entry that matches.
			states.addState(intArrayOf(), assetManager.getDrawable(viewControllerDescription.getIconFile(activity)) as Drawable)

			list.add(states)
		}

		return list
	}

	private fun initActionButton() {
		// For a "FlipFragment" page neither branch runs, so the activity's action button stays as
		// it was. Otherwise the button gets the right action view controller, or null when there
		// is none.
		if (currentViewController != null && currentViewController!!.action != "FlipFragment" && currentViewController!!.getRightActionViewController(activity?.applicationContext) != null)
			(activity as MainActivity).initActionButton(currentViewController!!.getRightActionViewController(activity?.applicationContext))
		else if (currentViewController?.action != "FlipFragment")
			(activity as MainActivity).initActionButton(null)
	}

	private fun setToolbarTitle() {
		if (currentViewController?.action != "FlipFragment")
			(activity as MainActivity).setToolbarTitle(null, currentViewController?.getTitle(activity))
	}

}
