/*
 * Shows one switch per push notification setting, grouped into content and social categories taken
 * from the app config. The user's settings map is loaded once when the fragment is constructed.
 * Each toggle writes into that map, sets a dirty flag and submits a subscribe or unsubscribe usage
 * event. onDestroy saves the map back to the user only when something changed.
 */
package app.debug

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.model.PushNotificationSettingInfo
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.Locale
import res.StringRes

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    /**
     * This map is fetched once, at construction. When it is null, switches start unchecked and
     * toggles are not recorded.
     */
    private val settingsState: MutableMap<String, Boolean>? = FlipboardManager.instance.user.getPushNotificationSettings()

    /**
     * This flag is set by any toggle and checked in onDestroy, which avoids a save when nothing
     * changed.
     */
    private var settingsChanged = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)

        // Without grouped settings in the config, the screen stays empty.
        val pushNotificationSettings: PushNotificationSettingInfo? = AppConfig.current().pushNotificationSettingsGrouped
        if (pushNotificationSettings != null) {
            addNotificationGroup(
                screen,
                StringRes.push_content_group_title,
                pushNotificationSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addNotificationGroup(
                screen,
                StringRes.push_social_group_title,
                pushNotificationSettings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }
        preferenceScreen = screen
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // An enter event is submitted with the notification_settings type each time the fragment
        // is created.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
        usageEvent.submit()
    }

    override fun onDestroy() {
        // Changes are saved only once, when the fragment is destroyed, and not on each toggle.
        if (settingsChanged) {
            FlipboardManager.instance.user.savePushNotificationSettings(settingsState)
        }
        super.onDestroy()
    }

    private fun addNotificationGroup(screen: PreferenceScreen, titleRes: Int, list: List<String>?) {
        // A null or empty group adds no category, so no empty header appears.
        if (list.isNullOrEmpty()) {
            return
        }
        PreferenceCategory(screen.context).apply {
            setTitle(titleRes)
            isIconSpaceReserved = false
        }.also {
            screen.addPreference(it)
            for (setting in list) {
                SwitchPreferenceCompat(screen.context).apply {
                    title = FlipboardManager.instance.getPushSettingTitle(setting)
                    // A setting missing from the map, or a null map, shows as off.
                    isChecked = settingsState?.get(setting) ?: false
                    // When the click listener runs, the switch has already applied its toggled
                    // state, so the handler reads the new value.
                    onPreferenceClickListener = Preference.OnPreferenceClickListener { onNotificationToggled(this@PushNotificationSettingsFragment, setting, this, it) }
                    isIconSpaceReserved = false
                }.also { category ->
                    it.addPreference(category)
                }
            }
        }
    }

    companion object {
        private fun onNotificationToggled(fragment: PushNotificationSettingsFragment, setting: String, thisApply: SwitchPreferenceCompat, preference: Preference): Boolean {
            // With a null map the put is skipped, but settingsChanged is still set.
            fragment.settingsState?.put(setting, thisApply.isChecked)
            fragment.settingsChanged = true
            val event = UsageEvent.create(
                if (thisApply.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                UsageEvent.EventCategory.push_message
            )
            // The event type is the lowercased title with spaces replaced by underscores; for
            // example, "Breaking News" becomes "breaking_news".
            event.set(UsageEvent.CommonEventData.type, thisApply.title.toString().lowercase(Locale.ROOT).replace(" ", "_"))
            event.submit()
            return true
        }
    }
}
