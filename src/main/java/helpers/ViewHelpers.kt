@file:JvmName("ViewHelpers")

package helpers

import android.view.View
import androidx.appcompat.app.AlertDialog
import extensions.findActivity
import flipboard.activities.FlipboardActivity
import java.util.Locale

/** The FlipboardActivity this view is shown in; throws when there is none. */
val View.activity: FlipboardActivity
    get() = findActivity()

/** Sets the dialog title in upper case, as the app's dialogs show it. */
fun AlertDialog.Builder.setDialogTitle(title: CharSequence): AlertDialog.Builder =
    setTitle(title.toString().uppercase(Locale.getDefault()))
