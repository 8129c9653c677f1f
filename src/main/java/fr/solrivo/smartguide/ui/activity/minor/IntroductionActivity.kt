package fr.solrivo.smartguide.ui.activity.minor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.SharedPref

/**
 * Introduction du premier lancement : titre et image de la structure, un texte de présentation,
 * puis « Passer » ou « Commencer » vers l'écran principal.
 */
class IntroductionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        findViewById<TextView>(R.id.introduction_title).text = AppStructure.getInstance()?.title
        // The image comes from this session's asset manager, using the structure's
        // backgroundSplash name.
        findViewById<ImageView>(R.id.introduction_image).setImageDrawable(assetManager.getDrawable(AppStructure.getInstance()?.backgroundSplash))
        findViewById<View>(R.id.introduction_skip).setOnClickListener { endIntroduction() }
        // Skip and start do the same thing.
        findViewById<View>(R.id.introduction_start).setOnClickListener { endIntroduction() }
    }

    // Passée ou terminée, l'introduction n'est plus proposée : le splash lit first_launch
    private fun endIntroduction() {
        SharedPref.write("first_launch", false)
        startActivitySmartGuide("MainActivity", Bundle(), appSessionIdx, true)
    }
}
