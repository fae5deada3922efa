package ads.nativead

import androidx.annotation.StringRes
import dialog.AlertDialogBuilder
import java.security.MessageDigest
import java.util.Locale

fun String.md5(): String =
    hexDigest(this, "MD5")

fun String.sha1(): String =
    hexDigest(this, "SHA-1")

fun String.sha256(): String =
    hexDigest(this, "SHA-256")

/**
 * Kotlin encodes the input as UTF-8. Each byte becomes two lowercase hex digits, giving 32, 40 or
 * 64 characters.
 */
private fun hexDigest(string: String, algorithm: String): String =
    MessageDigest.getInstance(algorithm)
        .digest(string.toByteArray())
        .joinToString("") { String.format(Locale.getDefault(), "%02x", it) }


fun AlertDialogBuilder.setTitleFromResource(@StringRes resId: Int) =
    setUpperCaseTitle(context.getString(resId))


fun AlertDialogBuilder.setUpperCaseTitle(title: String) =
    setTitle(title.uppercase(Locale.getDefault()))
