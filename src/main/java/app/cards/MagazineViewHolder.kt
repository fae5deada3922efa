/*
 * Builds magazine tiles in code and binds them from either a validated item or a raw FeedItem.
 * `create` fixes the tile width and the first image height from its compact flag. Both `bind`
 * overloads set the tap action and route the display through `show`, which sizes the image again.
 * That way a compact request at bind time can shrink a tile that was built full-size. The holder's
 * section is used only to launch links from the raw-item overload.
 */
package app.cards

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.nativead.ActionHandler
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A magazine tile of a carousel or list: cover image, title and author. A tap opens the magazine.
 * A compact tile is smaller and leaves the author out.
 */
class MagazineViewHolder private constructor(
    private val section: Section,
    itemView: LinearLayout,
    private val imageView: ImageView,
    private val titleView: TextView,
    private val authorView: TextView,
    private val compactTile: Boolean,
) : RecyclerView.ViewHolder(itemView) {

    /** Binds the magazine [item]; a tap goes through [actionHandler]. */
    fun bind(item: ValidItem<FeedItem>, actionHandler: ActionHandler, compact: Boolean, navFrom: String) {
        show(item, compact)
        itemView.setOnClickListener { actionHandler.openItem(item, itemView, navFrom) }
    }

    /** Binds the magazine [item]; a tap opens it directly. */
    fun bind(item: FeedItem, navFrom: String, compact: Boolean) {
        // When the item can't be validated, only its title is shown. The image, author and click
        // action are cleared so a recycled tile keeps nothing from its previous magazine.
        val validItem = item.toValidItem()
        if (validItem == null) {
            titleView.text = item.title
            imageView.setImageDrawable(null)
            authorView.visibility = View.GONE
            itemView.setOnClickListener(null)
            return
        }
        show(validItem, compact)
        itemView.setOnClickListener {
            // Only section links launch. Any other valid item bound here is displayed, but tapping
            // it does nothing.
            if (validItem is SectionLinkItem) {
                SectionLauncher.fromValidLink(validItem.sectionLink, null, section).startSection(itemView.context, navFrom)
            }
        }
    }

    private fun show(item: ValidItem<FeedItem>, compact: Boolean) {
        // Small when either the caller or the holder asks for it. A holder created compact stays
        // small even when `bind` passes false.
        val small = compact || compactTile
        val linkItem = item as? SectionLinkItem
        titleView.text = linkItem?.title ?: item.legacyItem.title
        val author = linkItem?.authorDisplayName
        authorView.text = author
        // The author line is hidden on small tiles and when the author is null or empty.
        authorView.visibility = if (small || author.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = linkItem?.image
        if (image != null) {
            ImageManager.with(itemView.context).load(image).intoImageView(imageView)
        } else {
            // Cleared so a reused tile doesn't keep the previous magazine's cover while showing a
            // new title.
            imageView.setImageDrawable(null)
        }
        // The height is reset on every bind: 96dp when small, 140dp otherwise. At density 3 that
        // is 288px or 420px. The tile width set in `create` does not change here.
        imageView.layoutParams = imageView.layoutParams.apply { height = dp(if (small) 96 else 140) }
    }

    private fun dp(value: Int) = (value * itemView.resources.displayMetrics.density).toInt()

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(section: Section, parent: ViewGroup, compact: Boolean = false): MagazineViewHolder {
            val context = parent.context
            val density = context.resources.displayMetrics.density
            // The tile width is fixed when the holder is created: 110dp compact or 150dp. At
            // density 2 that is 220px or 300px.
            val width = ((if (compact) 110 else 150) * density).toInt()
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.LTGRAY)
            }
            val title = TextView(context).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.BLACK)
                setPadding(0, (4 * density).toInt(), 0, 0)
            }
            val author = TextView(context).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.GRAY)
                textSize = 12f
            }
            val tile = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.START
                val margin = (6 * density).toInt()
                // A margin of 6dp on each side of every tile separates neighbouring tiles in the
                // carousel.
                layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(margin, margin, margin, margin) }
                addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((if (compact) 96 else 140) * density).toInt()))
                addView(title)
                addView(author)
            }
            return MagazineViewHolder(section, tile, image, title, author, compact)
        }
    }
}
