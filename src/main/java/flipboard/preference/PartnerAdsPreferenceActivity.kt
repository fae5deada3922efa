/*
 * Shows FlintDebugFragment under the main settings title, reusing the preferences layout and
 * toolbar setup. launch starts it with FLAG_ACTIVITY_NEW_TASK so a non-Activity context can open
 * it.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import app.debug.FlintDebugFragment
import res.IdRes
import res.LayoutRes
import res.StringRes

class PartnerAdsPreferenceActivity : FlipboardActivity() {

    override val pageName: String
        get() = "partner_ads_settings"

    private lateinit var toolbar: FLToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preferences)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleAutoSize()
        setSupportActionBar(toolbar)
        toolbar.setTitle(StringRes.settings_title)

        val targetScreen = FlintDebugFragment()

        // Unlike FLPreferenceActivity, this replace runs on every onCreate, including after
        // recreation, so a restored fragment is swapped for a new instance.
        supportFragmentManager.beginTransaction()
                .replace(IdRes.fragment_container, targetScreen)
                .commit()
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, PartnerAdsPreferenceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
