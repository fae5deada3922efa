/*
 * Shows up to twenty avatars in one row, each shifted right by less than an avatar's width so
 * neighbours overlap. Setting facePileList grows a reused pool of avatar views as needed, loads an
 * avatar into each view that has a face and hides the rest. onMeasure then hides any views past
 * what fits the available width and sizes the row from the visible count. onLayout places the
 * visible views left to right, one avatarSpacing apart.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import core.R
import flipboard.gui.CarouselItemBase
import flipboard.gui.FLMediaView
import flipboard.gui.lazyDimen
import flipboard.gui.section.loadAvatar
import util.SettableLazy
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a series of avatars as a pile of partially overlapping faces, stacked horizontally.
 */
internal class OverlappingFacePileView(context: Context, attrs: AttributeSet) : CarouselItemBase(context, attrs) {

    /**
     * Holds the name and optional avatar URL that are passed to loadAvatar.
     */
    class Face(val displayName: String, val avatarUrl: String?)

    var facePileList: List<Face> = emptyList()
        set(value) {
            field = value
            /**
             * Faces past MAX_FACES are dropped; 25 faces give 20 views.
             */
            val count = min(facePileList.size, MAX_FACES)

            /**
             * The pool only grows: views are never removed, and unused ones are hidden below
             * instead.
             */
            val extraCount = count - avatarViews.size
            if (extraCount > 0) {
                repeat(extraCount) {
                    val view = FLMediaView(context)
                    view.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                    avatarViews += view
                    addView(view)
                }
            }
            avatarViews.forEachIndexed { index, view ->
                when {
                    index < count -> {
                        view.isVisible = true
                        val face = value[index]
                        // Border thickness and colour are read here, so changing
                        // facePileBorderColor later only takes effect on the next assignment.
                        loadAvatar(context, face.displayName, face.avatarUrl, view, avatarSize, borderThicknessPx, facePileBorderColor)
                    }
                    else -> {
                        view.isGone = true
                    }
                }
            }

            requestLayout()
        }

    var avatarSize: Int by SettableLazy { resources.getDimensionPixelSize(R.dimen.avatar_size_tiny) }

    private var avatarOverlap: Int by SettableLazy { resources.getDimensionPixelSize(R.dimen.avatar_carousel_margin) }

    /**
     * Step between the left edges of neighbouring avatars; with size 24 and overlap 8, each avatar
     * starts 16 px after the previous one.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    var facePileBorderColor: Int = Color.WHITE

    private val borderThicknessPx: Int by lazyDimen(R.dimen.avatar_border_thickness)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentLeft = paddingLeft
        val currentTop = paddingTop
        val heightMax = bottom - top - paddingBottom

        avatarViews.forEachIndexed { _, child ->
            if (!child.isGone) {
                CarouselItemBase.layoutFromLeft(child, currentLeft, currentTop, heightMax, Gravity.CENTER)
                // Advancing by the spacing rather than the full size is what makes each avatar
                // overlap the one before it.
                currentLeft += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpec = View.MeasureSpec.getSize(widthMeasureSpec)
        var width = paddingLeft + paddingRight
        var height = paddingTop + paddingBottom
        val contentWidth = max(widthSpec - width, 0)
        // Integer division gives how many avatars fit; with content width 100, overlap 8 and
        // spacing 16, (100 - 8) / 16 = 5, and 4 * 16 + 24 = 88 fits in 100.
        val maxChildrenForWidth = (contentWidth - avatarOverlap) / avatarSpacing

        // Visibility changes MUST happen *before* `measureWithMargins` since gone views are not measured
        avatarViews.forEachIndexed { index, view ->
            if (index >= maxChildrenForWidth) {
                // A view hidden here is only shown again when facePileList is next assigned.
                view.isGone = true
            }
            view.takeUnless { it.isGone }?.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
        }
        val visibleChildrenCount = avatarViews.count { !it.isGone }
        // The last avatar takes its full size and the others take one spacing each; 5 visible give
        // 4 * 16 + 24 = 88 plus padding.
        width += if (visibleChildrenCount > 0) (visibleChildrenCount - 1) * avatarSpacing + avatarSize else 0
        height += avatarSize
        setMeasuredDimension(width, height)
    }

    private val avatarViews = mutableListOf<FLMediaView>()

    companion object {
        private const val MAX_FACES = 20
    }
}
