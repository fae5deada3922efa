/*
 * Builds the main settings screen as two categories. The first holds three navigation rows and a
 * feature-toggle switch. The second holds a log-out row that asks for confirmation before
 * FlipboardManager logs out and relaunches. The click handlers live in the companion and receive
 * the context, the fragment or the switch they act on. Each handler returns true, marking the
 * click as handled.
 */
package app.debug

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import dialog.AlertDialogBuilder
import ads.nativead.setUpperCaseTitle
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.FeatureToggles
import res.StringRes

class MainSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Both sections are added to this screen, and only after that is it installed as the
        // preference screen.
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        addGeneralPreferences(screen)
        addAppSection(screen)
        preferenceScreen = screen
    }

    private fun addGeneralPreferences(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        // The category is set to remove its margin when empty, and it is added to the screen
        // before its rows are.
        category.removeMarginWhenEmpty = true
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        Preference(context).apply {
            setTitle(StringRes.section_one_title)
            onPreferenceClickListener = Preference.OnPreferenceClickListener { openSectionOne(context, it) }
            isIconSpaceReserved = false
        }.also { category.addPreference(it) }

        Preference(context).apply {
            setTitle(StringRes.section_zero_title)
            onPreferenceClickListener = Preference.OnPreferenceClickListener { openSectionZero(context, it) }
            isIconSpaceReserved = false
        }.also { category.addPreference(it) }

        Preference(context).apply {
            setTitle(StringRes.section_two_title)
            // This row has no click listener, so on click the preference library starts this
            // intent, built with the section title, 2 and "settings".
            intent = GenericFragmentActivity.createIntent(context, getString(StringRes.section_two_title), 2, "settings")
            isIconSpaceReserved = false
        }.also { category.addPreference(it) }

        SwitchPreferenceCompat(context).apply {
            // The initial state comes from the user's featureToggleEnabled field and is not tied
            // to a stored key.
            setChecked(FlipboardManager.instance.user.featureToggleEnabled)
            setTitle(StringRes.feature_toggle_title)
            // The switch is handled through a click listener, with the actual change delegated to
            // handleSwitchToggle.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { handleSwitchToggle(this, context, it) }
            isIconSpaceReserved = false
        }.also { category.addPreference(it) }
    }

    private fun addAppSection(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context)
        category.removeMarginWhenEmpty = true
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        Preference(context).apply {
            setTitle(StringRes.log_out)
            // The fragment is passed along so the companion can use its getString and, once
            // confirmed, its activity.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { showConfirmDialog(context, this@MainSettingsFragment, it) }
            isIconSpaceReserved = false
        }.also { category.addPreference(it) }
    }

    companion object {
        private fun showConfirmDialog(
            context: Context,
            fragment: MainSettingsFragment,
            preference: Preference,
        ): Boolean {
            AlertDialogBuilder(context).apply {
                // The title string is formatted with the app title as its argument.
                setUpperCaseTitle(fragment.getString(StringRes.confirm_log_out_title, fragment.getString(StringRes.app_title)))
                setMessageRes(StringRes.confirm_log_out_message)
                setPositiveButton(StringRes.log_out) { dialog, which ->
                    onConfirmed(fragment, dialog, which)
                }
                // A null listener means Cancel only dismisses the dialog.
                setNegativeButton(StringRes.cancel, null)
                showDialog()
            }
            // True is returned as soon as the dialog is shown, before the user answers.
            return true
        }

        private fun onConfirmed(
            fragment: MainSettingsFragment,
            dialog: DialogInterface,
            which: Int,
        ) {
            // The activity is read when the user confirms, not when the dialog is built.
            FlipboardManager.instance.logoutAndRelaunch(fragment.activity)
        }

        private fun openSectionOne(context: Context, preference: Preference): Boolean {
            GenericActivity.start(context, 1)
            return true
        }

        private fun openSectionZero(context: Context, preference: Preference): Boolean {
            GenericActivity.start(context, 0)
            return true
        }

        private fun handleSwitchToggle(
            switch: SwitchPreferenceCompat,
            context: Context,
            preference: Preference,
        ): Boolean {
            // The checked state is captured before the request, and the third callback flips the
            // switch relative to this captured value.
            val oldState = switch.isChecked
            // FeatureToggles.requestToggle receives the context, the captured state and three
            // callbacks: one disables the switch, one re-enables it and one sets it to the
            // opposite of oldState. When each callback runs is decided by requestToggle.
            FeatureToggles.requestToggle(
                context,
                oldState,
                {
                    switch.setEnabled(false)
                },
                {
                    switch.setEnabled(true)
                },
                {
                    switch.setChecked(!oldState)
                },
            )
            // True is returned right away, whatever the request's outcome.
            return true
        }
    }
}
