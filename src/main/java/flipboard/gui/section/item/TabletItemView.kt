/*
 * Lays out one feed item as a tablet card: title, excerpt, image with caption, attribution row and
 * flip and overflow buttons, all inflated once and reused. bindItem must run first, because it
 * stores the item that onMeasure reads and fills the child views with text and images. onMeasure
 * then picks one of six ImageLayout styles from the space it is given and the image's size, styles
 * the children for that style and measures them in order. It stores the style in imageLayout, and
 * onLayout reads that field back to place the children the same way.
 */
package flipboard.gui.section.item

import activityutil.ActivityUtils
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.gui.CarouselItemBase
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.LayoutParamsUtil
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ViewUtil
import java.util.Locale
import res.AttrRes
import res.ColorRes
import res.DimenRes
import res.IdRes
import res.LayoutRes
import utils.ViewUtils

/**
 * Tablet item view holding the views for every layout style; the style is picked
 * in [onMeasure] from the available space and the item's image.
 */
class TabletItemView @JvmOverloads constructor(context: Context) : CarouselItemBase(context), ItemView {
    private val excerptTextView: FLStaticTextView by ViewBindings.bindView(this, IdRes.tablet_item_excerpt)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, IdRes.tablet_item_image)
    private val imageAttributionTextView: TextView by ViewBindings.bindView(this, IdRes.tablet_item_image_attribution)
    private val titleTextView: TextView by ViewBindings.bindView(this, IdRes.tablet_item_title)
    private val buttonsContainerView: ViewGroup by ViewBindings.bindView(this, IdRes.tablet_item_buttons_container)
    private val flipButton: FLChameleonImageView by ViewBindings.bindView(this, IdRes.tablet_item_flip_button)
    private val overflowButton: FLChameleonImageView by ViewBindings.bindView(this, IdRes.tablet_item_overflow_button)
    private val attributionView: AttributionTablet by ViewBindings.bindView(this, IdRes.tablet_item_attribution)
    private val gap by ViewBindings.lazyDimen(this, DimenRes.tablet_item_gap)
    private val colorTitleInverted by ViewBindings.bindColor(this, ColorRes.title_inverted)
    /**
     * Taps and long presses on the image are forwarded to this view's own performClick and
     * performLongClick, so the image reacts like the rest of the card.
     */
    private val clickListener = View.OnClickListener { view -> this@TabletItemView.handleClick(view) }
    private val longClickListener = View.OnLongClickListener { view -> this@TabletItemView.handleLongClick(view) }
    /**
     * Set only by bindItem; onMeasure reads it through getItem, so measuring before the first
     * successful bind fails on the uninitialized lateinit.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Chooses FULL_BLEED_ONE_UP over FULL_BLEED, and only has an effect when mustFullBleed is set.
     */
    private var oneUp: Boolean = false
    /**
     * imageLayout is written by onMeasure and read by onLayout, so the two always follow the same
     * style. commonImageWidth, when above zero, replaces the half-width image cap in IMAGE_RIGHT.
     */
    var imageLayout = ImageLayout.NO_IMAGE; var commonImageWidth = 0

    private val titleColor: Int

    /**
     * When true and the item has an image with positive size, onMeasure skips the ratio tests and
     * uses a full-bleed style. isDismissable also returns this flag.
     */
    var mustFullBleed: Boolean = false

    /**
     * One value per arrangement that onMeasure and onLayout know how to handle.
     */
    enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * The title colour is resolved before inflation and kept, because several layout styles switch
     * the title back to it after FULL_BLEED has set the inverted colour.
     */
    init {
        titleColor = ViewUtils.resolveColor(getContext(), AttrRes.title_color)
        LayoutInflater.from(getContext()).inflate(LayoutRes.tablet_item, this)
        val padding = resources.getDimensionPixelSize(DimenRes.tablet_item_padding)
        setPadding(padding, padding, padding, padding)
        // Turning off clipping lets full-bleed images, laid out from (0,0) across the padding,
        // draw into the padded area.
        clipToPadding = false
    }

    override fun getItem(): FeedItem
        = feedItem

    /**
     * Only index 0 maps to a child, the flip button; any other index gives null.
     */
    fun getChildViewAt(index: Int): View? {
        return if (index == 0) flipButton else null
    }

    /**
     * An index without a child is ignored, so no listener is set for it.
     */
    override fun setActionListener(index: Int, clickListener: View.OnClickListener) {
        val child = getChildViewAt(index)
        child?.setOnClickListener(clickListener)
    }

    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    /**
     * If either section or item is null the call returns at once, and the views keep showing
     * whatever was bound before.
     */
    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.feedItem = item

        val `is`: Int
        // The direction comes from the item's language and is applied to the card and to both text
        // views, so right-to-left text also mirrors the START and END placement in onLayout.
        `is` = ViewUtil.layoutDirectionOf(item.language)
        layoutDirection = `is`
        titleTextView.layoutDirection = `is`
        excerptTextView.layoutDirection = `is`

        ViewUtils.setText(titleTextView, item.strippedTitle)

        // Excerpt
        excerptTextView.run {
            // Falls back to the primary item's plain text when there is no stripped excerpt. If
            // both are null or blank, the excerpt view is hidden.
            val content = item.strippedExcerptText ?: item.getPrimaryItem().plainText
            if (content.isNullOrBlank()) {
                visibility = GONE
            } else {
                val followers = FollowerCountFormatter.format(section, item)
                // With follower text F and content C, the excerpt shows "F • C". With no follower
                // text it shows C alone.
                val text = if (followers.isNullOrBlank()) content else "$followers \u2022 $content"

                setTextForLanguage(text, item.language)
                visibility = View.VISIBLE
            }
        }

        val availableImage = item.availableImage
        if (availableImage != null) {
            // Up to four croppable images are bound. If there are none, the single available image
            // is used instead, so the image view always gets at least one image here.
            val croppable = item.getCroppableImages(4)
            imageView.bindImages(if (croppable.isEmpty()) listOf(availableImage) else croppable, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            // The caption is upper-cased with the device's default locale before it is set.
            ViewUtils.setText(imageAttributionTextView, item.imageAttribution?.uppercase(Locale.getDefault()))
        } else {
            // Both views are set back to GONE here, and the same views are set to VISIBLE when a
            // later item has an image. That also undoes the hiding done in the IMAGE_RIGHT measure
            // step.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // Social buttons
        flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
        // A new listener is made on every bind so it captures the current item and section.
        overflowButton.setOnClickListener { view -> handleOverflowClick(item, section, view) }
    }

    /**
     * The view argument is not used; the item menu is always anchored on overflowButton, with
     * sharing enabled.
     */
    private fun handleOverflowClick(item: FeedItem, section: Section, view: View) {
        SectionNavigator.openItemMenu(
                ActivityUtils.getActivity(this),
                overflowButton,
                item, section,
                openShare = true)
    }

    private fun handleClick(view: View) {
        performClick()
    }

    private fun handleLongClick(view: View): Boolean {
        return performLongClick()
    }

    /**
     * Assumes every child inflated from the layout has MarginLayoutParams; any other type would
     * throw a ClassCastException here.
     */
    private fun getMarginParams(view: View): ViewGroup.MarginLayoutParams {
        return view.layoutParams as ViewGroup.MarginLayoutParams
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Policies about padding
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Widths and heights after padding are used for most child specs, while the full parent
        // size is kept for full-bleed images and for the final measured size.
        val widthSize = parentWidth - paddingLeft - paddingRight
        val heightSize = parentHeight - paddingTop - paddingBottom

        // Policies about title text size.
        val density = resources.displayMetrics.density
        // Thresholds are in dp. For example, widthSize 700 px at density 2 gives 350 dp.
        val viewWidthDp = widthSize / density
        val viewHeightDp = heightSize / density

        val titleLength = titleTextView.text.length
        val titleTextSizeRes: Int
        // Example at density 2: 700×600 px gives 350×300 dp, and a 50-character title fails the
        // small test, so it is not small. It is also not large, because the width needs more than
        // 500 dp, so it gets the medium size. A height of exactly 271 dp also falls through to
        // medium.
        if (viewWidthDp < 300 || viewHeightDp < 271 || titleLength > 100) {
            titleTextSizeRes = DimenRes.title_text_size_small
        } else if (viewWidthDp > 500 && viewHeightDp > 271 && titleLength < 60) {
            titleTextSizeRes = DimenRes.title_text_size_large
        } else {
            titleTextSizeRes = DimenRes.title_text_size_medium
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextSizeRes).toFloat())

        // Policies about image size.
        val image = item.availableImage
        // NO_IMAGE is chosen when there is no usable space, no image, or an image without a
        // positive original size. This also keeps the ratio math below from dividing by zero.
        imageLayout = if (widthSize <= 0 || heightSize <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
        } else {
            // componentRatio compares the shape of the box with the shape of the image. An 800×400
            // box with a 400×400 image gives 2/1 = 2, which is not above 2, so the result is
            // IMAGE_RIGHT. A 900×400 box gives 2.25, which leads to IMAGE_RIGHT_FULL_HEIGHT.
            val componentRatio = (widthSize.toFloat() / heightSize) / (image.original_width.toFloat() / image.original_height)
            val scaledImageHeight = image.original_height * widthSize / image.original_width.toFloat()
            val freeSpaceBelowDp = (heightSize - scaledImageHeight) / density
            // Example: a 600×1200 px box at density 2 with a 1000×500 image scales the image to
            // 300 px high, leaving (1200−300)/2 = 450 dp below it. 450 is above 240, the image is
            // landscape, and 1000 is above 200, so the result is IMAGE_TOP.
            if (freeSpaceBelowDp > 240 && image.original_width > image.original_height && image.original_width > widthSize / 3.0f) {
                ImageLayout.IMAGE_TOP
            } else if (componentRatio > 2) {
                ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                ImageLayout.IMAGE_RIGHT
            }
        }

        // Each style below sets only some margins, so all three are cleared first; otherwise a
        // margin from the previous style would carry into this one.
        getMarginParams(titleTextView).setMargins(0, 0, 0, 0)
        getMarginParams(excerptTextView).setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                ViewUtil.styleButton(flipButton, false, false)
                ViewUtil.styleButton(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                // The buttons get a start gap so the title, which is measured with the buttons'
                // width as used width, does not run into them.
                LayoutParamsUtil.setMargins(getMarginParams(buttonsContainerView), gap, 0, 0, 0)

                // Ask for show[Top Right Button]
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                val helper = CarouselItemBase
                // Ask for show[Title]
                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.widthOf(buttonsContainerView), heightMeasureSpec, 0)
                // Ask for show[Attribution]
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Excerpt]
                val titleHeight = helper.heightOf(buttonsContainerView).coerceAtLeast(helper.heightOf(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight + helper.heightOf(attributionView))
            }
            ImageLayout.FULL_BLEED -> {
                // A foreground is drawn over the image, and the title, attribution and buttons
                // switch to inverted styles because they sit on the image.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes.image_foreground))
                attributionView.setInverted(true)
                ViewUtil.styleButton(flipButton, true, false)
                ViewUtil.styleButton(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                getMarginParams(excerptTextView).topMargin = gap
                LayoutParamsUtil.setMargins(getMarginParams(buttonsContainerView), gap, 0, 0, gap)

                val helper = CarouselItemBase
                // Ask for show[Image]
                helper.measureView(imageView, View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentHeight * 4 / 5, View.MeasureSpec.AT_MOST))
                // Ask for show[[Image]'s Caption]
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Excerpt] with show[[Image]'s Caption] and show[[Image]
                helper.measureWithUsed(
                        excerptTextView,
                        View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                        0,
                        View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST),
                        helper.heightOf(imageView) + helper.heightOf(imageAttributionTextView) + paddingBottom)

                // Ask for show[Top Right Button]
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Attribution] with show[Top Right Button]
                measureChildWithMargins(attributionView, widthMeasureSpec, helper.widthOf(buttonsContainerView), heightMeasureSpec, 0)
                // Ask for show[Title]
                measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes.image_foreground))
                attributionView.setInverted(false)
                ViewUtil.styleButton(flipButton, true, false)
                ViewUtil.styleButton(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                getMarginParams(titleTextView).topMargin = gap
                getMarginParams(excerptTextView).topMargin = gap
                getMarginParams(buttonsContainerView).bottomMargin = gap

                // Ask for show[Top Right Button]
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Attribution] and show[Title]
                val horizontalWidthSpec = View.MeasureSpec.makeMeasureSpec((widthSize - gap) / 2, View.MeasureSpec.EXACTLY)
                val helper = CarouselItemBase
                helper.measureView(attributionView, horizontalWidthSpec, heightMeasureSpec)
                val titleTop = helper.heightOf(attributionView)
                helper.measureWithUsed(titleTextView, horizontalWidthSpec, 0, heightMeasureSpec, titleTop)
                // Ask for show[Image]
                helper.measureWithUsed(imageView, View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), 0, heightMeasureSpec, titleTop + helper.heightOf(titleTextView))
                // Ask for show[[Image]'s Caption] and show[Excerpt]
                val bottomBarHeightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight - helper.heightOf(imageView) - paddingBottom, View.MeasureSpec.AT_MOST)
                helper.measureView(imageAttributionTextView, horizontalWidthSpec, bottomBarHeightSpec)
                helper.measureWithUsed(excerptTextView, horizontalWidthSpec, 0, bottomBarHeightSpec, helper.heightOf(imageAttributionTextView))
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ViewUtil.styleButton(flipButton, false, false)
                ViewUtil.styleButton(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                getMarginParams(titleTextView).topMargin = gap
                LayoutParamsUtil.setMargins(getMarginParams(buttonsContainerView), gap, gap, 0, 0)

                val helper = CarouselItemBase
                // Ask for show[Image]
                helper.measureView(
                        imageView,
                        View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(heightSize * 3 / 5, View.MeasureSpec.AT_MOST))
                // Ask for show[[Image]'s Caption] and show[Attribution]
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val captionTop = helper.heightOf(imageView) + helper.heightOf(imageAttributionTextView)
                // Attribution, title and excerpt are measured with the heights of everything above
                // them as used height, in the same order in which onLayout stacks them.
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, captionTop)
                // Ask for show[Top Right Button] and show[Title]
                val attributionBottom = captionTop + helper.heightOf(attributionView)
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.widthOf(buttonsContainerView), heightMeasureSpec, attributionBottom)
                // Ask for show[Excerpt]
                val titleBottom = attributionBottom + Math.max(helper.heightOf(buttonsContainerView), helper.heightOf(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, titleBottom)
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ViewUtil.styleButton(flipButton, false, false)
                ViewUtil.styleButton(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)
                LayoutParamsUtil.setMargins(getMarginParams(buttonsContainerView), gap, 0, 0, 0)

                // Ask for show[Top Right Buttons]
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Attribution]
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                val helper = CarouselItemBase
                // Ask for show[Title]
                val attributionHeight = helper.heightOf(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, helper.widthOf(buttonsContainerView), heightMeasureSpec, attributionHeight)
                val titleHeight = attributionHeight + Math.max(helper.heightOf(buttonsContainerView), helper.heightOf(titleTextView))
                // Ask for show[Image]
                var imageMaxWidth = if (commonImageWidth > 0) commonImageWidth else (widthSize - gap) / 2
                var imageMaxHeight = heightSize - titleHeight
                // This branch is reached only when image is non-null, because a null image selects
                // NO_IMAGE. The code treats aspectRatio() as width divided by height.
                val aspectRatio = image!!.aspectRatio()
                // If the image is relatively wider than the 390×500 box, width stays and height
                // shrinks; a ratio of 1.5 gives 390×260. Otherwise height stays and width shrinks;
                // a ratio of 0.5 gives 250×500.
                if (aspectRatio >= imageMaxWidth.toFloat() / imageMaxHeight) {
                    imageMaxHeight = (imageMaxWidth / aspectRatio).toInt()
                } else {
                    imageMaxWidth = (imageMaxHeight * aspectRatio).toInt()
                    // If the fitted width is below 120 px, the image and caption are hidden, but
                    // the image is still measured with the computed size.
                    if (imageMaxWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                helper.measureView(imageView,
                        View.MeasureSpec.makeMeasureSpec(imageMaxWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(imageMaxHeight, View.MeasureSpec.EXACTLY))

                // Ask for show[[Image]'s Caption] and show[Excerpt]
                val imageViewWidth = helper.widthOf(imageView)
                val imageViewHeight = helper.heightOf(imageView)

                helper.measureWithUsed(
                    imageAttributionTextView,
                    View.MeasureSpec.makeMeasureSpec(imageViewWidth, View.MeasureSpec.AT_MOST),
                    0,
                    View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.AT_MOST),
                    titleHeight + imageViewHeight
                )

                // Width left for text beside the image, used as the width of the excerpt's
                // top-right cutout.
                val maxTitleWidth = widthSize - (gap + imageViewWidth)

                // The cutout is as tall as the image plus its caption, so the excerpt text wraps
                // around the image, which onLayout places at the end at the excerpt's top.
                excerptTextView.setCutout(
                    FLStaticTextView.Alignment.TOP_RIGHT, maxTitleWidth,
                    imageViewHeight + helper.heightOf(imageAttributionTextView)
                )
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, ColorRes.image_foreground))
                attributionView.setInverted(false)
                ViewUtil.styleButton(flipButton, true, false)
                ViewUtil.styleButton(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                // The buttons get top and end gaps because onLayout puts them at the top end
                // corner, over the image.
                LayoutParamsUtil.setMargins(getMarginParams(buttonsContainerView), 0, gap, gap, 0)

                // Ask for show[Top Right Button]
                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Ask for show[Image] and show[Caption]
                val maxImageWidthSpec = View.MeasureSpec.makeMeasureSpec((widthSize - gap) / 2, View.MeasureSpec.AT_MOST)
                val maxImageHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.AT_MOST)
                val helper = CarouselItemBase
                // The caption is measured first so that its height can be reserved when the image
                // is measured.
                helper.measureView(imageAttributionTextView, maxImageWidthSpec, maxImageHeightSpec)
                helper.measureWithUsed(imageView, maxImageWidthSpec, 0, maxImageHeightSpec, helper.heightOf(imageAttributionTextView))

                // Ask for show[[Image]'s Caption] and show[Excerpt]
                val width = helper.widthOf(imageView)
                // The caption is then measured again, limited to the image's actual width.
                helper.measureView(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), maxImageHeightSpec)

                // The text column starts after the image plus the gap, so that width is passed as
                // used width to each text view.
                val titleLeftX = width + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, titleLeftX, heightMeasureSpec, 0)
                val titleY = helper.heightOf(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, titleLeftX, heightMeasureSpec, titleY)
                val excerptY = titleY + helper.heightOf(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, titleLeftX, heightMeasureSpec, excerptY)
            }
        }
        // Set the bounds
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Each branch follows the order and positions assumed in the matching onMeasure branch. The
     * code adds each placeTop result to the current y, so that result acts as the placed view's
     * height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Get available area
        val leftX = paddingLeft
        val topY = paddingTop
        val rightX = right - left - paddingRight
        val bottomY = bottom - top - paddingBottom

        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                val helper = CarouselItemBase
                // The title row is as tall as the taller of the title and the buttons; attribution
                // and excerpt stack below it.
                val titleY = topY + Math.max(
                        helper.placeTop(titleTextView, topY, leftX, rightX, Gravity.START),
                        helper.placeTop(buttonsContainerView, topY, leftX, rightX, Gravity.END))
                val attributionY = titleY + helper.placeTop(attributionView, titleY, leftX, rightX, Gravity.CENTER_HORIZONTAL)
                helper.placeTop(excerptTextView, attributionY, leftX, rightX, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED -> {
                val imageHeight = imageView.measuredHeight
                // The image is placed at (0,0) without padding, matching its full parent width
                // from onMeasure.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                // Calculate the height of the text area at image bottom and offset the title above it
                val helper = CarouselItemBase
                val bottomAreaHeight = Math.max(
                        helper.placeBottom(attributionView, imageHeight, leftX, rightX, Gravity.START),
                        helper.placeBottom(buttonsContainerView, imageHeight, leftX, rightX, Gravity.END))
                // The attribution and buttons sit on the bottom edge of the image, and the title
                // is placed bottom-aligned just above the taller of the two.
                val frontOffsetY = imageHeight - bottomAreaHeight
                helper.placeBottom(titleTextView, frontOffsetY, leftX, rightX, Gravity.START)
                val captionBottom = imageHeight + helper.placeTop(imageAttributionTextView, imageHeight, leftX, rightX, Gravity.END)
                helper.placeTop(excerptTextView, captionBottom, leftX, rightX, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                val helper = CarouselItemBase
                // Only the buttons overlap the image. The title and the attribution go below it at
                // the start, and the caption and the excerpt go below it at the end.
                helper.placeBottom(buttonsContainerView, imageHeight, leftX, rightX, Gravity.END)
                val titleBottom = imageHeight + helper.placeTop(titleTextView, imageHeight, leftX, rightX, Gravity.START)
                helper.placeTop(attributionView, titleBottom, leftX, rightX, Gravity.START)
                val captionBottom = imageHeight + helper.placeTop(imageAttributionTextView, imageHeight, leftX, rightX, Gravity.END)
                helper.placeTop(excerptTextView, captionBottom, leftX, rightX, Gravity.END)
            }
            ImageLayout.IMAGE_TOP -> {
                val helper = CarouselItemBase
                // Content stacks from top to bottom: image, caption, then a row with the title and
                // buttons, then the attribution and the excerpt.
                val imageHeight = helper.placeTop(imageView, topY, leftX, rightX, Gravity.CENTER_HORIZONTAL)
                val imageViewBottom = topY + imageHeight
                val captionBottom = imageViewBottom + helper.placeTop(imageAttributionTextView, imageViewBottom, leftX, rightX, Gravity.END)
                val titleBottom = captionBottom + Math.max(helper.placeTop(titleTextView, captionBottom, leftX, rightX, Gravity.START), helper.placeTop(buttonsContainerView, captionBottom, leftX, rightX, Gravity.END))
                val attributionBottom = titleBottom + helper.placeTop(attributionView, titleBottom, leftX, rightX, Gravity.CENTER_HORIZONTAL)
                helper.placeTop(excerptTextView, attributionBottom, leftX, rightX, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.IMAGE_RIGHT -> {
                val helper = CarouselItemBase
                val titleHeight = Math.max(helper.placeTop(titleTextView, topY, leftX, rightX, Gravity.START), helper.placeTop(buttonsContainerView, topY, leftX, rightX, Gravity.END))
                val titleY = topY + titleHeight
                val annotationBottom = titleY + helper.placeTop(attributionView, titleY, leftX, rightX, Gravity.CENTER_HORIZONTAL)

                // The excerpt starts below the attribution across the full width. Its top-right
                // cutout from onMeasure leaves space for the image placed next at the same y.
                helper.placeTop(excerptTextView, annotationBottom, leftX, rightX, Gravity.CENTER_HORIZONTAL)

                val imageHeight = helper.placeTop(imageView, annotationBottom, leftX, rightX, Gravity.END)
                helper.placeTop(imageAttributionTextView, annotationBottom + imageHeight, leftX, rightX, Gravity.END)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                val helper = CarouselItemBase
                val titleHeight = helper.placeTop(titleTextView, topY, leftX, rightX, Gravity.START)
                // The text column stacks title, attribution and excerpt at the start edge, beside
                // the image.
                val annotationBottom = titleHeight + topY + helper.placeTop(attributionView, titleHeight + topY, leftX, rightX, Gravity.START)
                helper.placeTop(excerptTextView, annotationBottom, leftX, rightX, Gravity.START)
                helper.placeTop(imageView, topY, leftX, rightX, Gravity.END)

                // The caption is pinned to the bottom padding edge rather than placed under the
                // image.
                helper.placeBottom(imageAttributionTextView, bottomY, leftX, rightX, Gravity.END)
                helper.placeTop(buttonsContainerView, topY, leftX, rightX, Gravity.END)
            }
        }
    }

    /**
     * Always returns false and does nothing with the offset.
     */
    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun getView(): TabletItemView {
        return this
    }

    /**
     * Only cards that are forced into a full-bleed style report themselves as dismissable.
     */
    override fun isDismissable(): Boolean {
        return mustFullBleed
    }

    companion object
}
