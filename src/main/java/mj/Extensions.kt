@file:JvmName("MjExtensions")

package mj

import android.content.Context
import utils.ViewUtils

/** Adds [element] unless it is null. */
fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
    if (element != null) {
        add(element)
    }
}

/** The color of a color resource or theme attribute. */
fun Context.getCompatColor(id: Int): Int = ViewUtils.getColorCompat(this, id)
