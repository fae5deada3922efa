/*
 * Renders an item as a carousel page: an optional full-bleed base image, with image or text
 * overlays positioned over it. setIndex and setLayoutBounds store values that bindItem reads, so
 * they must be called before binding. bindItem adds the base image only for single-page image
 * items, then setOverlays builds one view for each customization whose targetMultipageIndex
 * matches the index and places it with gravity and inset margins. Overlay media views are
 * collected so setCarouselPageActive can toggle them. An overlay tap is tracked as an ad click
 * when the item carries a flint ad; otherwise the URL goes to the app's handler or an ACTION_VIEW
 * intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageManager
import helpers.activity
import imaging.ImageFitting
import res.R
import utils.DimensionUtils
import utils.ViewUtils

class OverlayItemView(context: Context) : FrameLayout(context), ItemView, CarouselPage {
    /**
     * With the default of -1, only customizations whose targetMultipageIndex is -1 are shown until
     * setIndex is called.
     */
    private var index = -1
    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bindItem(carouselSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        if (feedItem.isImage && !feedItem.isMultiPage) {
            val height = feedItem.image?.original_height
            val width = feedItem.image?.original_width
            // At this point availableWidth still names the field set by setLayoutBounds, because
            // the local of the same name is declared on the next line; for example, a field width
            // of 1000 and sideInset of 40 give an availableHeight of 1040.
            val availableHeight = availableWidth + sideInset
            val availableWidth = DimensionUtils.fullWidth()
            val media = FLMediaView(context)
            val imageRequestBuilder = ImageManager.createRequestBuilder(context).image(feedItem.image)
            // If either original dimension is missing, nothing is loaded into media, yet the media
            // view is still added below.
            if (width != null && height != null) {
                val naturalAspect = width * 1f / height
                val availableAspect = availableWidth * 1f / availableHeight
                val scale: Float
                // The image is scaled along the axis that fills the area. For a 2000x1000 image
                // (aspect 2.0) in a 1000x1040 area (aspect about 0.96), the height decides: scale
                // = 1040 / 1000 = 1.04.
                if (naturalAspect > availableAspect) {
                    scale = availableHeight.toFloat() / height
                } else {
                    scale = availableWidth.toFloat() / width
                }
                if (!ImageFitting.fits(width, height, availableWidth, availableHeight, scale, DimensionUtils.dpToPx(25f, activity))) {
                    // doesn't fit, so we use FIT_CENTER and fill the background with color
                    media.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    imageRequestBuilder.fitCenter()
                    // With no dominant colors the letterbox is black; otherwise the letterbox
                    // color is mixed with the first dominant color.
                    val dominantColors = feedItem.image?.dominantColors ?: IntArray(0)
                    val backgroundColor = if (dominantColors.isNotEmpty()) DimensionUtils.mixColors(ViewUtils.resolveColor(context, R.color.immersive_images_letterbox), dominantColors[0]) else Color.BLACK
                    background = ColorDrawable(backgroundColor)
                }
                imageRequestBuilder.intoMedia(media)
            }
            addView(media, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // This list is cleared before the overlays are added, so it holds only overlay images and
        // never the base image.
        mediaViews = emptyList()
        setOverlays(feedItem.overlayCustomizations ?: emptyList())
    }

    private var mediaViews: List<FLMediaView> = emptyList()
    override fun isDismissable(): Boolean {
        return false
    }

    override fun getView(): OverlayItemView {
        return this
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun setCarouselPageActive(active: Boolean) {
        for (media in mediaViews) {
            media.setActive(active)
        }
    }

    override fun setActionListener(id: Int, listener: OnClickListener) {
    }

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private var sideInset = 0
    /**
     * Until setLayoutBounds is called this is the screen width, and sideInset stays 0.
     */
    private var availableWidth: Int = DimensionUtils.screenWidth()

    init {
        // The background stays transparent unless a letterboxed base image replaces it with a
        // solid color.
        background = ColorDrawable(Color.TRANSPARENT)
    }

    private fun setOverlays(customizations: List<OverlayCustomizations>) {
        for (overlayCustomizations in customizations) {
            if (overlayCustomizations.targetMultipageIndex != index) {
                continue
            }
            var view: View? = null
            // An image overlay takes precedence over text; a customization with neither adds no
            // view.
            if (overlayCustomizations.image != null) {
                val media = FLMediaView(context)
                view = media
                if (overlayCustomizations.image.noCrop()) {
                    media.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageManager.createRequestBuilder(context).image(overlayCustomizations.image).intoMedia(media)
                } else {
                    media.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    ImageManager.createRequestBuilder(context).image(overlayCustomizations.image).fitCenter().intoMedia(media)
                }
                // Only image overlays are recorded, so setCarouselPageActive affects them and not
                // the text overlays.
                mediaViews = mediaViews + media
            } else if (overlayCustomizations.text != null) {
                val textView = FLStaticTextView(context)
                view = textView
                textView.text = overlayCustomizations.text
                if (overlayCustomizations.fontWeight != null && overlayCustomizations.fontType != null) {
                    textView.typeface = FlipboardManager.instance.getTypeface(overlayCustomizations.fontWeight, overlayCustomizations.fontType)
                }
                textView.setLineSpacingMultiplier(overlayCustomizations.lineHeightMultiple)
                textView.setTextColor(ViewUtils.resolveColor(context, R.color.white))
                // The size is scaled by fontScale and truncated: a font size of 15 becomes 13.5,
                // then 13.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlayCustomizations.fontSize * fontScale).toInt())
            }
            if (view != null) {
                val clickOutUrl = overlayCustomizations.clickOutURL
                if (clickOutUrl != null) {
                    view.setOnClickListener { handleOverlayClick(clickOutUrl) }
                }
                val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                var vAlign: Int = Gravity.NO_GRAVITY
                if (overlayCustomizations.verticalAlignment != null) {
                    vAlign = when (overlayCustomizations.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "center" -> Gravity.CENTER_VERTICAL
                        "bottom" -> Gravity.BOTTOM
                        else -> Gravity.NO_GRAVITY
                    }
                }
                var hAlign: Int = Gravity.NO_GRAVITY
                if (overlayCustomizations.horizontalAlignment != null) {
                    hAlign = when (overlayCustomizations.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "right" -> Gravity.RIGHT
                        else -> Gravity.NO_GRAVITY
                    }
                }
                // NO_GRAVITY is zero, so an axis that is missing or unrecognized leaves only the
                // other axis's gravity.
                layoutParams.gravity = vAlign or hAlign
                var left = overlayCustomizations.leftInset
                var right = overlayCustomizations.rightInset
                // For centered text with a left inset of 10 and a right inset of 30, both margins
                // become 30, so the horizontal center stays fixed.
                if (hAlign == Gravity.CENTER_HORIZONTAL) {
                    // need to manually adjust horizontal center by picking the most appropriate margin
                    if (overlayCustomizations.image != null) {
                        // image overlays are centered without insets
                        left = 0f
                        right = 0f
                    } else {
                        if (right > left) {
                            // trust from right
                            left = right
                        } else {
                            // trust from left (the default)
                            right = left
                        }
                    }
                }
                // Vertical insets are scaled by the usable width relative to the screen: an
                // availableWidth of 1000, sideInset of 40 and screen width of 1080 give 960 /
                // 1080, about 0.89. Horizontal insets are not scaled.
                val caiParams = availableWidth - sideInset
                val caiScale = caiParams / DimensionUtils.screenWidth().toFloat()
                layoutParams.leftMargin = DimensionUtils.roundToPx(margin + left)
                layoutParams.rightMargin = DimensionUtils.roundToPx(margin + right)
                var top = DimensionUtils.clampToMax((margin + overlayCustomizations.topInset * caiScale), caiParams)
                // For example, a top margin of 20 with a sideInset of 40 becomes 60.
                if (vAlign == Gravity.TOP && top < sideInset) {
                    // top-aligned overlays inside the inset area are moved below it
                    top += sideInset
                }
                layoutParams.topMargin = top
                layoutParams.bottomMargin = DimensionUtils.clampToMax((margin + overlayCustomizations.bottomInset * caiScale), caiParams)
                // An explicit maximum size takes precedence; otherwise image overlays are sized
                // from their natural dimensions, and text overlays keep WRAP_CONTENT.
                if (overlayCustomizations.imageMaxWidth > 0f && overlayCustomizations.imageMaxHeight > 0f) {
                    layoutParams.width = DimensionUtils.roundToPx(overlayCustomizations.imageMaxWidth)
                    layoutParams.height = DimensionUtils.clampToMax(overlayCustomizations.imageMaxHeight, availableWidth)
                } else if (overlayCustomizations.image != null) {
                    val scale = DimensionUtils.fitScale(overlayCustomizations.image.original_width, overlayCustomizations.image.original_height)
                    layoutParams.width = DimensionUtils.ceilToPx(overlayCustomizations.image.original_width * scale)
                    layoutParams.height = DimensionUtils.clampToMaxOrSize(overlayCustomizations.image.original_height * scale, availableWidth)
                }
                addView(view, layoutParams)
            }
        }
    }

    private fun handleOverlayClick(url: String) {
        // With a flint ad, the click is only reported to ad tracking; this method opens nothing in
        // that case.
        val flintAd = feedItem.flintAd
        if (flintAd != null) {
            val activity = activity
            AdTracker.trackFlintAdClick(activity, section, flintAd, url)
            AdTracker.trackClickUrls(feedItem.clickValue, feedItem.clickTrackingUrls, flintAd, false)
        } else {
            val urlHandler = FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)
            // When the app's URL handler does not take the URL, the system is asked to view it.
            if (!urlHandler) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            }
        }
    }

    /**
     * Both values are read during bindItem to size the base image and scale overlay insets, so
     * this must be called before binding.
     */
    fun setLayoutBounds(availableAreaLeft: Int, availableAreaWidth: Int) {
        sideInset = availableAreaLeft
        availableWidth = availableAreaWidth
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    companion object {
        /**
         * The margin is added to every overlay inset before it is converted, and fontScale shrinks
         * every overlay font size.
         */
        private val margin = 12
        private val fontScale = 0.9
    }
}
