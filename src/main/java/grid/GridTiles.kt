/*
 * Builds one grid tile in code and fills it through bind: a vertical column with a fixed-height
 * image, a title of up to two lines and an optional one-line subtitle.
 */
package grid

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.Image
import flipboard.util.ImageManager

/** A square-ish image tile with a caption, used by the profile grids. */
internal class GridTileHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
    private val density = context.resources.displayMetrics.density
    val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.LTGRAY)
    }
    val titleView = TextView(context).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.BLACK)
    }
    val subtitleView = TextView(context).apply {
        maxLines = 1
        textSize = 12f
        setTextColor(Color.GRAY)
    }

    init {
        (itemView as LinearLayout).apply {
            orientation = LinearLayout.VERTICAL
            // 6dp on every side, for example 12 pixels at density 2.
            val margin = (6 * density).toInt()
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(margin, margin, margin, margin) }
            // The image is 120dp high whatever the column width, so every tile's image has the
            // same height.
            addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (120 * density).toInt()))
            addView(titleView)
            addView(subtitleView)
        }
    }

    fun bind(title: String?, subtitle: String?, image: Image?, imageUrl: String?) {
        titleView.text = title
        subtitleView.text = subtitle
        // Hidden when empty, so tiles without a subtitle give up that line's space.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        // A model image is used before the URL; with neither, the old drawable is cleared so a
        // recycled tile does not keep another item's picture.
        when {
            image != null -> ImageManager.with(itemView.context).load(image).intoImageView(imageView)
            imageUrl != null -> ImageManager.with(itemView.context).load(imageUrl).intoImageView(imageView)
            else -> imageView.setImageDrawable(null)
        }
    }
}
