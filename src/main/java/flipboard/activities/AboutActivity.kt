/*
 * Shows the about screen (version name, version code, device id, legal and support links) and
 * wires each row to its action in onCreate. A long press on the partner-ads row opens its
 * preference screen, but only when the remote flag allows it. dispatchTouchEvent watches every
 * touch before the views see it and tracks a hidden three-gesture sequence: a downward swipe, then
 * two rightward swipes. The third swipe opens an external page.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.experiments.RemoteConfigFlags
import consent.ConsentManager
import core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.LinkOpener
import flipboard.util.ViewUtil
import utils.StringUtils

class AboutActivity : FlipboardActivity() {
    override val pageName: String get() = "about"

    /**
     * Counts touch-downs since the last reset. While it is above 1, dispatchTouchEvent swallows
     * touches instead of passing them to the views.
     */
    private var tapCount: Int = 0
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base onCreate already finished the activity, the layout is never inflated or
        // wired.
        if (isFinishing) return

        setContentView(R.layout.about)

        val versionTextView = findViewById<TextView>(R.id.version)
        val copyrightTextView = findViewById<TextView>(R.id.copyright)
        val storeTextView = findViewById<TextView>(R.id.store)
        val udid = findViewById<TextView>(R.id.udid)
        val adsNoticeView = findViewById<TextView>(R.id.ads_notice)
        val debugLabelView = findViewById<TextView>(R.id.debug_label)
        val partnerAds = findViewById<View>(R.id.partner_ads)

        // With the flag off, no long-press listener is attached, so long presses on this row do
        // nothing here.
        if (RemoteConfigFlags.isAdsPartnerSettingsEnabled()) {
            partnerAds.setOnLongClickListener { onPartnerAdsLongClick(partnerAds) }
        }

        versionTextView.text = StringUtils.format("%s %s", getString(R.string.version_label), FlipboardManager.instance.versionName)
        copyrightTextView.text = StringUtils.format("%s", getString(R.string.copyright_notice))
        storeTextView.text = "${FlipboardManager.instance.versionCode}, store"
        udid.text = flipboardManager.udid

        ConsentManager.observe { ads ->
            adsNoticeView.visibility = View.GONE
        }

        val userId = flipboardManager.user.uid
        debugLabelView.visibility = View.GONE

        findViewById<View>(R.id.terms).setOnClickListener {
            LinkOpener.openLink(this, getString(R.string.terms_of_service), AppConfig.getInstance().termsOfUseURLString, "about")
        }
        findViewById<View>(R.id.privacy).setOnClickListener {
            LinkOpener.openLink(this, getString(R.string.privacy_policy), AppConfig.getInstance().privacyPolicyURLString, "about")
        }
        findViewById<View>(R.id.support).setOnClickListener {
            LinkOpener.openSupport(this, "about")
        }
    }

    // Counts taps and recognises hidden swipe gestures on this screen.
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Masking keeps only the action code, so extra fingers going down or up match neither
        // branch.
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                touchDownX = me.x
                touchDownY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // Step one is a drag more than 400 px downward with under 50 px of sideways drift,
                // for example from (100,100) to (120,600). The count is not reset, so the next
                // touch becomes 2, and this event still reaches the views.
                if (tapCount == 1 && Math.abs(me.x - touchDownX) < 50 && me.y > touchDownY + 400) {
                    return super.dispatchTouchEvent(me)
                }
                // Step two is a drag more than 100 px to the right with under 50 px of vertical
                // drift. It is consumed and the count is kept, so the next touch becomes 3.
                if (tapCount == 2 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    return true
                }
                if (tapCount == 3 && Math.abs(me.y - touchDownY) < 50 && me.x > touchDownX + 100) {
                    ViewUtil.openUrl(this, "https://shortlinks.example/about-android", null)
                }
                // A second or later gesture that misses the pattern, or a completed third swipe,
                // restarts the sequence, and its up event never reaches the views.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        // Down and move events of the second and third gestures are swallowed, because the count
        // is above 1 while they happen.
        return if (tapCount > 1 || super.dispatchTouchEvent(me)) {
            true
        } else false
    }

    /**
     * Returning true marks the long press as handled, so no ordinary click follows it.
     */
    private fun onPartnerAdsLongClick(v: View): Boolean {
        PartnerAdsPreferenceActivity.launch(v.context)
        return true
    }
}
