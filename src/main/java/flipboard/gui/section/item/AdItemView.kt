/*
 * Ad slot of a flip page. bindAd installs a view the ad holder already built, and bindItem draws
 * the fallback card only while the slot is still empty, so a built ad view takes the slot only if
 * bindAd runs before bindItem. The held ad and section are read again when the card is tapped, to
 * report the click and handle its link.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.ImageManager
import extensions.findActivity as getFlipboardActivity

/**
 * A page slot that shows an ad. A view the ad loader already built (a banner or native ad view)
 * is shown as it is; otherwise the ad's item is drawn as a simple card (image, title and an
 * "Advertisement" label) that opens the ad's link when tapped.
 */
class AdItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ItemView {

    private var adHolder: AdTracker.AdHolder? = null
    private var section: Section? = null
    private var item: FeedItem? = null

    /** Takes the ad to show in this slot. */
    fun bindAd(section: Section?, holder: AdTracker.AdHolder) {
        this.section = section
        adHolder = holder
        // The holder's adItemView is preferred over adView. When neither exists, nothing is added
        // and the slot stays empty until bindItem draws the card.
        val built = holder.adItemView ?: holder.adView
        if (built != null) {
            (built.parent as? ViewGroup)?.removeView(built)
            // A view can have only one parent and adding one that still has a parent throws, so
            // the built view was detached from any earlier slot first; this slot's previous
            // content is then cleared.
            removeAllViews()
            addView(built, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    override fun bindItem(parentSection: Section?, section: Section?, feedItem: FeedItem?) {
        item = feedItem
        tag = feedItem
        // A slot that already holds a built ad view, or a card from an earlier call, keeps it. The
        // item is still recorded above, so getItem and the tag follow the latest bind. A null item
        // leaves the slot empty.
        if (childCount > 0 || feedItem == null) return
        val density = resources.displayMetrics.density
        val card = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        feedItem.availableImage?.let { image ->
            val media = FLMediaView(context)
            // Height 0 with weight 1 lets the image take whatever height the two text rows leave.
            card.addView(media, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            ImageManager.createRequestBuilder(context).image(image).intoMedia(media)
        }
        card.addView(TextView(context).apply {
            text = feedItem.title ?: feedItem.strippedTitle
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), 0)
        })
        card.addView(TextView(context).apply {
            setText(R.string.gui_ad_label)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            gravity = Gravity.END
            setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
        })
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        card.setOnClickListener { onAdClicked(feedItem) }
    }

    private fun onAdClicked(feedItem: FeedItem) {
        // The ad given to bindAd is preferred; without one, the item's own flintAd is used.
        val ad = adHolder?.ad ?: feedItem.flintAd
        // The click is reported before the click URL is handled.
        AdTracker.trackClick(feedItem.clickValue, feedItem.clickTrackingUrls, ad, false)
        AdTracker.handleClickUrl(getFlipboardActivity(), section, ad, feedItem.sourceURL)
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    /**
     * Actions, offsets and dismissal do not apply to an ad slot: listeners are ignored and both
     * queries return false.
     */
    override fun setActionListener(action: Int, onClickListener: OnClickListener?) {}

    override fun setOffset(offset: Int): Boolean = false

    override fun isDismissable(): Boolean = false
}
