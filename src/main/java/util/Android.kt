@file:JvmName("AndroidUtil")

package util

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * PendingIntent [flags] with the mutability flag the platform asks for: FLAG_MUTABLE (API 31+)
 * when [mutable], else FLAG_IMMUTABLE (API 23+).
 */
fun pendingIntentFlags(flags: Int, mutable: Boolean): Int = when {
    mutable && Build.VERSION.SDK_INT >= 31 -> flags or PendingIntent.FLAG_MUTABLE
    !mutable && Build.VERSION.SDK_INT >= 23 -> flags or PendingIntent.FLAG_IMMUTABLE
    else -> flags
}

fun Int.mutability(mutable: Boolean): Int = pendingIntentFlags(this, mutable)

/**
 * Opens [url] in the browser. A bare number is the id of a help center article, found under the
 * account help address. Does nothing for a null or blank url or when no app can open it.
 */
fun openUrl(activity: Activity, url: String?) {
    if (url.isNullOrBlank()) {
        return
    }
    val target = if (url.all { it.isDigit() }) {
        Uri.parse(flipboard.service.AppConfig.get().accountHelpURLString).buildUpon().appendPath(url).build()
    } else {
        Uri.parse(url)
    }
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, target))
    } catch (e: ActivityNotFoundException) {
        android.util.Log.w("openUrl", "no app opens $target", e)
    }
}
