package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.Unit;
import viewutil.SectionViewUtils;
import kotlin.jvm.functions.Function1;

/**
 * The scrolling body of a feed page: a RecyclerView inside a pull-to-refresh layout, with a
 * {@link FloatingViewCoordinator} for cards that float while scrolled past.
 * <p>
 * A page's header card implements {@link ActivePage} (or {@link ActivePageListener}); while the
 * wrapper is active it reports how much of that header is on screen, as a percentage from 0 (gone)
 * to 100 (fully shown), to the listener set with {@link #setOnHeaderViewVisibilityChange}, and tells
 * the header when the page becomes active.
 */
public class ActivePageRecyclerViewWrapper extends FrameLayout {

    /** A header card whose visibility the wrapper reports. */
    public interface ActivePage {
        /** The page holding this card became active or inactive. */
        default void onPageActiveChanged(boolean active) {
        }
    }

    /** A card that wants to know when its page becomes active. */
    public interface ActivePageListener {
        default void onPageActiveChanged(boolean active) {
        }
    }

    private final RecyclerView recyclerView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final FloatingViewCoordinator floatingViewCoordinator;
    private Function1<? super Integer, Unit> headerVisibilityListener;
    private int lastHeaderVisibility = -1;
    private boolean active;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            reportHeaderVisibility();
        }
    };

    /** While the page is active, cards scrolled into the list are shown and cards scrolled out are hidden. */
    private final RecyclerView.OnChildAttachStateChangeListener cardVisibility = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            SectionViewUtils.dispatchVisibility(view, true);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
            SectionViewUtils.dispatchVisibility(view, false);
        }
    };

    public ActivePageRecyclerViewWrapper(Context context) {
        this(context, null);
    }

    public ActivePageRecyclerViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setId(View.generateViewId());
        swipeRefreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        floatingViewCoordinator = new FloatingViewCoordinator();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public FloatingViewCoordinator getFloatingViewCoordinator() {
        return floatingViewCoordinator;
    }

    public void setOnHeaderViewVisibilityChange(Function1<? super Integer, Unit> listener) {
        headerVisibilityListener = listener;
        lastHeaderVisibility = -1;
        if (active) {
            reportHeaderVisibility();
        }
    }

    /** Starts reporting: the page is on screen. */
    public void activate() {
        if (active) {
            return;
        }
        active = true;
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addOnChildAttachStateChangeListener(cardVisibility);
        lastHeaderVisibility = -1;
        notifyActive(true);
        post(this::reportHeaderVisibility);
    }

    /** Stops reporting: the page went off screen. */
    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.removeOnChildAttachStateChangeListener(cardVisibility);
        notifyActive(false);
    }

    /** The same as {@link #activate()}, for pages that set the wrapper up once. */
    public void initialize() {
        activate();
    }

    public boolean isActive() {
        return active;
    }

    private void notifyActive(boolean isActive) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof ActivePage) {
                ((ActivePage) holder).onPageActiveChanged(isActive);
            } else if (holder instanceof ActivePageListener) {
                ((ActivePageListener) holder).onPageActiveChanged(isActive);
            }
        }
    }

    private void reportHeaderVisibility() {
        Function1<? super Integer, Unit> listener = headerVisibilityListener;
        if (listener == null) {
            return;
        }
        int visibility = 0;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (holder instanceof ActivePage || holder instanceof ActivePageListener) {
                int height = child.getHeight();
                if (height > 0) {
                    int visibleTop = Math.max(child.getTop(), 0);
                    int visibleBottom = Math.min(child.getBottom(), recyclerView.getHeight());
                    visibility = Math.max(0, Math.min(100, (visibleBottom - visibleTop) * 100 / height));
                }
                break;
            }
        }
        if (visibility != lastHeaderVisibility) {
            lastHeaderVisibility = visibility;
            listener.invoke(visibility);
        }
    }
}
