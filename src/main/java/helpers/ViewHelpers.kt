@file:JvmName("ViewHelpers")

package helpers

import android.graphics.ColorFilter
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import extensions.bindTo
import extensions.findActivity
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable
import utils.DrawableUtils
import utils.ViewUtils
import java.util.Locale

/** The FlipboardActivity this view is shown in; throws when there is none. */
val View.activity: FlipboardActivity
    get() = findActivity()

fun View.activityOf(): FlipboardActivity = findActivity()

fun View.requireActivity(): FlipboardActivity = findActivity()

/** Shows [text], or hides the view (GONE) when the text is null or blank. */
fun View.setVisibleTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

/** A filter that paints a drawable or image entirely in [color]. */
fun colorFilterOf(color: Int): ColorFilter = DrawableUtils.createColorFilter(color)

/** Sets the dialog title in upper case, as the app's dialogs show it. */
fun AlertDialog.Builder.setDialogTitle(title: CharSequence): AlertDialog.Builder =
    setTitle(title.toString().uppercase(Locale.getDefault()))

/** Ends the stream when [owner] is destroyed. */
fun <T> Observable<T>.autoDispose(owner: LifecycleOwner): Observable<T> = bindTo(owner)
