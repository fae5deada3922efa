@file:JvmName("ViewExtensionsKt")

package extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity
import utils.ViewUtils

/** The FlipboardActivity this view is shown in. Throws when the view's context is not one. */
fun View.findActivity(): FlipboardActivity =
    context.findFlipboardActivity() ?: throw IllegalStateException("${javaClass.simpleName} is not hosted in a FlipboardActivity")

val View.flipboardActivity: FlipboardActivity
    get() = findActivity()

/** The FlipboardActivity behind this context, looking through context wrappers; null if there is none. */
fun Context.findFlipboardActivity(): FlipboardActivity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is FlipboardActivity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/** Shows [text], or hides the view (GONE) when the text is null or blank. */
fun View.setTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

/** Hides the soft keyboard from the activity's focused view. */
fun hideKeyboard(activity: Activity) = ViewUtils.hideKeyboard(activity, activity.currentFocus ?: activity.window?.decorView)

/** [dp] density-independent pixels in pixels for the given context's display. */
fun Int.dpToPx(context: Context): Int = utils.DimensionUtils.dpToPx(context, toFloat())
