package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Who an item comes from and when, on one line: the author's or publisher's avatar and
 * "Author • source • 2h". With nothing to say the view hides itself. Inverted, it is white for
 * use over images.
 */
abstract class AttributionView(
    context: Context,
    attrs: AttributeSet?,
    private val textSizeSp: Float,
    private val avatarSizeDp: Int
) : LinearLayout(context, attrs) {

    protected val avatarView = FLMediaView(context)
    protected val textView = TextView(context)

    var isInverted: Boolean = false
        set(value) {
            field = value
            applyColors()
        }

    private var section: Section? = null
    private var item: FeedItem? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        val avatarPx = (avatarSizeDp * density).toInt()
        addView(avatarView, LayoutParams(avatarPx, avatarPx).apply { marginEnd = (6 * density).toInt() })
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        textView.maxLines = 1
        textView.ellipsize = android.text.TextUtils.TruncateAt.END
        addView(textView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        applyColors()
    }

    @JvmName("applyInverted")
    fun setInverted(inverted: Boolean) {
        isInverted = inverted
    }

    /** Whether the view may be shown; it still hides itself when a bound item has no attribution. */
    fun shouldShow(): Boolean = true

    open fun bind(section: Section?, item: FeedItem) {
        this.section = section
        this.item = item
        val text = FollowerCountFormatter.buildAttribution(context, section, item, textColor(), true, true, true)
        textView.text = text
        val avatar = item.authorImage?.getBestFitUrl(avatarView.layoutParams.width, avatarView.layoutParams.height)?.takeIf { it.isNotBlank() }
        if (avatar == null) {
            avatarView.visibility = GONE
        } else {
            avatarView.visibility = VISIBLE
            FollowerCountFormatter.loadAvatar(context, item.authorDisplayName, avatar, avatarView, avatarView.layoutParams.width, 0, 0)
        }
        visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun bindItem(section: Section?, item: FeedItem) = bind(section, item)

    private fun textColor(): Int = if (isInverted) Color.WHITE else SECONDARY_TEXT

    private fun applyColors() {
        textView.setTextColor(textColor())
        // The attribution text is coloured by span; rebinding repaints it in the new colour.
        item?.let { bind(section, it) }
    }

    private companion object {
        const val SECONDARY_TEXT = 0xFF757575.toInt()
    }
}

/** The attribution line of home-carousel cards: small text and avatar. */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AttributionView(context, attrs, textSizeSp = 12f, avatarSizeDp = 18)

/** The attribution line of tablet article cards. */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AttributionView(context, attrs, textSizeSp = 13f, avatarSizeDp = 20)

/** The publisher line of video cards. */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AttributionView(context, attrs, textSizeSp = 14f, avatarSizeDp = 24)
