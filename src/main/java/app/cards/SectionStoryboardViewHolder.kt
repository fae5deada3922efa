/*
 * Builds a storyboard card in code: a vertical card with margins, a fixed-height image and a bold
 * title of up to two lines under it. `bind` chooses the image, title and tap action by the row's
 * type and passes the display work to `show`. Any other row type leaves an empty card with no
 * click action, so a recycled holder never shows stale content.
 */
package app.cards

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.nativead.ActionHandler
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A storyboard card in a feed: the storyboard's tile image and title. It shows storyboard section
 * links ([SectionStoryboardItem]), which open the storyboard, and promoted storyboards
 * ([NativeAdItem3]), which open their item.
 */
class SectionStoryboardViewHolder private constructor(
    card: LinearLayout,
    private val imageView: ImageView,
    private val titleView: TextView,
    private val actionHandler: ActionHandler,
) : PackageItemViewHolder(card) {

    constructor(parent: ViewGroup, section: Section, actionHandler: ActionHandler) : this(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // 8dp in pixels, used as the margin on all four sides of the card.
            val margin = (8 * parent.resources.displayMetrics.density).toInt()
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin, margin, margin, margin)
            }
        },
        ImageView(parent.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.LTGRAY)
        },
        TextView(parent.context).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
            textSize = 17f
            setTextColor(Color.BLACK)
        },
        actionHandler,
    )

    init {
        val density = card.resources.displayMetrics.density
        // The image is always 180dp tall whatever the picture's shape, and center-crop fills it.
        // At density 2.5 that is 450px.
        card.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (180 * density).toInt()))
        card.addView(titleView)
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        when (packageItem) {
            is SectionStoryboardItem -> {
                val linkItem = packageItem.item
                show(packageItem.tileImage, linkItem.title)
                // The link is captured at bind time, so each tap opens the storyboard this holder
                // currently shows.
                itemView.setOnClickListener { actionHandler.openSectionLink(linkItem.sectionLink) }
            }
            is NativeAdItem3 -> {
                val feedItem = packageItem.feedItem
                show(packageItem.tileImage, feedItem.title)
                // The promoted FeedItem is validated only when tapped. If it is not a valid item,
                // the tap does nothing.
                itemView.setOnClickListener { feedItem.toValidItem()?.let { actionHandler.openItem(it, itemView) } }
            }
            else -> {
                // Clears the title and image and removes the listener so an unexpected row type
                // shows nothing from an earlier bind.
                show(null, null)
                itemView.setOnClickListener(null)
            }
        }
    }

    private fun show(image: Image?, title: String?) {
        titleView.text = title
        if (image != null) {
            ImageManager.with(itemView.context).load(image).intoImageView(imageView)
        } else {
            imageView.setImageDrawable(null)
        }
    }
}
