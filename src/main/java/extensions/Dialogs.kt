@file:JvmName("DialogExtensions")

package extensions

import androidx.appcompat.app.AlertDialog
import java.util.Locale

/** Sets the title in upper case, as the app's dialogs show it. Works for any AppCompat or Material builder. */
fun <B : AlertDialog.Builder> B.setUpperCaseTitle(title: String): B {
    setTitle(title.uppercase(Locale.getDefault()))
    return this
}
