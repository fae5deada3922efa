package ads.nativead

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent

/** Opens pages outside the app: the help center. */
object ExternalLinks {
    @JvmStatic
    @JvmOverloads
    fun openHelp(activity: Activity, navFrom: String = "settings") = open(activity, navFrom)

    /** Opens the help center in the browser; [navFrom] is reported with the visit. */
    @JvmStatic
    fun open(activity: Activity, navFrom: String) {
        val url = AppConfig.get().accountHelpURLString
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "help")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        } catch (e: ActivityNotFoundException) {
            logNonFatal(e, "No browser for $url")
        }
    }
}
