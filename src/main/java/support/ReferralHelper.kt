package support

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/** Opens what a lengthened referral or short link points to. */
object ReferralHelper {

    /** A response is usable when it carries a result with a URL to open. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean = !response?.result?.url.isNullOrBlank()

    /**
     * Opens the long URL of [result] through the app's link handling, as if the user had opened
     * it. Returns false if there was nothing the app could open.
     */
    @JvmStatic
    fun handle(context: Context, result: LengthenURLResponse.Result?, navFrom: String?, intent: Intent?): Boolean {
        val url = result?.url?.takeIf { it.isNotBlank() } ?: return false
        return FlipboardUrlHandler.handleUrl(context, Uri.parse(url), navFrom, intent)
    }
}
