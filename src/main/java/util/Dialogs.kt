@file:JvmName("DialogUtil")

package util

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import java.util.Locale

/** Sets the title of [builder] from a string resource, in upper case as the app's dialogs show it. */
fun <B : AlertDialog.Builder> setTitleFromResource(builder: B, @StringRes resId: Int): B {
    builder.setTitle(builder.context.getString(resId).uppercase(Locale.getDefault()))
    return builder
}
