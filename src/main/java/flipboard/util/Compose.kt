/*
 * Shows an AlertDialog with a multi-line text field, and the post button passes the trimmed text
 * to postCompose. postCompose takes the first web URL from the text and sends the post through the
 * flap client on an IO thread. Each outcome reaches onResult with the caller's requestCode:
 * RESULT_OK with the server result in a compose_result extra, otherwise RESULT_CANCELED.
 * ComposeHelper forwards to the same function for Java callers.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.util.Patterns
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Lets the user write a post (text, with an optional link in it) into the section [sectionId],
 * as the profile [profileSectionLink]. [onResult] gets [requestCode] and RESULT_OK once the post
 * is on the server, or RESULT_CANCELED.
 */
fun openFlipCompose(
    activity: Activity,
    profileSectionLink: FeedSectionLink?,
    sectionId: String,
    requestCode: Int,
    onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit
) {
    val input = EditText(activity).apply {
        setHint(R.string.compose_hint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        minLines = 3
    }
    val builder = AlertDialog.Builder(activity)
        .setTitle(R.string.compose_title)
        .setView(input)
        .setPositiveButton(R.string.compose_post) { _, _ ->
            postCompose(activity, input.text.toString().trim(), sectionId, requestCode, onResult)
        }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(requestCode, Activity.RESULT_CANCELED, null) }
        .setOnCancelListener { onResult(requestCode, Activity.RESULT_CANCELED, null) }
    // The "posting as" line appears only when the profile link has a non-blank title.
    profileSectionLink?.title?.takeIf { it.isNotBlank() }?.let {
        builder.setMessage(activity.getString(R.string.compose_posting_as, it))
    }
    builder.show()
}

private fun postCompose(activity: Activity, text: String, sectionId: String, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
    // Text that trims to nothing sends no request and reports a cancel.
    if (text.isEmpty()) {
        onResult(requestCode, Activity.RESULT_CANCELED, null)
        return
    }
    // Only the first URL match goes out as the link, while the full text is still sent: in "see
    // example.com and example.org" the link is example.com.
    val matcher = Patterns.WEB_URL.matcher(text)
    val url = if (matcher.find()) matcher.group() else null
    // Results arrive on the main thread because both branches show Toasts and call onResult.
    FlipboardManager.instance.flapClient.client.compose(text, "flipboard", url, sectionId, listOf(sectionId), emptyList())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
            if (result.success) {
                onResult(requestCode, Activity.RESULT_OK, Intent().putExtra("compose_result", result.result))
            } else {
                // The server's display message, when present, is shown instead of the generic
                // failure text.
                Toast.makeText(activity, result.displaymessage ?: activity.getString(R.string.compose_failed), Toast.LENGTH_SHORT).show()
                onResult(requestCode, Activity.RESULT_CANCELED, null)
            }
        }, {
            Toast.makeText(activity, R.string.compose_failed, Toast.LENGTH_SHORT).show()
            onResult(requestCode, Activity.RESULT_CANCELED, null)
        })
}

/** The composer of [openFlipCompose], for callers that reach it through an object. */
object ComposeHelper {

    /**
     * JvmStatic lets Java call ComposeHelper.openCompose directly, without INSTANCE.
     */
    @JvmStatic
    fun openCompose(
        activity: Activity,
        profileSectionLink: FeedSectionLink?,
        sectionId: String,
        requestCode: Int,
        onResult: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit
    ) = openFlipCompose(activity, profileSectionLink, sectionId, requestCode, onResult)
}
