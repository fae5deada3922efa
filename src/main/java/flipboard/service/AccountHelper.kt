package flipboard.service

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Prompts that stand between a guest or an unconfirmed user and an action that needs an account. */
object AccountHelper {

    /** Asks a guest to sign in before [from] (for example "post" or "flip"); yes opens the login screen. */
    @JvmStatic
    fun showSignInPrompt(activity: FlipboardActivity, from: String) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.account_required_title)
                .setMessage(R.string.account_required_message)
                .setPositiveButton(R.string.account_required_sign_in) { _, _ ->
                    AccountLoginActivity.startForResult(activity, from) {}
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.type, "sign_in_required")
                .set(UsageEvent.CommonEventData.nav_from, from)
                .submit()
    }

    /**
     * Asks the user to confirm [email] before posting to [sectionTitle]; "resend" asks the server
     * to send the confirmation mail again.
     */
    @JvmStatic
    fun showConfirmEmailPrompt(activity: Activity, sectionId: String?, sectionTitle: String?, email: String?, from: String, navFrom: String) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_email_required_title)
                .setMessage(activity.getString(R.string.confirm_email_required_message, email ?: "", sectionTitle ?: ""))
                .setPositiveButton(R.string.confirm_email_resend) { _, _ ->
                    if (email != null) {
                        FlipboardManager.instance.flapClient.client.updateEmail(email)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({}, { FlipboardManager.instance.logger.warn("resend confirmation failed: %s", it) })
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.alert)
                .set(UsageEvent.CommonEventData.type, "confirm_email_required")
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.method, from)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }
}

/**
 * The user's opt-in to features still being tried out, kept per user. Changing it rebuilds the
 * home screen the next time it resumes.
 */
object FeatureToggles {

    const val PREF_KEY = "feature_toggle_enabled"
    private const val PREF_RESTART_PENDING = "feature_toggle_restart_pending"
    private const val PREF_TABLET_WARNING_SHOWN = "tablet_toc_beta_warning_shown"

    /**
     * Stores the opt-in the user switched to ([enabled]: a switch preference has already flipped when
     * its click listener runs). [onStart] and [onEnd] frame the change; [onFailure] runs instead of
     * [onEnd] when it could not be stored, so the caller can switch back.
     */
    @JvmStatic
    fun requestToggle(context: android.content.Context, enabled: Boolean, onStart: () -> Unit, onEnd: () -> Unit, onFailure: () -> Unit) {
        onStart()
        val stored = PreferenceStore.secondary().edit()
                .putBoolean(PREF_KEY, enabled)
                .putBoolean(PREF_RESTART_PENDING, true)
                .commit()
        if (stored) onEnd() else onFailure()
    }

    /** Rebuilds [activity] once after the opt-in changed. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        val prefs = PreferenceStore.secondary()
        if (prefs.getBoolean(PREF_RESTART_PENDING, false)) {
            prefs.edit().putBoolean(PREF_RESTART_PENDING, false).apply()
            activity.recreate()
        }
    }

    @JvmStatic
    fun showCreateAccountPrompt(activity: FlipboardActivity, from: String) = AccountHelper.showSignInPrompt(activity, from)

    @JvmStatic
    fun showConfirmEmailPrompt(activity: Activity, sectionId: String?, sectionTitle: String?, email: String?, from: String, navFrom: String) =
            AccountHelper.showConfirmEmailPrompt(activity, sectionId, sectionTitle, email, from, navFrom)

    /** Tells a tablet user once that the table-of-contents home is a beta. */
    @JvmStatic
    fun noTabletTocBetaWarning(activity: Activity) {
        val prefs = PreferenceStore.main()
        if (prefs.getBoolean(PREF_TABLET_WARNING_SHOWN, false)) return
        prefs.edit().putBoolean(PREF_TABLET_WARNING_SHOWN, true).apply()
        AlertDialog.Builder(activity)
                .setTitle(R.string.tablet_toc_beta_title)
                .setMessage(R.string.tablet_toc_beta_message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }
}

/** Server-side switches of account behaviour, from config.json. */
class FeatureSettings private constructor() {

    /** Whether logging out also ends the session on the server. */
    val invalidateSessionWhenUserLogsOut: Boolean
        get() = ConfigManager.getSetting().invalidateSessionWhenUserLogsOut

    companion object {
        private val instance = FeatureSettings()

        @JvmStatic
        fun get(): FeatureSettings = instance
    }
}
