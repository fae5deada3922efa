/*
 * An RxJava Consumer that captures twelve values when it is built and, on each emission, casts the
 * emitted object to BoardsResponse. It then passes that response with every captured value to
 * BoardsHelper.handleBoardsResponse. It holds no logic of its own, and its fields stay fixed
 * across repeated accept calls.
 */
package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.model.BoardsResponse;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import java.util.List;
import java.util.Set;

import io.reactivex.functions.Consumer;
import ml.Callbacks;
import ml.Listener;
import ml.PageState;
import ads.nativead.CarouselPagerAdapter;

/**
 * Implements the raw Consumer type, so accept receives a plain Object.
 */
public final class BoardsResponseConsumer implements Consumer {
    public final CarouselPagerAdapter host;
    public final Callbacks callbacks;
    public final Section section;
    public final PageState pageState;
    public final List items;
    public final FlipboardActivity activity;
    public final FeedItem feedItem;
    /**
     * The three sets are stored as given, not copied, so the helper gets the same set objects the
     * caller holds.
     */
    public final Set selectedIds;
    public final Set hiddenIds;
    public final Set pendingIds;
    public final Listener sectionListener;
    public final Listener boardListener;

    public BoardsResponseConsumer(final CarouselPagerAdapter host, final Callbacks callbacks, final Section section, final PageState pageState, final List items, final FlipboardActivity activity, final FeedItem feedItem, final java.util.Set selectedIds, final java.util.Set hiddenIds, final java.util.Set pendingIds, final Listener sectionListener, final Listener boardListener) {
        this.host = host;
        this.callbacks = callbacks;
        this.section = section;
        this.pageState = pageState;
        this.items = items;
        this.activity = activity;
        this.feedItem = feedItem;
        this.selectedIds = selectedIds;
        this.hiddenIds = hiddenIds;
        this.pendingIds = pendingIds;
        this.sectionListener = sectionListener;
        this.boardListener = boardListener;
    }

    @Override
    public final void accept(final Object response) {
        // A non-BoardsResponse emission throws ClassCastException here, while null passes the cast
        // unchanged.
        BoardsHelper.handleBoardsResponse(this.host, this.callbacks, this.section, this.pageState, this.items, this.activity, this.feedItem, this.selectedIds, this.hiddenIds, this.pendingIds, this.sectionListener, this.boardListener, (BoardsResponse) response);
    }
}
