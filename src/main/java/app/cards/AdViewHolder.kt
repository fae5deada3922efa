/*
 * Binds a constructed native ad card in a section feed and passes its lifecycle events to an ad
 * listener. The factory builds the content view and, when swiping is enabled, wraps it in a
 * NativeAdView, which then becomes the holder's root view. Padding goes on whichever view is
 * outermost. On bind, the ad is read from the package item, the wrapper (if any) receives the
 * native ad, and visibility, click, impression and hidden events go to the listener.
 */
package app.cards

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.service.Section
import res.DimenRes
import res.LayoutRes

class AdViewHolder private constructor(
        private val contentView: ConstructedNativeAdView,
        private val nativeAdView: NativeAdView?,
        private val eventHandler: SectionView.AdListener2) : SectionItemViewHolder(nativeAdView ?: contentView) {

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Any BasePackageItem that is not an AdItemViewHolder makes this cast throw
        // ClassCastException.
        val ad = (packageItem as AdItemViewHolder<*>).adHolder.ad
        val item = ad.item
        // When the item has no refersTo, the whole bind is skipped: no view update and no events.
        item.refersTo?.let { refersTo ->
            // If this is an ad with outer native ad view, we also need to update that.
            nativeAdView?.setNativeAd(item.dfpUnifiedNativeAd)
            eventHandler.onAdVisible(ad, itemView)

            contentView.bind(item, section)
            // Clicks are handled here only for an unwrapped view whose ad is not a custom-template
            // ad.
            if (nativeAdView == null && !refersTo.isDfpCustomTemplateAd) {
                contentView.setOnClickListener { eventHandler.onAdClicked(ad) }
            }

            // These assignments replace the callbacks from any earlier bind, so impression and
            // hidden events always report the most recently bound ad.
            contentView.onSessionBegun = { eventHandler.onAdImpression(ad) }
            contentView.onSessionEnded = { eventHandler.onAdHidden(ad) }
        }
    }

    companion object Factory {
        /**
         * @param parent parent view
         * @param adEventHandler a listener for ad events to notify
         * @param isSwipingEnabled if true, the content view is wrapped in a [NativeAdView]
         */
        fun create(parent: ViewGroup, adEventHandler: SectionView.AdListener2, isSwipingEnabled: Boolean,
                   adsProvider: Int?): AdViewHolder {
            val horizontalPadding = parent.context.resources.getDimensionPixelSize(DimenRes.ad_padding)
            val verticalPadding = parent.context.resources.getDimensionPixelSize(DimenRes.ad_top_padding)
            val contentView = ConstructedNativeAdView.create(parent.context, LayoutRes.constructed_native_ad, true,
                    false, adsProvider)

            // Exactly one of contentView or the wrapper gets padding. The top uses ad_top_padding;
            // left, right and bottom use ad_padding.
            if (!isSwipingEnabled) {
                contentView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
            }

            val nativeAdView = if (isSwipingEnabled) {
                contentView.wrapInNativeAdView().apply {
                    setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
                }
            } else {
                null
            }

            return AdViewHolder(contentView, nativeAdView, adEventHandler)
        }
    }

}
