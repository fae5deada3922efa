/*
 * Hosts the settings screens. launch opens the main settings, and launchTo passes a TargetScreen
 * ordinal as an extra, which onCreate maps back to choose both the toolbar title and the
 * PreferenceFragmentCompat placed in the fragment container. The toolbar title is the shared
 * state: onPreferenceStartFragment sets it to the tapped preference's title, resetTitleIfRoot
 * restores the main title once the back stack empties, and onSaveInstanceState stores it so a
 * recreated activity shows it again.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.debug.EditionSettingsFragment
import app.debug.PushNotificationSettingsFragment
import app.debug.SettingsFragment
import app.debug.WidgetSettingsFragment
import res.IdRes
import res.LayoutRes
import res.StringRes
import ads.nativead.ActivityResults

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override val pageName: String
        get() = "settings"

    override fun onSupportNavigateUp(): Boolean {
        // A pushed settings sub-screen is popped first; only with an empty back stack does
        // up-navigation fall through to the default behaviour.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        toolbar.title = pref.title
        // Only the title is changed here; returning false reports that this callback did not
        // itself perform the navigation.
        return false
    }

    /**
     * Assigned in onCreate; the callbacks and onSaveInstanceState read it, so they rely on
     * onCreate having run first.
     */
    private lateinit var toolbar: FLToolbar

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to ActivityResults with the "settings" label after the default
        // handling.
        ActivityResults.handleActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preferences)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleAutoSize()
        setSupportActionBar(toolbar)

        // An out-of-range ordinal yields null and falls back to the main settings
        val targetScreen = TargetScreen.values().getOrNull(
                intent.extras?.getInt(EXTRA_TARGET_SCREEN_KEY, TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal)

        when (targetScreen) {
            TargetScreen.PushNotifications -> toolbar.setTitle(StringRes.settings_push_notifications)
            TargetScreen.Widget -> toolbar.setTitle(StringRes.settings_widget)
            TargetScreen.ReduceDataUsage -> toolbar.setTitle(StringRes.settings_reduce_data_usage)
            TargetScreen.RegionalEditions -> toolbar.setTitle(StringRes.settings_regional_editions)
            else -> {
                toolbar.setTitle(StringRes.settings_title)
                // Only the main screen listens to the back stack, so a title changed by a
                // preference tap reverts to the main title once that sub-screen is popped.
                supportFragmentManager.addOnBackStackChangedListener { resetTitleIfRoot() }
            }
        }

        // On a fresh start the fragment is created and the enter usage event is sent once; after
        // recreation the fragment manager restores the fragment itself, so only the saved title is
        // reapplied.
        if (savedInstanceState == null) {
            val fragment: PreferenceFragmentCompat = when (targetScreen) {
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.ReduceDataUsage -> ReduceDataSettingsFragment()
                TargetScreen.RegionalEditions -> EditionSettingsFragment()
                else -> SettingsFragment()
            }

            supportFragmentManager.beginTransaction()
                    .replace(IdRes.fragment_container, fragment)
                    .commit()

            // Send usage data
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            toolbar.setTitle(savedInstanceState.getCharSequence(BUNDLE_KEY_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current title, including one set by onPreferenceStartFragment, for onCreate
        // to restore.
        outState.putCharSequence(BUNDLE_KEY_TITLE, toolbar.title)
    }

    private fun resetTitleIfRoot() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            toolbar.setTitle(StringRes.settings_title)
        }
    }

    /**
     * Order matters: launchTo sends the ordinal, so reordering or inserting values changes which
     * screen an existing ordinal opens.
     */
    enum class TargetScreen {
        Main, // Show main settings
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN_KEY = "extra_target_screen"
        private const val BUNDLE_KEY_TITLE = "saved_state_title"

        private fun buildIntent(context: Context): Intent {
            return Intent(context, FLPreferenceActivity::class.java).apply {
                // NEW_TASK lets callers pass a non-Activity context to startActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(buildIntent(context))
        }

        @JvmStatic
        fun launchTo(context: Context, targetScreen: TargetScreen) {
            context.startActivity(buildIntent(context).apply {
                putExtra(EXTRA_TARGET_SCREEN_KEY, targetScreen.ordinal)
            })
        }
    }
}
