/*
 * Draws one attribution's icon in white inside a filled circle of that attribution's colour, with
 * a thin white border. setAttribution rebuilds the icon, tint, background and description on each
 * call. The init block only sets the scaling and a 3 dp inset that keeps the icon inside the
 * circle.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The small round badge on a notification's avatar that tells what happened: a comment, an add
 * (flip) into a magazine, a like or a follow.
 */
class AttributionBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Each value pairs a platform drawable with its circle colour. ADD and LIKE share the same
     * red.
     */
    enum class Attribution(val iconRes: Int, val color: Int) {
        COMMENT(android.R.drawable.sym_action_chat, 0xFF1E88E5.toInt()),
        ADD(android.R.drawable.ic_input_add, 0xFFE53935.toInt()),
        LIKE(android.R.drawable.btn_star_big_on, 0xFFE53935.toInt()),
        FOLLOW(android.R.drawable.ic_menu_add, 0xFF43A047.toInt())
    }

    var attribution: Attribution? = null
        private set

    init {
        scaleType = ScaleType.CENTER_INSIDE
        val padding = (3 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /**
     * The description is the enum name in lowercase, such as "follow". The 1.5 dp stroke is
     * truncated to whole pixels: 3 px at density 2, 1 px at density 1.
     */
    fun setAttribution(attribution: Attribution) {
        this.attribution = attribution
        setImageResource(attribution.iconRes)
        setColorFilter(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(attribution.color)
            setStroke((1.5f * resources.displayMetrics.density).toInt(), Color.WHITE)
        }
        contentDescription = attribution.name.lowercase()
    }
}
