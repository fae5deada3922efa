/*
 * Shows one ad feed item through a ConstructedNativeAdView, optionally wrapped in the ads
 * library's NativeAdView, and drives its click, impression and open-measurement tracking. The
 * constructor builds the view tree once. bindItem stores the item, binds the ad view and installs
 * two callbacks. onPageOffsetChanged starts or finishes an OmidSession as visibility flips, and
 * onSessionBegun reveals the wrapper and reports an impression. isVisible and omSession are shared
 * between those callbacks and createOmSession.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import verification.OmidSession
import res.DimenRes
import ads.nativead.logNonFatal
import util.ViewExtensions

class NativeAdItemView(private val context: Context, addWrapper: Boolean) : ItemView {
    private val adView: ConstructedNativeAdView
    private val rootView: ViewGroup
    private val nativeAdView: NativeAdView?
    private val horizontalPadding = context.resources.getDimensionPixelSize(DimenRes.item_spacing)
    private val bottomPadding = context.resources.getDimensionPixelSize(DimenRes.item_bottom_spacing)
    /**
     * Last visibility reported by onPageOffsetChanged; only a change between false and true acts
     * on omSession.
     */
    private var isVisible = false
    /**
     * Stays null until createOmSession finds verification scripts on the item; it is replaced each
     * time they are found.
     */
    private var omSession: OmidSession? = null

    /**
     * Set by bindItem; calling getItem before the first bind with a non-null item throws.
     */
    private lateinit var adItem: FeedItem

    override fun getView(): ViewGroup {
        return rootView
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    init {
        adView = ConstructedNativeAdView.create(context, useAlternateLayout = true)
        adView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Padding goes on the outermost view only: on the ad view when unwrapped, on the wrapper
        // otherwise.
        if (!addWrapper) {
            adView.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, bottomPadding)
        }
        // The wrapper starts GONE and becomes visible only when onSessionBegun fires.
        nativeAdView = if (addWrapper) {
            adView.wrapInNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(horizontalPadding, horizontalPadding, horizontalPadding, bottomPadding)
                visibility = View.GONE
            }
        } else {
            null
        }

        // rootView is the wrapper when present, otherwise the ad view itself.
        rootView = nativeAdView ?: adView
    }

    override fun bindItem(previousSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves everything untouched; an item without refersTo is stored but not
        // bound.
        item ?: return

        adItem = item
        val adData = item.refersTo ?: return

        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        adView.bind(adItem, section)
        // Only an unwrapped view showing a non-custom-template ad handles clicks here; every other
        // case clears any listener set by an earlier bind.
        if (nativeAdView == null && !adData.isDfpCustomTemplateAd) {
            adView.setOnClickListener {
                onAdClick(section, adData, it)
            }
        } else {
            adView.setOnClickListener(null)
        }

        adView.onPageOffsetChanged = { visible ->
            omSession?.let {
                // Example: false to true starts the session and records one impression; true to
                // false finishes it and creates a replacement; a repeated value does nothing but
                // store it.
                if (!isVisible && visible) {
                    it.start()
                    it.recordImpression()
                } else if (isVisible && !visible) {
                    it.finish()
                    createOmSession()
                }
            }
            isVisible = visible
        }

        // Counts the impression here only for custom template ads that also carry a flintAd.
        adView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            val flintAd = adItem.flintAd
            if (flintAd != null && adItem.dfpNativeCustomTemplateAd != null) {
                AdTracker.trackImpression(
                    flintAd.impressionValue,
                    AdTracker.EventType.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    adView
                )
            }
        }

        // The two listed sub types get no session; a null flintAd passes this check, but
        // createOmSession then finds no scripts and does nothing.
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            createOmSession()
        }

        // Custom template ads other than the one excluded format id start their own display
        // measurement on rootView. A failure is logged as non-fatal, with every asset name and
        // text plus the format id, and is not rethrown.
        if (adItem.dfpNativeCustomTemplateAd?.customFormatId != null
            && adItem.dfpNativeCustomTemplateAd?.customFormatId != "11863818") {
            try {
                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.apply {
                    setView(rootView)
                    start()
                }
            } catch (e: Exception) {
                adItem.dfpNativeCustomTemplateAd?.apply {
                    logNonFatal(e, "${availableAssetNames.joinToString(separator = "-") {
                        "$it : ${this.getText(it)}"
                    }} - ${this.customFormatId}")
                }
            }
        }
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun setActionListener(actionId: Int, listener: View.OnClickListener) {

    }

    override fun isDismissable(): Boolean {
        return false
    }

    private fun onAdClick(section: Section?, item: FeedItem, view: View) {
        // One click is reported twice: once as an ad click with the host and section, and once
        // against the item's click tracking urls.
        AdTracker.trackAdClick(ViewExtensions.getHost(adView), section, item.flintAd, item.sourceURL)
        AdTracker.trackClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
    }

    private fun createOmSession() {
        val versScripts = adItem.flintAd?.vendor_verification_scripts
        if (versScripts != null) {
            omSession = OmidSession.create(adView, context, versScripts, false)
        }
    }
}
