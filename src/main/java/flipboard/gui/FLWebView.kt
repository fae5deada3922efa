package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import flipboard.model.ValidClickableItem
import flipboard.util.ReaderWebViewClient

/**
 * The WebView articles and web pages are shown in. Links with one of [EXTERNAL_SCHEMES] belong to
 * other apps, not to the web view. The page's own client is kept as [flWebViewClient] so the
 * reader mode can reach it.
 */
open class FLWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    /** The item whose page is shown, when opening it counts as an advertiser click. */
    @JvmField
    var validItem: ValidClickableItem? = null

    private var readerClient: ReaderWebViewClient? = null

    init {
        if (!isInEditMode) {
            @SuppressLint("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    fun setFlWebViewClient(client: ReaderWebViewClient?) {
        readerClient = client
        if (client != null) {
            webViewClient = client
        }
    }

    fun getFlWebViewClient(): ReaderWebViewClient? = readerClient

    companion object {
        /** URL schemes that are handed to other apps instead of being loaded. */
        @JvmField
        val EXTERNAL_SCHEMES: Set<String> = setOf("market", "tel", "sms", "smsto", "mms", "geo", "intent", "whatsapp", "fb-messenger")
    }
}
