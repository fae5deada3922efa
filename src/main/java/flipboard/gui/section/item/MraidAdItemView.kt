/*
 * Hosts an MRAID ad inside a feed page by wiring the MraidView's native-feature, load, expand and
 * close callbacks in bindItem and then loading the ad script once. onMeasure shrinks the ad's
 * fixed pixel size to fit the padded page, and onLayout centers it, with an optional overflow
 * button pinned bottom-end. logImpression sends the impression through AdTracker, while a
 * WebViewTracker, created after load only for pre-embedded ads, is started and recorded there and
 * finished on detach. Expanding the ad registers a back-press listener that closes it, and closing
 * removes that same listener.
 */
package flipboard.gui.section.item

import ads.AdOverflowMenu
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cards.CardView
import extensions.dpToPx
import utils.ViewUtils.resolveColor as getAttrColor
import utils.ViewUtils.resolveColor as getColorCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.ManualLayoutViewGroup
import flipboard.gui.lazyDimen as bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.LinkOpener
import flipboard.util.formatFlipboardAndroidUserAgent
import kotlin.math.min
import res.AttrRes
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import tracking.WebViewTracker
import ads.nativead.VideoEventHelper
import extensions.findActivity as getFlipboardActivity

class MraidAdItemView(context: Context) :
    ManualLayoutViewGroup(context),
    ItemView,
    CardView,
    VideoEventHelper.VideoEventListener {
    /**
     * Lazily resolved dimension, read as an Int through itemSpaceOverflow and used as the view's
     * top and bottom padding.
     */
    private val itemSpaceOverflowProperty by bindDimen(DimenRes.item_space_overflow)
    private val mraidView: MraidView by bindView(IdRes.mraid_view)
    private lateinit var contentItem: FeedItem

    /**
     * Visible ad size computed in onMeasure and read by onLayout to center the ad, so layout
     * relies on a prior measure pass.
     */
    private var scaledWidth: Int = 0
    private var scaledHeight: Int = 0
    /**
     * Read by bindItem for the background color, so it only changes the background if set before
     * binding.
     */
    private var lightBackground: Boolean = false

    /**
     * Makes bindItem one-shot: once a script is loaded, later calls return at once and keep the
     * first ad.
     */
    private var setupDone = false

    /**
     * Invoked from the [MraidView.setMraidViewLoaded] callback.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Created on the UI thread after the ad loads, so it can still be null when logImpression
     * runs.
     */
    private var webViewTracker: WebViewTracker? = null

    /**
     * True for a 1x1 ad size, which switches measuring to fill the whole view with no padding or
     * scaling.
     */
    private var isOneByOneAd = false

    /**
     * Receives page visibility through onPageVisibilityChanged, with this view as its listener.
     */
    private val impressionHelper = VideoEventHelper(this)

    private val overflowButton = ImageView(context)
    /**
     * Read once at construction; when false the button is only hidden and never added as a child.
     */
    private val overflowEnabled = AdOverflowMenu.isEnabled()

    init {
        View.inflate(context, LayoutRes.item_mraid_ad, this)
        // Default padding applied before any item is bound; bindItem clears it for 1x1 ads.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (overflowEnabled) {
            overflowButton.setImageResource(DrawableRes.ic_overflow)
            overflowButton.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            val padding = resources.getDimensionPixelSize(DimenRes.overflow_button_padding)
            overflowButton.setPadding(padding, padding, padding, padding)
            addView(overflowButton)
        }
        overflowButton.visibility = if (overflowEnabled) View.VISIBLE else View.GONE
    }

    private val itemSpaceOverflow: Int
        get() = itemSpaceOverflowProperty.toInt()

    fun stopMraid() {
        mraidView.stop()
    }

    /**
     * Forwards visibility to the impression helper and returns the same flag.
     */
    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        impressionHelper.setVisible(visible)
        return visible
    }

    override fun isDismissable(): Boolean = false

    override fun getItem(): FeedItem {
        return contentItem
    }

    override fun getView(): MraidAdItemView {
        return this
    }

    override fun setActionListener(position: Int, onClickListener: View.OnClickListener) {
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    /**
     * contentItem is lateinit, so getItem, logImpression and onDetachedFromWindow expect a
     * non-null item to have been bound first.
     */
    override fun bindItem(section: Section?, sectionItem: Section?, item: FeedItem?) {
        if (setupDone) {
            return
        }
        item ?: return
        contentItem = item

        if (lightBackground) {
            setBackgroundColor(getAttrColor(context, AttrRes.background_light))
        }

        // Ad size is given in dp and converted to pixels here; for example 300x250 at density 2
        // becomes 600x500, the unscaled base that onMeasure scales from.
        contentItem.size?.let {
            isOneByOneAd = it.width == 1 && it.height == 1
            val layoutParams = mraidView.layoutParams
            layoutParams.width = it.width.dpToPx(getFlipboardActivity())
            layoutParams.height = it.height.dpToPx(getFlipboardActivity())
        }

        // A 1x1 ad drops the padding so it fills the whole view.
        if (isOneByOneAd) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
        // Only telephone and SMS are declared as supported native features.
        mraidView.setSupportedFeatures(setOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))

        // Each native-feature callback records a content click through trackContentClick before
        // acting on the URL.
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackContentClick()
            AdTracker.handleClickUrl(getFlipboardActivity(), sectionItem, contentItem.flintAd, url)
        }

        mraidView.setMraidNativeFeatureCallTel { url ->
            trackContentClick()
            getFlipboardActivity().startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
        }

        mraidView.setMraidNativeFeatureSendSms { url ->
            trackContentClick()
            getFlipboardActivity().startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
        }

        // Wraps the video URL in a new FeedItem of type video, using the URL as both id and
        // source, so it can be opened like a feed video.
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackContentClick()
            val video = FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            LinkOpener.openVideoItem(getFlipboardActivity(), video, "layout")
        }

        // Collapses the expanded ad when back is pressed
        val dismiss = FlipboardActivity.OnBackPressedListener { dismissMraidView(this) }

        // Tracker creation is posted to the UI thread; onMraidViewLoaded fires whether or not the
        // ad is pre-embedded.
        mraidView.setMraidViewLoaded {
            if (contentItem.flintAd?.opensdk_preembedded == true) {
                FlipboardManager.instance.runOnUiThread {
                    webViewTracker = WebViewTracker.create(mraidView.webView)
                }
            }
            onMraidViewLoaded?.invoke()
        }

        // Adds the same dismiss instance that the close callback removes, so one back-press
        // listener is added and removed per expand and close cycle.
        mraidView.setMraidViewExpanded {
            val tapToExpand = contentItem.metricValues?.tap_to_expand
            AdTracker.trackMetricValue(tapToExpand, contentItem.flintAd, true, false)
            getFlipboardActivity().addOnBackPressedListener(dismiss)
        }

        mraidView.setMraidViewClosed {
            val collapse = contentItem.metricValues?.collapse
            AdTracker.trackMetricValue(collapse, contentItem.flintAd, true, false)
            getFlipboardActivity().removeOnBackPressedListener(dismiss)
        }

        val flintAd = contentItem.flintAd
        val opensdkPreembedded = flintAd?.opensdk_preembedded == true
        // A missing script is loaded as an empty string; setupDone is set only after the load
        // call.
        mraidView.loadScript(contentItem.script ?: "", opensdkPreembedded)
        setupDone = true

        // Tint is recomputed here from lightBackground, as setLightBackground also does.
        overflowButton.imageTintList = ColorStateList.valueOf(
            getColorCompat(context,
                if (lightBackground) ColorRes.icon_on_light else ColorRes.icon_on_dark,
            ),
        )
        overflowButton.setOnClickListener { view ->
            openOverflowMenu(this, sectionItem, item, view)
        }
    }

    /**
     * The tracker is started on every call, but AdTracker and recordImpression run only while
     * impressionLogged is false.
     */
    override fun logImpression() {
        contentItem.flintAd?.let { flintAd ->
            webViewTracker?.start()
            if (!flintAd.impressionLogged) {
                AdTracker.trackImpression(
                    flintAd.impressionValue,
                    AdTracker.EventType.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    this,
                )
                webViewTracker?.recordImpression()
            }
        }
    }

    override fun onPauseTimeout(timeMillis: Long) {
    }

    /**
     * The tracker is finished and released only if an impression was logged; otherwise it is kept.
     */
    override fun onDetachedFromWindow() {
        contentItem.flintAd?.let { flintAd ->
            if (flintAd.impressionLogged) {
                webViewTracker?.finish()
                webViewTracker = null
            }
        }
        super.onDetachedFromWindow()
    }

    /**
     * pb and pr are the bottom and right content edges in local coordinates. With height 1000, 20
     * padding and scaledHeight 500, the ad's top is 20 + (960 - 500) / 2 = 250.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val pl = paddingLeft
        val pt = paddingTop
        val pb = bottom - top - paddingBottom
        val pr = right - left - paddingRight
        ManualLayoutViewGroup.placeTop(
            mraidView,
            pt + (pb - pt - scaledHeight) / 2,
            pl + (pr - pl - scaledWidth) / 2,
            pr,
            Gravity.START,
        )
        ManualLayoutViewGroup.placeBottom(
            overflowButton,
            pb,
            pl,
            pr,
            Gravity.END,
        )
    }

    /**
     * Always takes the full spec sizes as its own size, whatever the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // A 1x1 ad is measured exactly to the whole view, ignoring padding.
        if (isOneByOneAd) {
            scaledWidth = totalWidth
            scaledHeight = totalHeight
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY),
            )
        } else {
            val maxWidth = totalWidth - paddingLeft - paddingRight
            val maxHeight = totalHeight - paddingTop - paddingBottom
            // Pixel sizes set in bindItem, before any scaling.
            val fillParentWidth = mraidView.layoutParams.width
            val fillParentHeight = mraidView.layoutParams.height
            // calculate the scale factor to fit width and height into page
            val scaleX = maxWidth.toFloat() / fillParentWidth
            val scaleY = maxHeight.toFloat() / fillParentHeight

            // Never scales up. Landscape ads use scaleX when the width-fitted height is still
            // below maxHeight. Otherwise the smaller of scaleX and scaleY is used. For example,
            // 1200x1000 in a 1000x1600 area gives scaleX 0.833, and 1600 > 833, so the factor is
            // 0.833.
            val scaleFactor = min(
                if (fillParentWidth > fillParentHeight && maxHeight > fillParentHeight * scaleX) {
                    // if the ad is landscape and scaling it to match the max page width results in the ad being
                    // taller than the page, scale the ad to match the max page height instead
                    scaleX
                } else {
                    min(scaleX, scaleY)
                },
                1f,
            )

            // Scaling keeps the layout size, so the view still measures and lays out at its
            // unscaled size.
            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor

            // Truncated to Int; these are the sizes onLayout centers.
            scaledWidth = (fillParentWidth * scaleFactor).toInt()
            scaledHeight = (fillParentHeight * scaleFactor).toInt()
            // translate the scaled view to center it on the page
            mraidView.translationX = (scaledWidth - fillParentWidth) / 2f
            mraidView.translationY = (scaledHeight - fillParentHeight) / 2f

            // the measure calls affects the view only, so we pass the unscaled view dimensions
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(fillParentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fillParentHeight, MeasureSpec.EXACTLY),
            )
        }

        // The overflow button is measured against the full parent specs.
        measureChildView(overflowButton, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(totalWidth, totalHeight)
    }

    /**
     * Tints the overflow icon at once; the background color only changes in a later bindItem.
     */
    fun setLightBackground(lightBackground: Boolean) {
        overflowButton.imageTintList = ColorStateList.valueOf(
            getColorCompat(context,
                if (lightBackground) ColorRes.icon_on_light else ColorRes.icon_on_dark,
            ),
        )
        this.lightBackground = lightBackground
    }

    /**
     * Closes the MRAID view and returns true.
     */
    private fun dismissMraidView(self: MraidAdItemView): Boolean {
        self.mraidView.close()
        return true
    }

    /**
     * Shows the ad overflow menu for this item in the activity found from this view.
     */
    private fun openOverflowMenu(self: MraidAdItemView, section: Section?, item: FeedItem, view: View) {
        AdOverflowMenu.show(self.getFlipboardActivity(), section, item, self)
    }

    /**
     * Reports a click with the item's click value, tracking URLs, flint ad and DFP custom template
     * ad, under the "celtraTag" label.
     */
    private fun trackContentClick() {
        val clickValue = contentItem.clickValue
        val clickTrackingUrls = contentItem.clickTrackingUrls
        val flintAd = contentItem.flintAd
        val dfpPublisherAd = contentItem.dfpNativeCustomTemplateAd
        AdTracker.trackClick(
            clickValue,
            clickTrackingUrls,
            flintAd,
            dfpPublisherAd,
            "celtraTag",
            false,
        )
    }
}
