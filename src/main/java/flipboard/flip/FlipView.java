/*
 * Pages are placed from one float, scroll, measured in pages along the chosen axis, so every
 * movement is a change to scroll followed by onScrollChanged, which re-lays out the pages and
 * informs progress and pull listeners. Touch events turn finger movement into scroll deltas
 * through dragBy; release picks a target page and settleTo animates scroll there, finishing with
 * setPage and a return to IDLE. populate keeps adapter items built only within offscreenPageLimit
 * of the current page, and dataSetChanged remaps them when the adapter reports changes. setState
 * posts flip start and finish to FlipUtil as well as to its own listeners.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingContainer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Pages through the views of a {@link PagerAdapter} one whole page at a time, side to side
 * ({@link Orientation#HORIZONTAL}) or up and down ({@link Orientation#VERTICAL}). The user drags a
 * page and lets go; the flip completes when dragged far or fast enough, and springs back
 * otherwise.
 * <p>
 * Pulling before the first page shows a pull-to-refresh view, pulling past the last page a
 * load-more view; their listeners hear how far the pull went (0 to 1) and the release. Listeners
 * also hear state changes (idle, dragging, settling), page changes (with whether the user caused
 * them) and the flip progress while pages move.
 */
public class FlipView extends ViewGroup {

    public enum Orientation { HORIZONTAL, VERTICAL }

    public enum State { IDLE, DRAGGING, SETTLING }

    /** Hears a pull beyond the first or last page. */
    public interface PullListener {
        /** The pull went [factor] of the way (0 to 1, and beyond when pulled further). */
        void onPull(float factor);

        /** The pull was let go at [factor]. */
        void onRelease(float factor);
    }

    /**
     * Duration of a settle that covers one whole page; settleTo scales it by the distance, clamped
     * to 0.3..1 pages, so a half-page settle takes 150 ms and a tiny one 90 ms.
     */
    private static final int FLIP_DURATION_MS = 300;
    /**
     * A pull of a quarter page past an end gives pull factor 1; dragBy lets a pull reach 1.5 times
     * this (0.375 page), which is factor 1.5.
     */
    private static final float PULL_DISTANCE_FRACTION = 0.25f;

    /**
     * Pairs an adapter position with the object instantiateItem returned for it; viewFor finds the
     * child view for that object through isViewFromObject.
     */
    private static final class PageRecord {
        final int position;
        final Object item;

        PageRecord(int position, Object item) {
            this.position = position;
            this.item = item;
        }
    }

    private Orientation orientation = Orientation.VERTICAL;
    private PagerAdapter adapter;
    /**
     * Holds at most one record per position, because populate only adds positions that have none,
     * and only positions within the offscreen window of currentPageIndex.
     */
    private final List<PageRecord> records = new ArrayList<>();
    private int currentPageIndex;
    /**
     * Kept at 1 or more by setOffscreenPageLimit.
     */
    private int offscreenPageLimit = 1;
    /** Position along the page axis, in pages: 2.5 is halfway between pages 2 and 3. */
    private float scroll;
    private State state = State.IDLE;
    /**
     * Read on ACTION_DOWN in onInterceptTouchEvent.
     */
    private boolean blockParentTouchesAfterFirstPage;

    private View refreshView;
    private PullListener refreshListener;
    private View loadMoreView;
    private PullListener loadMoreListener;

    private final List<Function1<? super State, Unit>> stateListeners = new ArrayList<>();
    private final List<Function2<? super Integer, ? super Boolean, Unit>> pageListeners = new ArrayList<>();
    private final List<Function3<? super Float, ? super Integer, ? super Integer, Unit>> progressListeners = new ArrayList<>();

    private final int touchSlop;
    /**
     * Four times the platform minimum, so only a clearly fast release flips by velocity; slower
     * ones settle to the nearest page.
     */
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    /**
     * Axis coordinate of the last handled touch event; dragBy receives the difference from it.
     */
    private float lastMotion;
    /**
     * True from the start of a drag until up or cancel; onInterceptTouchEvent returns it, so once
     * set the gesture goes to this view instead of its children.
     */
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    /**
     * Every adapter notification is handled the same way, by remapping the built pages in
     * dataSetChanged.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        // Pages laid out outside the bounds while scrolled are clipped to this view.
        setClipChildren(true);
    }

    // ---- configuration --------------------------------------------------------------------------------

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        // scroll stays in page units, so switching axis needs no conversion; the next layout
        // places pages along the new axis.
        this.orientation = orientation;
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's items are destroyed through the old adapter before it is replaced, and
        // its observer removed, so a late notification cannot run dataSetChanged on records from
        // another adapter.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            destroyAll();
        }
        this.adapter = adapter;
        // Resets to the first page directly rather than through setPage, so page listeners are not
        // told of this change.
        currentPageIndex = 0;
        scroll = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        // A limit below 1 becomes 1, so the page on each side of the current one is built before a
        // drag can bring it into view.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    /** While true and past the first page, a drag is never handed to a parent that scrolls too. */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    public void addPullRefreshListener(View page, PullListener listener) {
        // Only one refresh view exists at a time; the previous one is removed, and passing null
        // removes it without a replacement.
        if (refreshView != null) {
            removeView(refreshView);
        }
        refreshView = page;
        refreshListener = listener;
        if (page != null) {
            addView(page);
        }
    }

    public void addLoadMoreListener(View page, PullListener listener) {
        // Same single-view rule as the refresh view, for the view shown past the last page.
        if (loadMoreView != null) {
            removeView(loadMoreView);
        }
        loadMoreView = page;
        loadMoreListener = listener;
        if (page != null) {
            addView(page);
        }
    }

    public void addPageStateListener(Function1<? super State, Unit> listener) {
        stateListeners.add(listener);
    }

    public void removePageStateListener(Function1<? super State, Unit> listener) {
        stateListeners.remove(listener);
    }

    /** Hears the new page index and whether the user's drag caused the change. */
    public void addPageChangeListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        pageListeners.add(listener);
    }

    public void removePageChangeListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        pageListeners.remove(listener);
    }

    /**
     * Same list as addPageChangeListener.
     */
    public void addPageSelectedListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        addPageChangeListener(listener);
    }

    public void removePageSelectedListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        removePageChangeListener(listener);
    }

    /** Hears the scroll position in pages, the page under it and the pixel offset into it. */
    public void addFlipProgressListener(Function3<? super Float, ? super Integer, ? super Integer, Unit> listener) {
        progressListeners.add(listener);
    }

    public void removeFlipProgressListener(Function3<? super Float, ? super Integer, ? super Integer, Unit> listener) {
        progressListeners.remove(listener);
    }

    // ---- pages ------------------------------------------------------------------------------------------

    public int getPageCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /** Shows page [index] at once, without animation. */
    public void setCurrentPageIndex(int index) {
        scrollToPage(index, false);
    }

    public int getCurrentIndex() {
        return currentPageIndex;
    }

    public State getState() {
        return state;
    }

    public void scrollToPage(int index, boolean animate) {
        int count = getPageCount();
        // With no adapter or no pages there is nothing to show, so the call is ignored.
        if (count == 0) {
            return;
        }
        // Clamps to the valid range: index 7 with 5 pages gives 4, index -2 gives 0.
        int target = Math.max(0, Math.min(index, count - 1));
        // Before the first layout there is nothing visible to animate, so the jump happens at
        // once.
        if (animate && isLaidOut()) {
            settleTo(target, target, false);
        } else {
            // A running settle is cancelled first; its cancelled flag stops its end callback from
            // overwriting scroll and the page set here.
            cancelAnimation();
            scroll = target;
            setPage(target, false);
            setState(State.IDLE);
            requestLayout();
        }
    }

    private void setPage(int index, boolean userDriven) {
        // populate runs on every call, but page listeners are told only when the index really
        // differs.
        boolean changed = index != currentPageIndex;
        currentPageIndex = index;
        populate();
        if (changed) {
            // Iterates over a copy so a listener may remove itself while being called.
            for (Function2<? super Integer, ? super Boolean, Unit> listener : new ArrayList<>(pageListeners)) {
                listener.invoke(index, userDriven);
            }
        }
    }

    private void setState(State newState) {
        if (state != newState) {
            State old = state;
            state = newState;
            // FlipUtil hears only leaving IDLE and returning to it: a drag and release goes IDLE
            // to DRAGGING (started), DRAGGING to SETTLING (nothing posted), SETTLING to IDLE
            // (finished, with the already updated page index).
            if (old == State.IDLE) {
                FlipUtil.post(FlipUtil.Message.FLIP_STARTED, currentPageIndex);
            } else if (newState == State.IDLE) {
                FlipUtil.post(FlipUtil.Message.FLIP_FINISHED, currentPageIndex);
            }
            for (Function1<? super State, Unit> listener : new ArrayList<>(stateListeners)) {
                listener.invoke(newState);
            }
        }
    }

    /**
     * Linear search; records hold at most 2 * offscreenPageLimit + 1 entries.
     */
    private PageRecord recordFor(int position) {
        for (PageRecord record : records) {
            if (record.position == position) {
                return record;
            }
        }
        return null;
    }

    /** Builds the pages within the offscreen limit of the current one and drops the rest. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Window of positions to keep: current 5 with limit 1 and 10 pages gives 4..6, current 0
        // gives 0..1, current 9 gives 8..9; with no pages last is -1 and every record is
        // destroyed.
        int first = Math.max(0, currentPageIndex - offscreenPageLimit);
        int last = Math.min(count - 1, currentPageIndex + offscreenPageLimit);
        // Adapter changes are bracketed by startUpdate and finishUpdate as PagerAdapter expects.
        adapter.startUpdate(this);
        // Walks backwards so remove(i) does not skip the record that moves into slot i.
        for (int i = records.size() - 1; i >= 0; i--) {
            PageRecord record = records.get(i);
            if (record.position < first || record.position > last) {
                adapter.destroyItem(this, record.position, record.item);
                records.remove(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (recordFor(position) == null) {
                records.add(new PageRecord(position, adapter.instantiateItem(this, position)));
            }
        }
        // Tells the adapter which built item is the current page.
        PageRecord current = recordFor(currentPageIndex);
        if (current != null) {
            adapter.setPrimaryItem(this, currentPageIndex, current.item);
        }
        adapter.finishUpdate(this);
        // New items are only placed at the next layout pass.
        requestLayout();
    }

    private void destroyAll() {
        if (adapter == null) {
            return;
        }
        adapter.startUpdate(this);
        for (PageRecord record : records) {
            adapter.destroyItem(this, record.position, record.item);
        }
        records.clear();
        adapter.finishUpdate(this);
    }

    private void dataSetChanged() {
        // Runs only from the observer, which is registered only while an adapter is set, so
        // adapter is non-null here.
        int count = adapter.getCount();
        List<PageRecord> kept = new ArrayList<>();
        adapter.startUpdate(this);
        for (PageRecord record : records) {
            // POSITION_NONE, or a position past the new count, destroys the item;
            // POSITION_UNCHANGED keeps its position; any other value moves it, so an item at 3
            // reported at 1 is kept as position 1.
            int newPosition = adapter.getItemPosition(record.item);
            if (newPosition == PagerAdapter.POSITION_NONE || newPosition >= count) {
                adapter.destroyItem(this, record.position, record.item);
            } else {
                // PageRecord fields are final, so a moved item gets a new record.
                kept.add(new PageRecord(newPosition == PagerAdapter.POSITION_UNCHANGED ? record.position : newPosition, record.item));
            }
        }
        adapter.finishUpdate(this);
        records.clear();
        records.addAll(kept);
        // The current index is pulled back into range without telling page listeners: 8 with a new
        // count of 5 becomes 4, and scroll jumps to match.
        if (count == 0) {
            currentPageIndex = 0;
            scroll = 0;
        } else if (currentPageIndex >= count) {
            currentPageIndex = count - 1;
            scroll = currentPageIndex;
        }
        // Rebuilds any positions in the window that lost their item.
        populate();
    }

    private View viewFor(PageRecord record) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pull views are skipped so an adapter cannot match one of them; null when the adapter
            // has not added a view for the item.
            if (child != refreshView && child != loadMoreView && adapter.isViewFromObject(child, record.item)) {
                return child;
            }
        }
        return null;
    }

    // ---- layout -------------------------------------------------------------------------------------------

    private int pageSize() {
        return orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == refreshView || child == loadMoreView) {
                // Vertical pull views get full width but keep their own height up to this view's
                // height; horizontal ones are sized exactly like a page.
                child.measure(childWidth, orientation == Orientation.VERTICAL
                        ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST) : childHeight);
            } else {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutPages();
    }

    private void layoutPages() {
        int width = getWidth();
        int height = getHeight();
        // Nothing is placed until there is an adapter and a real size.
        if (adapter == null || width == 0 || height == 0) {
            return;
        }
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        int size = horizontal ? width : height;
        for (PageRecord record : records) {
            View view = viewFor(record);
            if (view == null) {
                continue;
            }
            // Pixel offset of a page from the start of this view: size 1000 and scroll 2.3 put
            // page 3 at 700 and page 2 at -300.
            int offset = Math.round((record.position - scroll) * size);
            if (view instanceof FlippingContainer) {
                FlippingContainer container = (FlippingContainer) view;
                // The container receives its offset in pages, which it clamps to -1..1; it is 0
                // only for the page the view rests on.
                container.setPageIndex(record.position);
                container.setFlipOffset(record.position - scroll);
            }
            if (horizontal) {
                view.layout(offset, 0, offset + width, height);
            } else {
                view.layout(0, offset, width, offset + height);
            }
        }
        int count = getPageCount();
        if (refreshView != null) {
            // Positive only when scroll is below 0: scroll -0.2 with size 1000 opens a 200 px gap
            // before the first page.
            int pulled = Math.round(-scroll * size);
            placePullView(refreshView, horizontal, pulled, true, width, height);
        }
        if (loadMoreView != null) {
            // Positive only when scroll passes the last page; with no pages the last page counts
            // as 0.
            int pulled = Math.round((scroll - Math.max(0, count - 1)) * size);
            placePullView(loadMoreView, horizontal, pulled, false, width, height);
        }
    }

    /** Shows a pull view in the gap opened by pulling [pulled] pixels before or after the pages. */
    private void placePullView(View view, boolean horizontal, int pulled, boolean before, int width, int height) {
        // With no gap the view is hidden and given zero size.
        if (pulled <= 0) {
            view.setVisibility(INVISIBLE);
            view.layout(0, 0, 0, 0);
            return;
        }
        view.setVisibility(VISIBLE);
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        if (horizontal) {
            // A view before the pages has its trailing edge at the gap's end, sliding in from the
            // leading edge; vertically, height 300 and pulled 200 give top -100 and bottom 200.
            int left = before ? pulled - w : width - pulled;
            view.layout(left, 0, left + w, height);
        } else {
            int top = before ? pulled - h : height - pulled;
            view.layout(0, top, width, top + h);
        }
    }

    private void onScrollChanged() {
        // Lays out pages directly instead of requesting layout, so they follow the finger or
        // animation in the same frame.
        layoutPages();
        int size = pageSize();
        // Progress is split into a page and a pixel offset: scroll 2.3 with size 1000 gives page
        // 2, offset 300; scroll -0.2 gives page -1, offset 800.
        int page = (int) Math.floor(scroll);
        int pixelOffset = Math.round((scroll - page) * size);
        for (Function3<? super Float, ? super Integer, ? super Integer, Unit> listener : new ArrayList<>(progressListeners)) {
            listener.invoke(scroll, page, pixelOffset);
        }
        float pull = pullFactor();
        // At most one pull listener hears each change, and only while scroll is beyond that end.
        if (scroll < 0 && refreshListener != null) {
            refreshListener.onPull(pull);
        } else if (scroll > getPageCount() - 1 && loadMoreListener != null) {
            loadMoreListener.onPull(pull);
        }
    }

    /** How far a pull beyond the pages went, 1 at the full pull distance. */
    private float pullFactor() {
        int last = Math.max(0, getPageCount() - 1);
        // Distance beyond the nearer end in pages: scroll -0.1 gives 0.1, which divided by 0.25 is
        // a factor of 0.4.
        float beyond = scroll < 0 ? -scroll : Math.max(0, scroll - last);
        return beyond / PULL_DISTANCE_FRACTION;
    }

    // ---- touch ------------------------------------------------------------------------------------------

    private float axis(MotionEvent event) {
        return orientation == Orientation.HORIZONTAL ? event.getX() : event.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no pages every touch is left to the children.
        if (getPageCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastMotion = axis(event);
                // A touch during a settle catches the page mid-flight: the animation stops and the
                // drag continues from the current scroll.
                dragging = state == State.SETTLING;
                if (dragging) {
                    cancelAnimation();
                    setState(State.DRAGGING);
                }
                // Keeps an enclosing scrolling parent from taking the gesture once the user is
                // past the first page.
                if (blockParentTouchesAfterFirstPage && currentPageIndex > 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                float along = orientation == Orientation.HORIZONTAL ? dx : dy;
                float across = orientation == Orientation.HORIZONTAL ? dy : dx;
                // A drag starts only when movement along the axis passes the slop and exceeds
                // movement across it, so cross-axis scrolling stays with the children.
                if (!dragging && along > touchSlop && along > across) {
                    startDrag(event);
                }
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocity();
                break;
            default:
                break;
        }
        return dragging;
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        lastMotion = axis(event);
        cancelAnimation();
        setState(State.DRAGGING);
        if (getParent() != null) {
            // The parent may not intercept for the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getPageCount() == 0) {
            return false;
        }
        // Velocity is recorded for every event handled here, including the down.
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastMotion = axis(event);
                // Claims the gesture so the following move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Here only movement along the axis is checked; the cross-axis test applies
                    // only while intercepting.
                    float along = orientation == Orientation.HORIZONTAL ? Math.abs(event.getX() - downX) : Math.abs(event.getY() - downY);
                    if (along > touchSlop) {
                        startDrag(event);
                    }
                }
                if (dragging) {
                    float position = axis(event);
                    // Moving the finger toward smaller coordinates (up or left) gives a positive
                    // delta, which increases scroll toward the next page.
                    float delta = lastMotion - position;
                    lastMotion = position;
                    dragBy(delta);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                }
                dragging = false;
                recycleVelocity();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag returns to the page it started on and is not reported as
                    // user-driven.
                    settleTo(currentPageIndex, currentPageIndex, false);
                }
                dragging = false;
                recycleVelocity();
                return true;
            default:
                return true;
        }
    }

    private void dragBy(float pixels) {
        int size = pageSize();
        if (size == 0) {
            return;
        }
        int last = Math.max(0, getPageCount() - 1);
        // Pixels become pages: 250 px on a 1000 px page adds 0.25.
        float next = scroll + pixels / size;
        // A page moves at most one page away from where the drag started; beyond the ends the
        // pull is damped and needs a pull view.
        next = Math.max(currentPageIndex - 1, Math.min(currentPageIndex + 1, next));
        // Past an end, scroll may go at most 0.375 page further when that end has a pull view;
        // otherwise it stops exactly at the end.
        if (next < 0) {
            next = refreshView != null ? Math.max(next, -PULL_DISTANCE_FRACTION * 1.5f) : 0;
        } else if (next > last) {
            next = loadMoreView != null ? Math.min(next, last + PULL_DISTANCE_FRACTION * 1.5f) : last;
        }
        scroll = next;
        onScrollChanged();
    }

    private void release() {
        int last = Math.max(0, getPageCount() - 1);
        // A release beyond an end always settles back onto that end page; the pull factor is read
        // before settling starts and passed to onRelease afterwards.
        if (scroll < 0 || scroll > last) {
            float factor = pullFactor();
            PullListener listener = scroll < 0 ? refreshListener : loadMoreListener;
            settleTo(scroll < 0 ? 0 : last, scroll < 0 ? 0 : last, true);
            if (listener != null) {
                listener.onRelease(factor);
            }
            return;
        }
        float velocity = 0;
        if (velocityTracker != null) {
            // Units of 1000 give pixels per second, the unit minFlingVelocity uses.
            velocityTracker.computeCurrentVelocity(1000);
            velocity = orientation == Orientation.HORIZONTAL ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
        }
        int target;
        // A fast release flips one page: negative velocity (finger moving up or left) goes
        // forward. Otherwise the nearest page wins: scroll 2.6 settles on 3, 2.4 on 2.
        if (Math.abs(velocity) > minFlingVelocity) {
            target = velocity < 0 ? currentPageIndex + 1 : currentPageIndex - 1;
        } else {
            target = Math.round(scroll);
        }
        // The target stays within one page of the current page and inside 0..last: a forward fling
        // from the last page settles back on it.
        target = Math.max(0, Math.min(last, Math.max(currentPageIndex - 1, Math.min(currentPageIndex + 1, target))));
        settleTo(target, target, true);
    }

    private void settleTo(final int targetPage, final float targetScroll, final boolean userDriven) {
        cancelAnimation();
        // Already at the target: the page changes and state returns to IDLE at once, without
        // animating.
        if (scroll == targetScroll) {
            setPage(targetPage, userDriven);
            setState(State.IDLE);
            return;
        }
        setState(State.SETTLING);
        float distance = Math.abs(targetScroll - scroll);
        animator = ValueAnimator.ofFloat(scroll, targetScroll);
        // Shorter distances give shorter settles: 0.5 page takes 150 ms, anything under 0.3 page
        // takes 90 ms.
        animator.setDuration((long) (FLIP_DURATION_MS * Math.min(1f, Math.max(0.3f, distance))));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            // Each frame writes scroll and re-lays out, so listeners see every intermediate
            // position.
            scroll = (float) animation.getAnimatedValue();
            onScrollChanged();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel; the flag keeps a
                // cancelled settle from snapping to its target and changing the page.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Lands exactly on the target, moves the page window, re-lays out with the new
                // records, and only then returns to IDLE so FLIP_FINISHED carries the new page.
                scroll = targetScroll;
                // Cleared first so a later cancelAnimation does not touch an animator that has
                // finished.
                animator = null;
                setPage(targetPage, userDriven);
                onScrollChanged();
                setState(State.IDLE);
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            // Obtained lazily and recycled on up or cancel, so each gesture starts with fresh
            // samples.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // ---- state ------------------------------------------------------------------------------------------

    static class SavedState extends BaseSavedState {
        /**
         * Only the page index is saved; scroll, drag state and the adapter are not.
         */
        final int page;

        SavedState(Parcelable superState, int page) {
            super(superState);
            this.page = page;
        }

        SavedState(Parcel in) {
            super(in);
            page = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(page);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), currentPageIndex);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Jumps to the saved page without animation, clamped to the current adapter's count; with
        // no pages nothing happens.
        scrollToPage(saved.page, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Ending rather than cancelling runs the end callback, so a pending settle still
            // reaches its page and state returns to IDLE.
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
