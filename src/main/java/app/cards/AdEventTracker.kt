/*
 * Forwards ad callbacks from a section view to the ad-open, click-tracking and impression-tracking
 * calls, and manages an optional verification session. onAdVisible must run before onAdImpression,
 * because it stores the view that the impression call passes on. The session it opens lasts until
 * onAdHidden finishes it.
 */
package app.cards

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTracker
import verification.OmidSession

class AdEventTracker(private val activity: FlipboardActivity, private val adManager: AdManager) : SectionView.AdListener2 {

    private var verificationSession: OmidSession? = null
    /**
     * Set only in onAdVisible; because it is lateinit, an impression reported before any
     * visibility callback throws UninitializedPropertyAccessException.
     */
    private lateinit var adView: View

    override fun onAdClicked(ad: Ad) {
        // When the ad's item refers to another item, the open and click-tracking calls use the
        // inner item's fields.
        val item = ad.item.refersTo ?: ad.item
        AdTracker.openAd(activity, null, item.flintAd, item.sourceURL)
        AdTracker.trackClick(item.clickValue, item.clickTrackingUrls, item.flintAd, adManager.sessionId)
    }

    override fun onAdVisible(ad: Ad, adView: View) {
        this.adView = adView
        // A session starts only when verification scripts exist, there is no DFP unified native
        // ad, the sub type is not facebook and no impression is logged; otherwise the field
        // becomes null.
        verificationSession = if (ad.vendor_verification_scripts != null &&
                ad.item.dfpUnifiedNativeAd == null &&
                ad.sub_type != "facebook" &&
                /* Don't allow the session to be started if the impression has already been logged */
                !ad.impressionLogged) {
            OmidSession.create(adView, activity, ad.vendor_verification_scripts)
        } else {
            null
        }
    }

    override fun onAdHidden(ad: Ad) {
        verificationSession?.finish()
        verificationSession = null
    }


    override fun onAdImpression(ad: Ad) {
        // A null session skips recording, but the impression is still sent to the ad manager.
        verificationSession?.recordImpression()
        adManager.trackEvent(ad, ad.impression_tracking_urls, AdTracker.EventType.IMPRESSION, verificationSession, adView)
    }
}
