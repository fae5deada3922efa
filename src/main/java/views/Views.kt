@file:JvmName("ViewsKt")

package views

import android.view.View
import utils.ViewUtils

/** Shows [text], or hides the view (GONE) when the text is null or blank. */
fun View.setOptionalText(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)
