package flipboard.app

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Shows the GDPR consent prompt where it is needed. */
object ConsentPrompts {

    private var showing = false

    /**
     * Shows the prompt when GDPR applies and the user has not decided yet; with [renewExpired] also
     * when an earlier decision has expired. Returns true if the prompt was shown.
     */
    @JvmStatic
    @JvmOverloads
    fun maybeShowGdprPrompt(activity: Activity, renewExpired: Boolean = false): Boolean {
        if (showing || activity.isFinishing) return false
        val needed = GdprConsent.isPending() || (renewExpired && GdprConsent.applies() && GdprConsent.isDecisionExpired())
        if (!needed) return false
        showing = true
        AlertDialog.Builder(activity)
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.gdpr_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.gdpr_consent_accept) { _, _ -> GdprConsent.recordDecision(true) }
            .setNegativeButton(R.string.gdpr_consent_decline) { _, _ -> GdprConsent.recordDecision(false) }
            .setOnDismissListener { showing = false }
            .show()
        return true
    }
}
