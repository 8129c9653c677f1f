/*
 * Shows the splash screen and picks the next screen. In situ, it goes straight to BatteryActivity.
 * With more than one locale, it shows a language dialog instead, and the dialog's callback opens
 * MainActivity in the new app session. Otherwise it loads the splash image, and either a tap or a
 * 5-second timer opens the next screen. The shared cancelRunnable flag lets only the first of the
 * tap, the timer or a double back press act.
 */
package fr.solrivo.smartguide.ui.activity

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager
import fr.solrivo.smartguide.utils.EmbeddedApplicationManager.EmbeddedApplicationInterface
import fr.solrivo.smartguide.utils.SharedPref

class SplashActivity : BaseActivity() {
    /**
     * Delay in milliseconds before the timer leaves the splash.
     */
    private val splashScreenDuration = 5000
    private var mHandler: Handler? = null
    private var mRunnable: Runnable? = null
    /**
     * Set by whichever of tap, timer or double back press runs first, so the other two open
     * nothing more.
     */
    private var cancelRunnable = false
    private var doubleBackToExitPressedOnce = false
    private var splashImage: ImageView? = null
    /**
     * Stays true unless the splash path below reads it from SharedPref.
     */
    private var firstLaunch = true
    private val sharedPrefFirstLaunch = "first_launch"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initContentViews()
    }

    private fun initContentViews() {
        // Checked before the locales, so an in-situ app never shows the language dialog or the
        // splash image.
        if (AppDescription.getInstance()?.isInSitu()!!) {
            startActivitySmartGuide("BatteryActivity")
            return
        }
        AppDescription.getInstance()?.locales?.let { locales ->
            if (locales.size > 1) {
                val embeddedApplicationManager = EmbeddedApplicationManager(this, appSession, assetManager, object : EmbeddedApplicationInterface {
                    override fun onLocalisedAppCreated(newAppSessionIdx: Int) {
                        this@SplashActivity.startActivitySmartGuide("MainActivity", Bundle(), newAppSessionIdx, true)
                    }
                })
                embeddedApplicationManager.showLanguageDialog()
                return
            }
        }

        splashImage = findViewById(R.id.splash_image)
        // backgroundSplash is a name from the app structure that the asset manager resolves to a
        // drawable.
        val imgSrc = assetManager.getDrawable(AppStructure.getInstance()?.backgroundSplash)
        splashImage?.let {
            Glide.with(this)
                    .load(imgSrc)
                    .into(it)
        }

        SharedPref.init(applicationContext)
        // True is passed as the default, so a missing key counts as a first launch.
        firstLaunch = SharedPref.read(sharedPrefFirstLaunch, true)

        // Same choice as the timer, in this order: IntroductionActivity when it is enabled on a
        // first launch, then the TwoStepsPackageActivity action, then MainActivity.
        splashImage?.setOnClickListener {
            if (!cancelRunnable) {
                if (AppStructure.getInstance()?.isIntroductionActivity!! && firstLaunch) {
                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                } else if (AppStructure.getInstance()?.action == "TwoStepsPackageActivity") {
                    AppStructure.getInstance()?.action?.let{
                        startActivitySmartGuide(it)
                    }
                } else {
                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                }
            }
            cancelRunnable = true
        }

        mHandler = Handler()
        mRunnable = Runnable {
            if (!cancelRunnable) {
                if (AppStructure.getInstance()?.isIntroductionActivity!! && firstLaunch) {
                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.minor.IntroductionActivity")
                } else if (AppStructure.getInstance()?.action == "TwoStepsPackageActivity") {
                    AppStructure.getInstance()?.action?.let {
                        startActivitySmartGuide(it)
                    }
                } else {
                    startActivitySmartGuide("fr.solrivo.smartguide.ui.activity.MainActivity")
                }
            }
            cancelRunnable = true
        }

        // Posted only after the tap listener is set, so either one can win the race.
        mHandler!!.postDelayed(mRunnable as Runnable, splashScreenDuration.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash destroyed before its delay (rotation, system) leaves no timer behind: the one
        // of its next instance, if any, opens the next screen.
        mRunnable?.let { mHandler?.removeCallbacks(it) }
    }

    /**
     * Every exit through this method finishes the splash with a fade, so back never returns to it.
     */
    private fun startActivitySmartGuide(action: String?) {
        startActivitySmartGuide(action, Bundle(), appSessionIdx)
        overridePendingTransition(R.anim.enter_fade_in, R.anim.exit_fade_out)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // Stops the pending timer from opening a screen after the user has chosen to leave.
            cancelRunnable = true
            super.onBackPressed()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, this.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show()

        // A second back press within 2000 ms leaves the app; after that, the count starts over.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

}
