package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.service.AppConfig
import flipboard.util.LinkOpener

/**
 * Fills [textView] with "By continuing, you agree to the Terms of Use and the Privacy Policy."
 * where both names open their page in the app's browser.
 */
fun setupTosAndPrivacyText(textView: TextView, navFrom: String?) {
    val context = textView.context
    val terms = context.getString(R.string.gui_terms_of_use)
    val privacy = context.getString(R.string.gui_privacy_policy)
    val text = SpannableString(context.getString(R.string.gui_legal_text_format, terms, privacy))
    val config = AppConfig.get()
    link(text, terms, config.termsOfUseURLString, navFrom)
    link(text, privacy, config.privacyPolicyURLString, navFrom)
    textView.text = text
    textView.movementMethod = LinkMovementMethod.getInstance()
}

private fun link(text: SpannableString, label: String, url: String, navFrom: String?) {
    val start = text.indexOf(label)
    if (start < 0) return
    text.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            LinkOpener.openLink(widget.context, label, url, navFrom ?: "legal_text")
        }
    }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** A round avatar with a ring; see [FollowerCountFormatter.loadAvatar]. */
fun loadAvatar(context: Context, name: String?, imageUrl: String?, mediaView: FLMediaView, avatarSize: Int, ringWidth: Int, ringColor: Int) =
    FollowerCountFormatter.loadAvatar(context, name, imageUrl, mediaView, avatarSize, ringWidth, ringColor)
