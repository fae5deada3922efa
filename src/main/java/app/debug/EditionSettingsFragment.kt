/*
 * Lists the available editions as radio buttons, with a synthetic "system default" entry first.
 * Clicking a different edition moves the currentEdition flag from the old edition to the new one.
 * It then pushes that edition's language, locale and the edition itself into EditionManager, posts
 * an EditionChangedEvent and tells the user object about the change.
 */
package app.debug

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import events.EditionChangedEvent
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager
import flipboard.service.EditionManager
import res.StringRes

class EditionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        // The default entry uses "use_system_default" as both its language and its locale.
        val autoEdition = ConfigEdition().also {
            it.displayName = context.getString(StringRes.system_default_edition)
            it.language = "use_system_default"
            it.locale = "use_system_default"
        }
        val editions = EditionManager.getEditions().toMutableList()
        // Index 0 puts the default entry at the top of the list.
        editions.add(0, autoEdition)

        // If no edition is flagged as current, the default entry starts checked.
        var selectedEdition = editions.find { it.currentEdition } ?: autoEdition
        var selectedPreference: Preference? = null
        editions.forEach { edition ->
            RadioButtonPreference(context).also { editionPreference ->
                editionPreference.setTitle(edition.displayName)
                editionPreference.setChecked(edition == selectedEdition)
                editionPreference.isIconSpaceReserved = false
                if (editionPreference.isChecked) {
                    selectedPreference = editionPreference
                }
                editionPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Clicking the edition that is already selected does nothing and still returns
                    // true.
                    if (selectedPreference != editionPreference) {
                        (selectedPreference as CheckBoxPreference?)?.setChecked(false)
                        selectedPreference = editionPreference
                        // previous edition
                        selectedEdition.currentEdition = false
                        selectedEdition = edition
                        // new edition
                        edition.currentEdition = true
                        // The language and locale are set before setCurrentEdition and before the
                        // event is posted, so listeners see the complete new state.
                        val language = edition.language
                        EditionManager.setLanguage(language)
                        // At this point selectedEdition has already been reassigned to edition.
                        val locale = selectedEdition.locale
                        EditionManager.setLocale(locale)
                        EditionManager.setCurrentEdition(selectedEdition)
                        EditionManager.getEventBus().post(EditionChangedEvent<Unit>())

                        FlipboardManager.instance.user.onEditionChanged()
                    }

                    true
                }
            }.also {
                screen.addPreference(it)
            }
        }
        scrollToPreference(selectedPreference)
        preferenceScreen = screen
    }
}
