package referral

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.app.CoreInitializer
import flipboard.json.JsonUtils
import flipboard.service.FlipboardManager
import support.ReferralHelper

/**
 * The Play Store's install referral (`com.android.vending.INSTALL_REFERRER`). When the app was installed
 * from a short link, the referrer names it; the server lengthens it, and the result is kept where
 * LaunchActivity looks for it (pref `key_playstore_flipit_redirect`) and handed to the first-launch cover
 * through [lengthenedSubject].
 */
class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        CoreInitializer.initialize(context)
        val shortUrl = shortLink(intent.getStringExtra("referrer")) ?: return
        val manager = FlipboardManager.instance
        if (!manager.isFirstLaunch()) return
        val pending = goAsync()
        manager.flapClient.lengthenURL(shortUrl)
            .doFinally { pending.finish() }
            .subscribe({ response ->
                if (ReferralHelper.isValid(response)) {
                    manager.prefs.edit().putString("key_playstore_flipit_redirect", JsonUtils.toJson(response)).apply()
                    lengthenedSubject.onNext(response)
                }
            }, { })
    }

    companion object {
        private const val SHORT_LINK_HOST = "flip.it"

        /** The short link among the values of a referrer such as `utm_source=flipit&utm_content=https%3A%2F%2Fflip.it%2Fab12`. */
        private fun shortLink(referrer: String?): String? {
            if (referrer.isNullOrBlank()) return null
            if (isShortLink(referrer)) return referrer
            val query = Uri.parse("?$referrer")
            return query.queryParameterNames.asSequence()
                .mapNotNull { query.getQueryParameter(it) }
                .firstOrNull(::isShortLink)
        }

        private fun isShortLink(url: String) = Uri.parse(url).host.equals(SHORT_LINK_HOST, ignoreCase = true)
    }
}
