package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The view shown when a flip section is pulled beyond its first page (refresh) or its last page
 * (load more). Its text says what letting go will do, switching once the pull is far enough.
 */
class PullToRefreshPage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var textView: TextView? = null
    private var notOverTextId = R.string.gui_pull_to_refresh
    private var overTextId = R.string.gui_release_to_refresh
    private var willRefresh = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        textView()
    }

    private fun textView(): TextView {
        textView?.let { return it }
        val found = (0 until childCount).map { getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
        val view = found ?: TextView(context).also {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val padding = (16 * resources.displayMetrics.density).toInt()
            it.setPadding(padding, padding, padding, padding)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        textView = view
        update()
        return view
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverTextId = textId
        update()
    }

    fun setStateOverFlipTextId(textId: Int) {
        overTextId = textId
        update()
    }

    /** Whether letting go now will refresh (or load more). */
    fun setWillRefresh(willRefresh: Boolean) {
        if (this.willRefresh != willRefresh) {
            this.willRefresh = willRefresh
            update()
        }
    }

    private fun update() {
        (textView ?: return).setText(if (willRefresh) overTextId else notOverTextId)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        textView()
    }
}
