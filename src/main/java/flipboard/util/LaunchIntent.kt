package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.FirstLaunchCoverActivity

/**
 * The start page of a first launch: the first-launch cover, which leads into onboarding.
 * LaunchActivity opens it on a first launch and the core reopens it after a logout. It starts a
 * fresh task (onboarding keeps no back stack), so any context, the application's too, can start it.
 */
object LaunchIntent {

    @JvmStatic
    fun create(context: Context): Intent = Intent(context, FirstLaunchCoverActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    @JvmStatic
    fun createIntent(context: Context): Intent = create(context)
}

/** Same as [LaunchIntent]. */
typealias LaunchIntents = LaunchIntent
