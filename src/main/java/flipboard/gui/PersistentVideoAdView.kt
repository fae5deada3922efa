package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.Section

/**
 * A video ad that keeps its place in the feed: the layout's [VideoAdItemView] shows the ad's item
 * (a VAST or promoted video) and plays it while this view is in the window. The ad's impression
 * is reported once, when it is first shown.
 */
class PersistentVideoAdView(context: Context, layoutRes: Int) : FrameLayout(context), AdManagedView {

    override var adManager: AdManager? = null

    private val itemView: VideoAdItemView
    private var ad: Ad? = null

    init {
        LayoutInflater.from(context).inflate(layoutRes, this, true)
        itemView = getChildAt(0) as VideoAdItemView
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showAd(adManager: AdManager, section: Section, ad: Ad) {
        this.adManager = adManager
        if (this.ad === ad) return
        this.ad = ad
        itemView.bindItem(section, section, ad.item)
        if (!ad.impressionLogged) {
            AdTracker.trackImpression(ad.impressionValue, AdTracker.EventType.IMPRESSION, ad.impression_tracking_urls, false, ad, this)
        }
        if (isAttachedToWindow) itemView.setAutoPlayEnabled(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ad != null) itemView.setAutoPlayEnabled(true)
    }

    override fun onDetachedFromWindow() {
        itemView.setAutoPlayEnabled(false)
        super.onDetachedFromWindow()
    }

    override fun release() {
        itemView.setAutoPlayEnabled(false)
        ad = null
    }
}
