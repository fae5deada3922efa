/*
 * Hosts an ads-library banner (AdManagerAdView) as a carousel card, with an optional flip icon
 * that opens a flip action for the ad. The owner must assign publisherAdView before bindItem,
 * measure or layout run, since all of them read it. onMeasure sizes the banner from its ad size,
 * or from the offered space for full-bleed items. onLayout centers the banner and puts the icon at
 * the bottom end. Visibility changes feed a VideoEventHelper and pause or resume the banner, while
 * trackViewed and trackImpression report to AdTracker.
 */
package flipboard.gui.section.item

import app.feed.ui.AdActions
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cards.CardView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CarouselItemBase
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import utils.DimensionUtils
import utils.ViewUtils
import ads.nativead.VideoEventHelper

class PublisherAdItemView(context: Context) : CarouselItemBase(context), ItemView, CardView, VideoEventHelper.VideoEventListener {
    lateinit var publisherAdView: AdManagerAdView

    private lateinit var feedItem: FeedItem

    /**
     * Makes bindItem effective only once per instance, so the banner is added as a child a single
     * time.
     */
    private var bound: Boolean = false

    var fromBriefing = false

    /**
     * Taken from the item on bind; it switches measuring to the offered size and also makes the
     * card dismissable.
     */
    var fullBleed = false

    /**
     * Last size given to the banner, so setAdSizes is reissued only when the size changes.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0

    private val visibilityTracker = VideoEventHelper(this)

    /**
     * Set through setFlipping; it hides the card the next time the card is attached.
     */
    private var flipping: Boolean = false

    private val flipIcon = ImageView(context)
    /**
     * Read once at construction; when false, the icon is never added as a child.
     */
    private val iconEnabled = AdActions.isFlipIconEnabled

    override fun setActionListener(index: Int, onClickListener: OnClickListener) {
        // No-op
    }

    /**
     * Does nothing unless the parent view's context is the host activity type.
     */
    private fun onFlipClick(section: Section?, item: FeedItem?, view: View) {
        val parent = parent as? View
        val activity = parent?.context as? FlipboardActivity
        activity?.let {
            AdActions.openFlip(it, section, item, this)
        }
    }

    /**
     * When visible, shows the card and resumes the banner; when hidden, it only pauses the banner
     * and leaves visibility as is. Returns the input unchanged.
     */
    override fun onVisibilityToggled(visible: Boolean): Boolean {
        visibilityTracker.setVisible(visible)
        if (visible) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return visible
    }

    override fun trackViewed(viewedMs: Long) {
        // Only items carrying a viewed metric are reported.
        feedItem.adMetricValues?.viewed?.let {
            AdTracker.trackViewed(it,
                                  viewedMs,
                                  null,
                                  null,
                                  fromBriefing)
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bindItem(previousSection: Section?, section: Section?, item: FeedItem?) {
        // Every bind after the first is ignored, even with a different item, so the stored item
        // and the icon listener keep the first item.
        if (bound) {
            return
        }
        item ?: return
        feedItem = item
        fullBleed = feedItem.isMraidFullBleed
        val margin = resources.getDimensionPixelSize(DimenRes.publisher_ad_margin)
        // Height is the ad size converted from dp to pixels, with vertical margins of
        // publisher_ad_margin; left and right margins stay 0 from the new params.
        val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                DimensionUtils.dpToPixels(publisherAdView.adSize.height, context))
        lp.setMargins(lp.leftMargin, margin, lp.rightMargin, margin)
        publisherAdView.layoutParams = lp

        // addView throws if the banner already has a parent; the bound flag prevents a second add
        // from this view.
        addView(publisherAdView)

        flipIcon.setOnClickListener{
            onFlipClick(section, item, it)
        }

        bound = true
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun isDismissable(): Boolean {
        return fullBleed
    }

    override fun getView(): PublisherAdItemView {
        return this
    }

    override fun trackImpression() {
        feedItem.flintAd?.let { flintAd ->
            AdTracker.trackImpression(
                    flintAd.impressionValue,
                    AdTracker.EventType.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    fromBriefing,
                    flintAd,
                    null)
        }
    }

    override fun onAttachedToWindow() {
        // A card hidden while flipping stays gone after reattach until onVisibilityToggled(true)
        // shows it again.
        if (flipping) {
            visibility = View.GONE
        }

        // The icon is visible only inside the host activity type and when the flag is enabled.
        val parent = parent as? View
        (parent?.context as? FlipboardActivity)?.let {
            flipIcon.visibility = if (iconEnabled) View.VISIBLE else View.GONE
        } ?: run {
            flipIcon.visibility = View.GONE
        }

        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // These are the right and bottom content edges, not sizes. Example: height 300, padding
        // 10, banner 250 gives contentHeight 290 and cy = 10 + (290 - 10 - 250) / 2 = 25.
        val contentWidth = r - l - paddingRight
        val contentHeight = b - t - paddingBottom
        CarouselItemBase.let {
            // Center ad in available space
            val cx = (contentWidth - paddingLeft - it.measuredWidth(publisherAdView)) / 2
            val cy = paddingTop + (contentHeight - paddingTop - it.measuredHeight(publisherAdView)) / 2
            it.placeTop(publisherAdView, cy, cx, contentWidth, Gravity.START)
            it.placeBottom(flipIcon, contentHeight, paddingLeft, contentWidth, Gravity.END)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Full-bleed items take the offered spec sizes; all others take the banner's ad size
        // converted to pixels.
        var width = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec)
        else DimensionUtils.dpToPixels(publisherAdView.adSize.width, context)
        var height = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec)
        else DimensionUtils.dpToPixels(publisherAdView.adSize.height, context)
        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            // For full-bleed items, a new size is passed back to the banner as an ad size in dp.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(DimensionUtils.pixelsToDp(
                        measuredWidth, context),
                                                  DimensionUtils.pixelsToDp(measuredHeight, context)))
            }
        }
        width = measuredWidth
        height = measuredHeight
        // The banner always receives exact specs of the cached size.
        publisherAdView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        // The card's height follows the banner plus padding only when unconstrained; its width is
        // always the offered width.
        val measuredHeight =
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    // The view should be at its natural size.
                    paddingTop + CarouselItemBase.measuredHeight(publisherAdView) + paddingBottom
                } else {
                    // Honor the constrained size.
                    MeasureSpec.getSize(heightMeasureSpec)
                }
        measureChildView(flipIcon, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    fun setFlipping(flipping: Boolean) {
        // Swaps the icon between its normal and active images; the new flag only takes effect on
        // the next attach.
        flipIcon.setImageResource(if (!flipping) DrawableRes.flip_icon else DrawableRes.flip_icon_active)
        this.flipping = flipping
    }

    fun destroy() {
        // Releases the banner; the view is not usable for ads afterwards.
        publisherAdView.destroy()
    }

    init {
        val padding = resources.getDimensionPixelSize(DimenRes.flip_icon_padding)
        // With no current activity, the phone tint is used; the tablet tint applies only when
        // ViewUtils reports a tablet.
        val activity = FlipboardManager.instance.currentActivity
        val color = if (activity != null && ViewUtils.isTablet(activity)) {
            ColorRes.icon_tint_tablet
        } else {
            ColorRes.icon_tint
        }
        if (iconEnabled) {
            flipIcon.setImageResource(DrawableRes.flip_icon)
            flipIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flipIcon.setPadding(padding, padding, padding, padding)
            flipIcon.imageTintList = ColorStateList.valueOf(ViewUtils.resolveColor(context, color))
            addView(flipIcon)
        }
    }
}
