/*
 * Builds a settings screen in code, adding categories and their entries in a fixed order, with
 * some entries shown only for certain account, device, build or feature states. Entries either
 * open a sub-fragment, start an activity, or run a click handler that launches a flow through the
 * host activity. Entries whose summaries depend on stored values carry keys, so a single listener
 * on two preference stores can find them again and refresh their summaries. onCreate builds the
 * screen and then registers that listener, and onDestroy unregisters it. Completing sign-in
 * successfully restarts the app from its launch activity.
 */
package app.debug

import ads.nativead.ActivityResults
import ads.nativead.ExternalLinks
import ads.nativead.setTitleFromResource
import resources.StringRes
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import dialog.AlertDialogBuilder
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.LeftFeatureManager
import flipboard.app.RightFeatureManager
import flipboard.preference.CacheSettingsFragment
import flipboard.preference.DisplayModeSettingsFragment
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.ReduceDataSettingsFragment
import flipboard.service.AppConfig
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DarkModeManager
import flipboard.util.LinkOpener
import utils.ViewUtils
import events.EditionChangedEvent
import extensions.bindTo
import reactive.EditionResult

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Held in a field so that registration and unregistration use the same listener instance; it
     * only forwards each change to onSharedPreferenceChanged.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        onSharedPreferenceChanged(sharedPreferences, key)
    }

    // ----- Account
    private fun addAccountCategory(screen: PreferenceScreen) {
        val context = requireContext()
        // removeMarginWhenEmpty matters here: a signed-out user for whom isBoxer is true gets no
        // entries at all, which leaves this category empty.
        val category = FLPreferenceCategory(context).apply {
            removeMarginWhenEmpty = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // Signed-out users get sign in, sign up and reset entries, unless isBoxer is true.
        // Signed-in users get the account sub-screen and the update-account activity.
        if (!FlipboardManager.instance.user.isSignedIn) {
            if (!FlipboardManager.instance.isBoxer) {
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.signIn)
                        setSummary(StringRes.signInSummary)
                        // The function reference is converted to the listener interface. Returning
                        // true from the handler marks the click as handled.
                        onPreferenceClickListener = OnPreferenceClickListener(::onSignInClicked)
                        isIconSpaceReserved = false
                    }
                )
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.signUp)
                        setSummary(StringRes.signUpSummary)
                        onPreferenceClickListener = OnPreferenceClickListener(::onSignUpClicked)
                        isIconSpaceReserved = false
                    }
                )
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.resetDataAndSettings)
                        onPreferenceClickListener = OnPreferenceClickListener {
                            // Event for when the alert becomes visible.
                            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                            // An enter event is sent when the dialog opens, and a matching exit
                            // event is sent when it closes, both tagged with the reset type.
                            enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                            enterEvent.submit(true)

                            // Captured by both dialog callbacks. Only the positive button sets it,
                            // so if the dialog is dismissed after that button, the exit event
                            // reports success 1; any other way of closing it reports 0.
                            var positiveButtonTapped = false
                            AlertDialogBuilder(context).apply {
                                setTitleFromResource(StringRes.resetDataTitle)
                                setMessage(StringRes.resetDataMessage)
                                setPositiveButton(StringRes.resetPositive) { _, _ ->
                                    positiveButtonTapped = true
                                    FlipboardManager.instance.logoutAndRelaunch(activity)
                                }
                                setNegativeButton(StringRes.cancel, null)
                                // Logging the exit event here rather than in the buttons covers
                                // every way the dialog can close, including cancel.
                                setOnDismissListener {
                                    // Event for when the alert stops being visible.
                                    val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                                    exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
                                    exitEvent.submit(true)
                                }
                                show()
                            }
                            true
                        }
                        isIconSpaceReserved = false
                    }
                )
            }
        } else {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.account)
                    // Setting fragment makes a click ask the hosting activity to show that
                    // fragment; this entry needs no click listener.
                    fragment = MainSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.updateAccount)
                    // With no click listener that consumes the click, the preference starts this
                    // intent itself.
                    intent = Intent(context, UpdateAccountActivity::class.java)
                    isIconSpaceReserved = false
                }
            )
        }
    }

    private fun onSignInClicked(preference: Preference): Boolean {
        startLogin(false)
        return true
    }

    private fun onSignUpClicked(preference: Preference): Boolean {
        startLogin(true)
        return true
    }

    // ----- Data
    private fun addContentCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle(StringRes.dataCategory)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val context = requireContext()
        category.addPreference(
            Preference(context).apply {
                // The key lets onSharedPreferenceChanged find this entry when "mobile_data"
                // changes. Since isPersistent is false, the entry never writes its own value under
                // this key.
                key = "pref_key_reduce_data_usage"
                isPersistent = false
                setTitle(StringRes.reduceDataUsage)
                setSummary(ReduceDataSettingsFragment.getSummary())
                fragment = ReduceDataSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            FLPreference(context).apply {
                key = "pref_key_content_cache"
                isPersistent = false
                setTitle(StringRes.contentCache)
                // This summary is computed once here. It is refreshed later only when "cache_size"
                // or "cache_location" changes.
                summary = CacheSettingsFragment.getCacheSummary()
                fragment = CacheSettingsFragment::class.java.name
                url = "550"
                isIconSpaceReserved = false
            }
        )
    }

    // ----- Social
    private fun addSocialCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle(StringRes.socialCategory)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val context = requireContext()
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.mutedAuthors)
                setSummary(getMutedAuthorsSummary())
                // Inside apply, this is the preference being built and it is the clicked one, so
                // both arguments are the same object.
                onPreferenceClickListener = OnPreferenceClickListener { onMutedAuthorsClicked(context, this, it) }
                isIconSpaceReserved = false
            }
        )
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.blockedUsers)
                intent = Intent(context, ManageBlockedUsersActivity::class.java)
                isIconSpaceReserved = false
            }
        )

        // The settings entry is added only when the host is a FlipboardActivity at build time,
        // because onSettingsOpened casts the activity without a check.
        if (activity is FlipboardActivity) {
            if (ActivityResults.isEnabled()) {
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.flipboardSettings)
                        onPreferenceClickListener = OnPreferenceClickListener { onSettingsOpened(it) }
                        isIconSpaceReserved = false
                    }
                )
            }
        }

        category.addPreference(
            FLPreference(context).apply {
                setTitle(StringRes.editionSettings)
                url = "394"
                fragment = EditionSettingsFragment::class.java.name
                // The summary is only filled in when editionChanges emits; until then this entry
                // shows none. The stream ends when this fragment is destroyed.
                ViewUtils.observeOnMain(EditionManager.editionChanges())
                    .bindTo(this@SettingsFragment)
                    .doOnNext { onContentGuideLoaded(this, it) }
                    .subscribe(EditionChangedEvent())
                isIconSpaceReserved = false
            }
        )
    }

    private fun getMutedAuthorsSummary(): String {
        // The count is read from the user's current mute state on every call, so calling this
        // again after MuteActivity returns picks up any changes.
        val mutedAuthors = FlipboardManager.instance.user.mutedAuthors.state
        val mutedAuthorCount = mutedAuthors.muteCount
        // Three cases: 0 gives the "none" text, 1 gives the singular text, and anything else gives
        // the plural text with the count. For example, 5 produces the plural string formatted with
        // 5.
        return when (mutedAuthorCount) {
            0 -> {
                getString(StringRes.mutedAuthorsNone)
            }
            1 -> getString(StringRes.mutedAuthorsSingular, 1)
            else -> {
                getString(StringRes.mutedAuthorsPlural, mutedAuthorCount)
            }
        }
    }

    /**
     * Launches MuteActivity through the host's callback-based startActivityForResult. If the host
     * is not a FlipboardActivity, nothing starts, but the click is still reported as handled.
     */
    private fun onMutedAuthorsClicked(context: Context, preference: Preference, clicked: Preference): Boolean {
        (activity as? FlipboardActivity)?.startActivityForResult(
            Intent(context, MuteActivity::class.java),
            1338
        ) { requestCode, resultCode, data ->
            onMutedAuthorsResult(preference, requestCode, resultCode, data)
        }
        return true
    }

    private fun onMutedAuthorsResult(preference: Preference, requestCode: Int, resultCode: Int, data: Intent?) {
        // The summary is recomputed from user state no matter which request code, result code or
        // data comes back.
        preference.summary = getMutedAuthorsSummary()
    }

    private fun onSettingsOpened(preference: Preference): Boolean {
        // Returns false, so the click is not marked as handled. This entry sets neither fragment
        // nor intent for any default handling to act on.
        ActivityResults.open(activity as FlipboardActivity, "settings")
        return false
    }

    private fun getContentGuideSummary(): String {
        val config = EditionManager.currentEdition
        // Falls back to the "none" string while no current edition is set.
        return config?.displayName ?: getString(StringRes.contentGuideNone)
    }

    private fun onContentGuideLoaded(preference: FLPreference, configInfo: EditionResult) {
        // The summary comes from EditionManager.currentEdition rather than from the emitted
        // result, so every emission just triggers a re-read.
        preference.summary = getContentGuideSummary()
    }

    // ----- Display
    private fun addDisplayCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle(StringRes.displayCategory)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // The display mode entry is offered only when isBoxer is false and the device is not a
        // tablet. On other devices, findPreference for its key returns null.
        if (!FlipboardManager.instance.isBoxer && !FlipboardManager.instance.isTablet) {
            category.addPreference(
                Preference(requireContext()).apply {
                    key = "pref_key_display_mode"
                    isPersistent = false
                    setTitle(StringRes.displayMode)
                    setSummary(DisplayModeSettingsFragment.getSummary())
                    fragment = DisplayModeSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
            )
        }

        category.addPreference(
            Preference(requireContext()).apply {
                key = "pref_key_display_theme"
                isPersistent = false
                setTitle(StringRes.displayTheme)
                // This overload takes a string resource id, the theme's display name.
                setSummary(DarkModeManager.currentTheme.displayNameResId)
                fragment = DarkModeSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        val context = requireContext()
        category.addPreference(
            FLCheckBoxPreference(context).apply {
                // This is a persistent checkbox stored under "fullscreen" in the fragment's
                // preferences file and defaults to false. The checkbox flips its stored value
                // before the click listener runs.
                key = "fullscreen"
                setTitle(StringRes.fullscreen)
                setDefaultValue(false)
                url = "549"
                onPreferenceClickListener = OnPreferenceClickListener(::onFullscreenClicked)
                isIconSpaceReserved = false
            }
        )
    }

    private fun onFullscreenClicked(preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.toggleFullscreen()
        return true
    }

    // ----- Tools
    private fun addToolsCategory(screen: PreferenceScreen) {
        // The whole tools category, header included, is added only when isInternalBuildInstalled
        // is true.
        if (!FlipboardManager.instance.isInternalBuildInstalled) {
            return
        }

        val category = PreferenceCategory(requireContext()).apply {
            setTitle(StringRes.toolsCategory)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        category.addPreference(
            Preference(requireContext()).apply {
                // These titles are literal strings rather than resources.
                setTitle("Tools")
                fragment = InternalToolsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle("Edu & Hints")
                fragment = ResetEduStateFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle("Ads")
                fragment = AdsDebugFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle("Labs")
                fragment = DebugSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle("Experiments")
                fragment = ExperimentOverrideFragment::class.java.name
                isIconSpaceReserved = false
            }
        )

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle("Debug Logs")
                fragment = DebugLogsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )
    }

    // ----- Application
    private fun addAppCategory(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context).apply {
            removeMarginWhenEmpty = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // Push settings appear only when the app config provides grouped push notification
        // settings and the user has details loaded.
        if (AppConfig.get().pushNotificationSettingsGrouped != null && FlipboardManager.instance.user.userDetails != null) {
            category.addPreference(
                FLPreference(context).apply {
                    setTitle(StringRes.pushNotifications)
                    fragment = PushNotificationSettingsFragment::class.java.name
                    url = "537"
                    isIconSpaceReserved = false
                }
            )
        }
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.widgetSettings)
                fragment = WidgetSettingsFragment::class.java.name
                isIconSpaceReserved = false
            }
        )
        // The else-if means at most one of these two entries is added. When both managers are
        // enabled, the left feature wins.
        if (LeftFeatureManager.isEnabled()) {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.leftFeature)
                    onPreferenceClickListener = OnPreferenceClickListener(::onLeftFeatureClicked)
                    isIconSpaceReserved = false
                }
            )
        } else if (RightFeatureManager.isEnabled()) {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.rightFeature)
                    onPreferenceClickListener = OnPreferenceClickListener(::onRightFeatureClicked)
                    isIconSpaceReserved = false
                }
            )
        }
    }

    private fun onLeftFeatureClicked(preference: Preference): Boolean {
        // The local activity shadows the fragment property. The open call is skipped when the host
        // is not a FlipboardActivity.
        val activity = activity as? FlipboardActivity
        activity?.let { LeftFeatureManager.open(it) }
        return true
    }

    private fun onRightFeatureClicked(preference: Preference): Boolean {
        val activity = activity as? FlipboardActivity
        activity?.let { RightFeatureManager.open(it) }
        return true
    }

    private fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Each watched storage key maps to the keyed entry whose summary depends on it. The safe
        // call skips entries that were never added, and an unmatched or null key does nothing.
        when (key) {
            "cache_size", "cache_location" -> findPreference<Preference>("pref_key_content_cache")?.summary = CacheSettingsFragment.getCacheSummary()
            "mobile_data" -> findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(ReduceDataSettingsFragment.getSummary())
            "pref_key_ngl_toggle" -> findPreference<Preference>("pref_key_display_mode")?.setSummary(DisplayModeSettingsFragment.getSummary())
            "pref_key_day_night_mode" -> findPreference<Preference>("pref_key_display_theme")?.setSummary(DarkModeManager.currentTheme.displayNameResId)
        }
    }

    /**
     * When the host is not a FlipboardActivity, nothing happens. The fourth argument is the
     * negation of createNewAccount, so sign in and sign up differ only in that flag.
     */
    private fun startLogin(createNewAccount: Boolean) {
        (activity as? FlipboardActivity)?.let { activity ->
            AccountLoginActivity.startForResult(
                activity,
                "settings",
                null,
                !createNewAccount,
                false,
                false,
                false,
                false,
                1337
            ) { result ->
                context?.let { context ->
                    if (result.isSuccessful) {
                        // Only a successful result restarts the app. A failed or cancelled login
                        // leaves this screen as it is.
                        val launchIntent = LaunchActivity.newIntent(context, "settings")
                        // Together these flags clear the existing task, so the launch activity
                        // becomes the new root and the app restarts with the new account state.
                        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(launchIntent)
                    }
                }
            }
        }
    }

    // ----- About
    private fun addAboutCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            setTitle(StringRes.aboutCategory)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        category.addPreference(
            Preference(requireContext()).apply {
                setTitle(StringRes.help)
                onPreferenceClickListener = OnPreferenceClickListener(::onHelpClicked)
                isIconSpaceReserved = false
            }
        )
        category.addPreference(
            Preference(requireContext()).apply {
                setTitle(StringRes.about)
                // The summary has the form "<version label> <versionName>, <versionCode>", built
                // from the string resource and the manager's two version values.
                summary = "${getString(StringRes.version)} ${FlipboardManager.instance.versionName}, ${FlipboardManager.instance.versionCode}"
                intent = Intent(context, AboutActivity::class.java)
                isIconSpaceReserved = false
            }
        )
        category.addPreference(
            Preference(requireContext()).apply {
                setTitle(StringRes.privacyPolicy)
                onPreferenceClickListener = OnPreferenceClickListener { onPrivacyPolicyClicked(this, it) }
                isIconSpaceReserved = false
            }
        )
    }

    private fun onHelpClicked(preference: Preference): Boolean {
        // Opening help needs an attached activity; when there is none, the click is still reported
        // as handled.
        activity?.let { ExternalLinks.openHelp(it) }
        return true
    }

    private fun onPrivacyPolicyClicked(preference: Preference, clicked: Preference): Boolean {
        // The privacy policy title string is passed as the title for the link opener, and the URL
        // comes from the app config.
        LinkOpener.openUrl(preference.context, getString(StringRes.privacyPolicy), AppConfig.get().privacyPolicyURLString, "settings")
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preferences file name must be set before the screen is created, so that persistent
        // entries such as the fullscreen checkbox read from and write to this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        // The call order sets the on-screen order of the categories, with account first and tools
        // last.
        addAccountCategory(screen)
        addAppCategory(screen)
        addDisplayCategory(screen)
        addSocialCategory(screen)
        addContentCategory(screen)
        addAboutCategory(screen)
        addToolsCategory(screen)
        // The screen is assigned only after every category is filled, so it is shown complete.
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate builds the preference screen before these registrations. Listening to
        // both stores covers every watched key, wherever it is stored.
        PreferenceStore.main().registerOnSharedPreferenceChangeListener(preferenceListener)
        PreferenceStore.secondary().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Unregistering the same field instance from both stores before super.onDestroy stops any
        // further summary updates once the fragment is gone.
        PreferenceStore.main().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        PreferenceStore.secondary().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    companion object
}
