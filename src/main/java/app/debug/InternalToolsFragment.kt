/*
 * Builds a debug settings screen in code. onCreatePreferences points the preference manager at the
 * "flipboard_settings" file, then six add* helpers each append one titled category to a new screen
 * before it is installed. Keyed preferences save themselves to that file. Unkeyed ones act only
 * through click listeners that call other app services, often followed by a restart prompt. For
 * the issue-attachment flow, a dialog collects an issue number and a Job-backed scope fetches the
 * issue on the IO dispatcher, finds its selectedSection.json attachment, builds a Section from it
 * and launches it; onDestroyView cancels any such work still running.
 */
package app.debug

import ads.nativead.setUpperCaseTitle
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.app.ConsentSettings
import flipboard.app.Selectable
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionTemplates
import flipboard.service.FlapUrl
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import flipboard.service.LocaleSettings
import resources.R
import ui.LoadingDialog

class InternalToolsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Reads the "force_enable_server_tracing" key, the same key the switch in
         * addServerPreferences stores under, and returns false when it is absent; being in the
         * companion object, it needs no fragment instance.
         */
        fun isServerTracingEnabled(): Boolean {
            return PreferenceStore.main().getBoolean("force_enable_server_tracing", false)
        }
    }

    /**
     * Parent of every coroutine started through scope. onDestroyView cancels only its children and
     * leaves the Job itself active, so a recreated view can launch new work through the same
     * scope.
     */
    private val job = Job()
    /**
     * Defaults to the Main dispatcher; tryOpenDebugSection overrides this with IO for its network
     * calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any preference is created or attached, so every keyed preference
        // below reads and writes this file instead of the default shared preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Categories appear on screen in this call order: Server, Localization, General, Feeds,
        // Consent, GDPR Consent.
        addServerPreferences(preferenceScreen)
        addLocalizationPreferences(preferenceScreen)
        addGeneralPreferences(preferenceScreen)
        addFeedsPreferences(preferenceScreen)
        addConsentPreferences(preferenceScreen)
        addGdprConsentPreferences(preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    override fun onDestroyView() {
        // Make sure all launched coroutines are cancelled
        job.cancelChildren()
        super.onDestroyView()
    }

    private fun addGdprConsentPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        ListPreference(context).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            // Entries and entryValues come from the same values() array, so index i of each refers
            // to the same constant. The stored value is the ordinal as a string, so reordering the
            // enum changes what existing stored values mean.
            entries = Selectable.Override.values().map { it.displayName }.toTypedArray()
            entryValues = Selectable.Override.values().map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(Selectable.Override.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            key = "pref_key_use_gdpr_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Clear all GDPR consent data"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Consent data is cleared immediately, before the restart prompt appears, whether
                // or not the user then restarts.
                Selectable.clearGdprConsent(context)
                AppRestarter.showRestartDialog(context, "Consent data cleared")
                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addGeneralPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
            // Display strings double as stored values, so the persisted value is the literal text,
            // e.g. "Tablet", and the default "(Auto-detect)" is one of those strings.
            entryValues = entries
            setDefaultValue("(Auto-detect)")

            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                if (newValue != PreferenceStore.main().getString("pref_app_mode_override", null)) {
                    AppRestarter.showRestartDialog(context, "Application Mode Changed")
                }
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Not caught anywhere in this fragment, so it propagates out of the click handler
                // and crashes the app, as the summary says.
                throw RuntimeException("Test crash")
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"

            // Prompts on every toggle, without comparing the old and new value.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Dialog Viewer"
            // No click listener is set; clicking opens DialogViewerFragment through the preference
            // fragment-navigation callback.
            fragment = DialogViewerFragment::class.java.name
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Jira Selected Section attachment viewer"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val dialogView = View.inflate(context, R.layout.jira_selected_section_attachment_dialog, null)

                val editText = dialogView.findViewById<EditText>(R.id.jira_selected_section_attachment_dialog_edittext).apply {
                    // Limits the keyboard to digits; the trimmed text is passed unchanged to
                    // getIssue.
                    inputType = EditorInfo.TYPE_CLASS_NUMBER
                }

                val dialog = MaterialAlertDialogBuilder(context)
                    .setUpperCaseTitle("Enter Jira number")
                    .setView(dialogView)
                    .setPositiveButton("Open") { _, _ ->
                        val jiraNumber = editText.text.toString().trim()
                        tryOpenDebugSection(jiraNumber)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                // Set before show() so the keyboard opens together with the dialog; requestFocus
                // after show() then puts the cursor in the number field.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                dialog.show()
                editText.requestFocus()
                return@OnPreferenceClickListener true
            }

            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addLocalizationPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        Preference(context).apply {
            title = "Locale Override"
            // buildLocaleSummary shows the override when one is set, otherwise the system locale
            // name with a note.
            summary = buildLocaleSummary()

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Captured before changeLocale so the callback can tell whether the locale really
                // changed.
                val originalLocale = LocaleSettings.currentLocale()
                LocaleSettings.changeLocale(context) {
                    summary = buildLocaleSummary()

                    // this will check if the new & old locale differ & will show the restart dialog for it
                    if (LocaleSettings.currentLocale() != originalLocale) {
                        AppRestarter.showRestartDialog(context, "Locale changed")
                    }
                }
                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun buildLocaleSummary(): String {
        // A null override means none is set, so the text falls back to the system locale name
        // followed by "(following system locale)".
        return LocaleSettings.getLocaleOverride() ?: "${LocaleSettings.getSystemLocaleName()} (following system locale)"
    }

    private fun addServerPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        Preference(context).apply {
            title = "Flap base URL"
            summary = FlapUrl.getBaseUrl()

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The callback refreshes the summary from the stored URL and then prompts for a
                // restart, without checking whether the URL actually changed.
                FlapUrl.showChangeDialog(context) {
                    summary = FlapUrl.getBaseUrl()
                    AppRestarter.showRestartDialog(context, "Flap base URL changed")
                }
                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        SwitchPreferenceCompat(context).apply {
            // This is the key read back by isServerTracingEnabled.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Request Logs"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Starts a separate activity; no result is read back here.
                startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
                true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addConsentPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        // Mirrors the GDPR list. Values are ordinal strings of ConsentSettings.Override, so the
        // same enum-order rule applies.
        ListPreference(context).apply {
            key = "pref_key_override_enable_ccpa_consent"
            title = "Override enable CCPA consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable CCPA consent"
            entries = ConsentSettings.Override.values().map { it.displayName }.toTypedArray()
            entryValues = ConsentSettings.Override.values().map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(ConsentSettings.Override.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        CheckBoxPreference(context).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
            category.addPreference(this)
        }

        Preference(context).apply {
            title = "Clear all consent data"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                ConsentSettings.clearConsent(context)
                AppRestarter.showRestartDialog(context, "Consent data cleared")
                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
    }

    private fun addFeedsPreferences(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        Preference(context).apply {
            title = "Force section template (temporarily)"
            // Read once, when the screen is built. A forced template changed elsewhere shows up
            // only after the screen is rebuilt or this preference's own callback runs.
            val forcedTemplate = SectionTemplates.forcedTemplate
            summary = forcedTemplate?.name ?: "(Not forced)"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                SectionTemplates.selectTemplate(context) {
                    // selectTemplate hands back the chosen text, which becomes the summary
                    // directly.
                    summary = it
                }
                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
            category.addPreference(this)
        }
        // A Preference with an intent and no click listener starts that intent on click, here
        // opening DebugLayoutActivity.
        category.addPreference(Preference(context).apply { title = "Page template gallery"; intent = android.content.Intent(context, flipboard.activities.DebugLayoutActivity::class.java); isIconSpaceReserved = false })
    }

    private fun tryOpenDebugSection(jiraNumber: String) {
        // Shown before the coroutine starts and dismissed on every exit path: missing attachment,
        // failure of either request, or after the section is launched.
        val loadingDialog = LoadingDialog(activity, "Just wait ⏳").also { it.show() }
        // Runs on IO so the network requests stay off the main thread; toasts hop back through
        // showToastOnMainThread. As a child of job, it is cancelled by onDestroyView.
        scope.launch(Dispatchers.IO) {
            try {
                // get selectedSection.json url
                val getIssueResponse = FlipboardManager.instance.jiraClient.jiraApi.getIssue(jiraNumber)
                // Matches the attachment by exact filename. A null attachments list and a list
                // with no match both give null, which leads to the error toast.
                val jsonUrl = getIssueResponse.fields.attachments?.find { it.filename == "selectedSection.json" }?.jsonUrl

                if (jsonUrl != null) {
                    tryOpenDebugSectionWithJsonUrl(jsonUrl, jiraNumber, loadingDialog)
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    loadingDialog.dismiss()
                }
            } catch (e: Throwable) {
                loadingDialog.dismiss()
                showToastOnMainThread(e.message)
            }
        }
    }

    private suspend fun tryOpenDebugSectionWithJsonUrl(jsonUrl: String, jiraNumber: String, loadingDialog: Dialog) {
        try {
            val selectedSection = FlipboardManager.instance.jiraClient.jiraApi.getSelectedSectionWithUrl(jsonUrl)
            // The issue number fills the first constructor argument. A null title is replaced by a
            // fixed placeholder, so the Section always gets title text.
            val section = Section(
                jiraNumber,
                selectedSection.tocSection.feedType,
                selectedSection.tocSection.title ?: "This section didn't have a title",
                selectedSection.items,
                selectedSection.sidebar
            )
            val context = requireContext()

            SectionLauncher.fromSection(section).startSection(context, "internalToolsFragment")
            loadingDialog.dismiss()
        } catch (e: Throwable) {
            // Failures of the second request, of building the Section or of launching it end here,
            // with the same toast-and-dismiss handling as the caller.
            showToastOnMainThread(e.message)
            loadingDialog.dismiss()
        }
    }

    private suspend fun showToastOnMainThread(message: String?) {
        // Switches to Main because Toast must be shown from the UI thread, while both callers run
        // on the IO dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
