/*
 * Stacks an optional child item view above a horizontal RecyclerView of similar items as one
 * carousel card. setChildView attaches the child, and bindItem passes the same item to it and
 * builds a SimilarItemsAdapter from the item's similar items. onMeasure gives the recycler its own
 * measure and the child the leftover height. onLayout places the child, then the recycler below
 * it, and records the recycler's area. onInterceptTouchEvent uses that area to let touches there
 * reach the recycler instead of this card.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cards.CardView
import flipboard.gui.CarouselItemBase
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import res.DimenRes
import res.IdRes
import res.LayoutRes
import util.ViewExtensions

class SimilarItemsView(context: Context) :
    CarouselItemBase(context), ItemView, CardView {

    private val recyclerViewDelegate = ViewBindings.bindView<RecyclerView>(this, IdRes.similar_items_recycler)
    private val recyclerView by recyclerViewDelegate

    var adapter: SimilarItemsAdapter? = null
    lateinit var feedItem: FeedItem
    lateinit var section: Section

    /**
     * May stay null; measuring and layout then pass a null view to the base helpers, and only the
     * recycler shows.
     */
    private var childView: ItemView? = null
    /**
     * Set in onLayout; both stay 0 before the first layout, so until then every down or move event
     * passes to children.
     */
    private var interceptTop = 0
    private var interceptLeft = 0

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutRes.similar_items_view, this)
    }

    /**
     * Without a child view, action listeners are dropped.
     */
    override fun setActionListener(index: Int, onClickListener: OnClickListener) {
        childView?.setActionListener(index, onClickListener)
    }

    /**
     * Forwards to the host's card shown or hidden callbacks and returns the input unchanged.
     */
    override fun onVisibilityToggled(visible: Boolean): Boolean {
        if (visible) {
            ViewExtensions.getHost(this).onCardShown(false, false)
        } else {
            ViewExtensions.getHost(this).onCardHidden()
        }

        return visible
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bindItem(previousSection: Section?, currentSection: Section, item: FeedItem) {
        section = currentSection
        feedItem = item
        // The child receives the item only if setChildView was called before this bind.
        childView?.bindItem(previousSection, currentSection, item)

        // A null similarItems list gives an empty adapter rather than failing.
        adapter = SimilarItemsAdapter(
            context,
            currentSection,
            item.similarItems ?: listOf()
        )

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val padding = resources.getDimensionPixelSize(DimenRes.item_spacing)
        recyclerView.addItemDecoration(SpacingItemDecoration(padding))
        recyclerView.adapter = adapter
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events at or beyond the recycler's top-left go to children uninterpreted;
        // any other event, such as one over the child view, falls to the base class.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= interceptLeft && ev.y >= interceptTop) {
            return false
        }

        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= interceptLeft && ev.y >= interceptTop) {
            return false
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val contentWidth = right - left - paddingRight

        CarouselItemBase.let {
            // Its return value becomes the recycler's top, so the recycler sits directly below the
            // child.
            val topOffset = it.placeTop(
                childView?.view,
                paddingTop,
                paddingLeft,
                contentWidth,
                Gravity.CENTER
            )
            it.placeTop(
                recyclerView,
                topOffset,
                paddingLeft,
                contentWidth,
                Gravity.CENTER
            )
            // Example: bottom 800 with a recycler 200 tall gives interceptTop 600, the recycler's
            // top edge when this view's top is 0.
            interceptTop = bottom - recyclerView.measuredHeight
            interceptLeft = left
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Takes the full offered size whatever the spec mode, then splits the height between the
        // children.
        setMeasuredDimension(width, height)

        // Measure children
        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)

        // Example: 800 offered and a recycler measuring 200 forces the child to exactly 600 high
        // at full width.
        val childViewHeight = height - CarouselItemBase.measuredHeight(recyclerView)

        measureChildView(
            childView?.view,
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childViewHeight, MeasureSpec.EXACTLY)
        )
    }

    fun setChildView(childViewHolder: ItemView) {
        childView = childViewHolder
        // Must precede bindItem for the child to get the item; a later call adds another view, but
        // only the newest is tracked.
        addView(childViewHolder.view)
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun getView(): SimilarItemsView {
        return this
    }

    override fun isDismissable(): Boolean {
        return false
    }

    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Both sides of each item get spacing, so adjacent items end up twice the spacing
            // apart.
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}
