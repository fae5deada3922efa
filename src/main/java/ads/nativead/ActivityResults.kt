package ads.nativead

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Local news: the feed of the user's area, which needs location access. Offers it once at app
 * launch ([shouldShowLocalTopicsPrompt]), opens it from settings ([open]), and continues once the
 * user comes back from the system settings screen with access granted ([handleActivityResult]).
 */
object ActivityResults {
    const val REQUEST_LOCATION_SETTINGS = 7301
    private const val PREF_PROMPT_SHOWN = "local_topics_prompt_shown"

    /** Local news needs a device with location. */
    @JvmStatic
    fun isEnabled(): Boolean =
        FlipboardManager.instance.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    private fun hasLocationAccess(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Asks for location access when needed and opens local news once it is granted. */
    @JvmStatic
    fun open(activity: FlipboardActivity, navFrom: String) {
        logTap(navFrom)
        activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted ->
                if (granted) {
                    FlipboardLocalTvActivity.launch(activity)
                } else if (activity.isAlive) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.local_topics_title)
                        .setMessage(R.string.local_topics_permission_denied)
                        .setPositiveButton(R.string.local_topics_open_settings) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                            activity.startActivityForResult(intent, REQUEST_LOCATION_SETTINGS)
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
    }

    /**
     * Offers local news once, at a launch where location access is still missing. Returns whether
     * the offer was shown.
     */
    @JvmStatic
    fun shouldShowLocalTopicsPrompt(activity: FlipboardActivity, navFrom: String): Boolean {
        val prefs = FlipboardManager.instance.prefs
        if (!isEnabled() || hasLocationAccess(activity) || prefs.getBoolean(PREF_PROMPT_SHOWN, false)) return false
        prefs.edit().putBoolean(PREF_PROMPT_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.local_topics_title)
            .setMessage(R.string.local_topics_prompt)
            .setPositiveButton(R.string.local_topics_accept) { _, _ -> open(activity, navFrom) }
            .setNegativeButton(R.string.local_topics_decline, null)
            .show()
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "local_topics_prompt")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        return true
    }

    /** Opens local news when the user returns from the system settings with access granted. */
    @JvmStatic
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode == REQUEST_LOCATION_SETTINGS && hasLocationAccess(activity)) {
            logTap(navFrom)
            FlipboardLocalTvActivity.launch(activity)
        }
    }

    private fun logTap(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "local_topics")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
