/*
 * Hashes strings to lowercase hex with MessageDigest, and sets upper-cased AlertDialog titles
 * while returning the same builder so calls can chain.
 */
package ads.nativead

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import java.security.MessageDigest
import java.util.Locale

fun String.md5(): String =
    hexDigest(this, "MD5")

fun String.sha1(): String =
    hexDigest(this, "SHA-1")

fun String.sha256(): String =
    hexDigest(this, "SHA-256")

/**
 * The string's bytes in the default charset are hashed, and each digest byte becomes two lowercase
 * hex digits, so MD5 gives 32 characters and SHA-256 gives 64.
 */
private fun hexDigest(string: String, algorithm: String): String =
    MessageDigest.getInstance(algorithm)
        .digest(string.toByteArray())
        .joinToString("") { String.format(Locale.getDefault(), "%02x", it) }


fun <B : AlertDialog.Builder> B.setTitleFromResource(@StringRes resId: Int): B =
    setUpperCaseTitle(context.getString(resId))


fun <B : AlertDialog.Builder> B.setUpperCaseTitle(title: String): B =
    apply { setTitle(title.uppercase(Locale.getDefault())) }
