package intents

import android.app.PendingIntent
import android.os.Build

object PendingIntentFlags {

    /**
     * Adds the mutability flag that Android 12 requires on every PendingIntent: FLAG_MUTABLE when
     * the receiver must be able to fill in the intent, else FLAG_IMMUTABLE (from Android 6).
     */
    @JvmStatic
    fun withMutability(flags: Int, mutable: Boolean): Int = when {
        mutable && Build.VERSION.SDK_INT >= 31 -> flags or PendingIntent.FLAG_MUTABLE
        !mutable && Build.VERSION.SDK_INT >= 23 -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }
}
