package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.gui.actionbar.FLToolbar

/**
 * The bar along the top of the tablet article screen. It holds the article's toolbar, which the
 * layout puts inside it; [toolbar] is that toolbar once the layout is inflated.
 */
class SocialBarTablet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    @JvmField
    var toolbar: FLToolbar? = null

    init {
        orientation = HORIZONTAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findToolbar()
    }

    private fun findToolbar(): FLToolbar? {
        val pending = ArrayDeque<android.view.View>()
        for (i in 0 until childCount) pending.add(getChildAt(i))
        while (pending.isNotEmpty()) {
            val view = pending.removeFirst()
            if (view is FLToolbar) return view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) pending.add(view.getChildAt(i))
        }
        return null
    }
}
