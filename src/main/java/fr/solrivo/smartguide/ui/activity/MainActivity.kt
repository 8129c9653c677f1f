package fr.solrivo.smartguide.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.fragment.PagerTabFragment
import fr.solrivo.smartguide.utils.ActionFinder
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

/**
 * Activité principale : une barre d'outils au-dessus de l'écran racine de la structure
 * (PagerTabActivity : les onglets), puis des écrans ouverts par replaceFragment, chacun avec son
 * titre et son bouton d'action dans la barre d'outils.
 */
class MainActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private var actionViewController: ViewControllerDescription? = null

    // Titre et bouton d'action de chaque écran quitté par replaceFragment, rendus au retour
    private val toolbarStates = ArrayList<Pair<CharSequence?, ViewControllerDescription?>>()

    val sessionIdx: Int
        get() = appSessionIdx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        // Session colours must be accepted by Color.parseColor (for example "#RRGGBB" or
        // "#AARRGGBB"), or it throws IllegalArgumentException.
        toolbar.setBackgroundColor(Color.parseColor(appSession.BACKGROUND_NAVBAR))
        toolbar.setTitleTextColor(Color.parseColor(appSession.COLOR_TITLE))
        window.statusBarColor = Color.parseColor(appSession.COLOR_STATUS_BAR)
        // Keeps toolbarStates the same size as the back stack. When several entries are popped at
        // once, the last entry removed is the state of the screen returned to, so that state is
        // what stays shown.
        supportFragmentManager.addOnBackStackChangedListener {
            while (toolbarStates.size > supportFragmentManager.backStackEntryCount) {
                val (title, action) = toolbarStates.removeAt(toolbarStates.size - 1)
                toolbar.title = title
                initActionButton(action)
            }
        }

        // On recreation the fragment manager restores the fragments itself; only the first
        // creation installs the root screen.
        if (savedInstanceState == null) {
            val structure = AppStructure.getInstance()!!
            if (structure.action == "PagerTabActivity") {
                val fragment: Fragment = PagerTabFragment()
                // The fragment needs this activity's session, not session 0.
                fragment.arguments = Bundle().apply { putInt("extra_app_session_idx", appSessionIdx) }
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
            } else {
                // The root screen is not added to the back stack, so back from it leaves the
                // activity.
                structure.getViewControllerDescription(structure.viewControllers[0])?.let { replaceFragment(it, null, null, false) }
            }
        }
    }

    /**
     * Ouvre l'écran décrit par vcd (son action est résolue par ActionFinder), avec le POI donné,
     * l'animation demandée et, si addToBackStack, un retour vers l'écran courant.
     */
    @JvmOverloads
    fun replaceFragment(vcd: ViewControllerDescription, rtp: RestrictedTourPOI? = null, anim: FragmentAnimation? = null, addToBackStack: Boolean = true) {
        // A null or unknown action returns without changing the screen or the toolbar.
        val className = ActionFinder.getInstance().getAction(vcd.action ?: return) ?: return
        // The resolved class must be a Fragment with a public no-argument constructor.
        val fragment = Class.forName(className).newInstance() as Fragment
        fragment.arguments = Bundle().apply {
            putSerializable("extra_view_controller", vcd)
            rtp?.let { putSerializable("extra_restricted_tour_poi", it) }
            putInt("extra_app_session_idx", appSessionIdx)
        }
        val transaction = supportFragmentManager.beginTransaction()
        when (anim) {
            // The same animations are used for the pop, so back mirrors the forward transition.
            FragmentAnimation.FADE -> transaction.setCustomAnimations(R.anim.enter_fade_in, R.anim.exit_fade_out, R.anim.enter_fade_in, R.anim.exit_fade_out)
            FragmentAnimation.SLIDE_RIGHT -> transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            else -> {}
        }
        transaction.replace(R.id.fragment_container, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(vcd.action)
            // Saved before the title and action button change below; the back stack listener
            // restores it on pop.
            toolbarStates.add(Pair(toolbar.title, actionViewController))
        }
        transaction.commit()
        // commit is asynchronous, so the toolbar already shows the new screen before its fragment
        // is attached.
        setToolbarTitle(null, vcd.getTitle(this))
        initActionButton(vcd.getRightActionViewController(this))
    }

    /**
     * logo : fichier d'image affiché devant le titre (aucun si null).
     */
    fun setToolbarTitle(logo: String?, title: String?) {
        // A null logo removes any logo left by the previous screen.
        toolbar.logo = logo?.let { assetManager.getDrawable(it) }
        toolbar.title = title ?: ""
    }

    /**
     * Bouton à droite de la barre d'outils ouvrant l'écran vcd ; aucun bouton si vcd est null.
     */
    fun initActionButton(vcd: ViewControllerDescription?) {
        actionViewController = vcd
        // Cleared first, so a screen without a right action shows no button left over from the
        // previous one.
        toolbar.menu.clear()
        vcd ?: return
        toolbar.menu.add(vcd.getTitle(this)).apply {
            icon = assetManager.getDrawable(vcd.getIconFile(this@MainActivity))
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener {
                // Opens the target with a back stack entry and no animation.
                replaceFragment(vcd)
                true
            }
        }
    }
}
