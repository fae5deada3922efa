@file:JvmName("IntentExtensions")

package extensions

import android.content.Intent
import android.os.Bundle

/** The string extra under [key], or null. */
fun Intent.getString(key: String): String? = getStringExtra(key)

/** The bundle extra under [key], or null. */
fun Intent.getBundle(key: String): Bundle? = getBundleExtra(key)
