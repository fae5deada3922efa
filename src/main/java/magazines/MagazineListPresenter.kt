/*
 * Shows magazines in a RecyclerView using rows built in code: a cover thumbnail on the left, and a
 * title with an optional detail line on the right. setMagazines replaces the whole list, redraws
 * every row and reports the new count. The click listener is read when a row is tapped, so it may
 * be set before or after data arrives. The constructor installs a vertical LinearLayoutManager and
 * the adapter on the view it is given.
 */
package magazines

import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.Magazine
import flipboard.util.ImageManager

/**
 * A vertical list of magazines shown in [recyclerView]: cover, title and (with [showAuthor]) the
 * author; with [showDescription] also the description. [onCountChanged] hears how many are shown.
 */
class MagazineListPresenter(
    recyclerView: RecyclerView,
    private val showAuthor: Boolean,
    private val showDescription: Boolean,
    private val onCountChanged: ((Int) -> Unit)?,
) {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnItemClickListener {
        fun onItemClick(item: MagazineListItem)
    }

    /**
     * The list is replaced rather than changed in place; the adapter reads it for both the count
     * and binding.
     */
    private var items: List<MagazineListItem.MagazineItem> = emptyList()
    private var listener: OnItemClickListener? = null

    /**
     * Holds the child views so that binding never has to search for them.
     */
    private class RowHolder(row: LinearLayout, val image: ImageView, val title: TextView, val detail: TextView) : RecyclerView.ViewHolder(row)

    private val adapter = object : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val context = parent.context
            // Sizes are given in dp and scaled by density; at density 2.0, the 12 dp padding is 24
            // px and the 64 dp cover is 128 px.
            val density = context.resources.displayMetrics.density
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.LTGRAY)
            }
            val title = TextView(context).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.BLACK)
                textSize = 16f
            }
            val detail = TextView(context).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Color.GRAY)
            }
            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The left padding keeps the text clear of the cover.
                setPadding((12 * density).toInt(), 0, 0, 0)
                addView(title)
                addView(detail)
            }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                val padding = (12 * density).toInt()
                // Vertical padding is half the horizontal padding, for example 24 px sides with 12
                // px top and bottom at density 2.0.
                setPadding(padding, padding / 2, padding, padding / 2)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(image, LinearLayout.LayoutParams((64 * density).toInt(), (64 * density).toInt()))
                // Zero width with weight 1 gives the text column all the width left after the
                // cover.
                addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            return RowHolder(row, image, title, detail)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val item = items[position]
            val magazine = item.magazine
            holder.title.text = magazine.title
            // Each part appears only when its flag is on and its text is not blank. With both
            // flags on, an author "News Desk" and a description "Daily tech" give "News Desk ·
            // Daily tech".
            val detail = listOfNotNull(
                magazine.author?.title?.takeIf { showAuthor && it.isNotBlank() },
                magazine.description?.takeIf { showDescription && it.isNotBlank() },
            ).joinToString(" · ")
            holder.detail.text = detail
            // Hiding an empty detail leaves the title on its own in the row.
            holder.detail.visibility = if (detail.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            when {
                // image is preferred over imageURL; with neither, the drawable is cleared so a
                // reused row does not keep an old cover.
                magazine.image != null -> ImageManager.with(holder.itemView.context).load(magazine.image).intoImageView(holder.image)
                magazine.imageURL != null -> ImageManager.with(holder.itemView.context).load(magazine.imageURL).intoImageView(holder.image)
                else -> holder.image.setImageDrawable(null)
            }
            // The listener field is read at click time, so a later setOnItemClickListener applies
            // to rows already bound.
            holder.itemView.setOnClickListener { listener?.onItemClick(item) }
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setMagazines(magazines: List<Magazine>) {
        items = magazines.map { MagazineListItem.MagazineItem(it) }
        // Redraws every row, with no diffing.
        adapter.notifyDataSetChanged()
        // Reported after the refresh, including 0 for an empty list.
        onCountChanged?.invoke(items.size)
    }
}
