/*
 * Shows the battery level and charge state, read once at creation. The continue button opens the
 * main screen on the same session and closes this activity.
 */
package fr.solrivo.smartguide.ui.activity.minor

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.base.BaseActivity

/**
 * Mode in situ : niveau de la batterie et état de charge de l'appareil, puis l'écran principal.
 */
class BatteryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery)
        // L'intent collant donne l'état courant sans attendre de diffusion
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The level is scaled to a percentage: a level of 45 on a scale of 50 gives 45*100/50 =
        // 90. Integer division truncates the result, and with no battery intent the level is 0.
        val level = battery?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / it.getIntExtra(BatteryManager.EXTRA_SCALE, 100) } ?: 0
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging, and a missing status (-1 or null) counts as not
        // charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        findViewById<TextView>(R.id.battery_level).text = getString(R.string.BATTERY_LEVEL, level)
        findViewById<TextView>(R.id.battery_charging).setText(if (charging) R.string.BATTERY_CHARGING else R.string.BATTERY_NOT_CHARGING)
        findViewById<View>(R.id.battery_continue).setOnClickListener {
            startActivitySmartGuide("MainActivity", Bundle(), appSessionIdx, true)
        }
    }
}
