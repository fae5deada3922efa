package flipboard.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/**
 * A launcher feature that shows this app's briefing in a panel beside the home screen, provided by
 * a host app on the device. The settings entry for it appears when the host is installed and opens
 * the host.
 */
open class HostedFeatureManager(private val hostPackages: List<String>) {

    private fun installedHost(): String? {
        val packageManager = FlipboardManager.instance.appContext.packageManager
        return hostPackages.firstOrNull { packageName ->
            try {
                packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    fun isEnabled(): Boolean = installedHost() != null

    /** Opens the host app; does nothing when it is not installed or cannot be launched. */
    fun open(activity: Activity) {
        val host = installedHost() ?: return
        val intent = activity.packageManager.getLaunchIntentForPackage(host) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}

/** The panel left of the first home screen (Samsung Free / Bixby Home). */
object LeftFeatureManager : HostedFeatureManager(listOf("com.samsung.android.app.spage"))

/** The edge panel on the right of the screen. */
object RightFeatureManager : HostedFeatureManager(listOf("com.samsung.android.app.cocktailbarservice"))
