/*
 * Keeps home-screen widgets tied to one section in step with that section's loading. If the user
 * has widgets enabled, construction listens to section events, starts a fetch, and watches the
 * item list; otherwise nothing is subscribed. A Loading event sends a loading broadcast. A Loaded
 * or Failed event rebuilds the filtered widget items and sends a refresh or update broadcast, with
 * the refreshing flag pairing the two. Broadcasts go to both the medium and small widget
 * providers, limited to widget ids mapped to this section's remoteId, and dispose ends the
 * subscriptions.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.isContentItem
import flipboard.util.Logger
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import flipboard.widget.WidgetAction
import extensions.observeOnMain
import io.reactivex.disposables.Disposable
import rx.ObserverAdapter

/**
 * Sends update broadcasts to the widgets showing the [Section], following the section's fetching status.
 */
class WidgetUpdater(private val context: Context, private var section: Section) {
    /**
     * True from a non-load-more Loading event until the next Loaded or Failed event. It chooses
     * the refresh broadcast over a plain update.
     */
    private var refreshing: Boolean = false
    /**
     * Replaced as a whole by rebuildWidgetItems and empty until the first rebuild, which is the
     * condition onItemsChanged checks.
     */
    private var widgetItems: List<FeedItem> = emptyList()
    private val logger: Logger
    private val disposables: MutableList<Disposable> = mutableListOf()

    init {
        logger = FlipboardWidgetManager.instance.logger
        val user = FlipboardManager.instance.user
        if (user.isWidgetEnabled) {
            disposables.add(
                section.itemEventBus.events()
                    .doOnNext { this.onSectionEvent(it) }
                    .subscribeWith(ObserverAdapter())
            )
            SectionFetcher.fetch(section, true, false)
            disposables.add(
                section.itemsObservable.observeOnMain()
                    .doOnNext { onItemsChanged(it) }
                    .subscribeWith(ObserverAdapter())
            )
        }
    }

    private fun onSectionEvent(e: Section.SectionEvent) {
        // Load-more events match neither branch and are ignored. Repeated Loading events send the
        // loading broadcast only once per refresh.
        if (e is Section.SectionEvent.Loading && !e.isLoadMore) {
            if (!refreshing) {
                broadcastAction(WidgetAction.Action.ACTION_WIDGET_LOADING.keyValue)
                refreshing = true
            }
        } else if ((e is Section.SectionEvent.Loaded || e is Section.SectionEvent.Failed) && !e.isLoadMore) {
            val logger = this.logger
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "widgetSection, fetch end"
                )
            }
            // If the section has no items, the previous widgetItems are kept rather than cleared.
            if (!section.items.isEmpty()) {
                rebuildWidgetItems()
            }
            // For example, Loading followed by Loaded sends REFRESH, while Loaded with no Loading
            // before it sends APPWIDGET_UPDATE.
            broadcastAction(
                if (refreshing)
                    WidgetAction.Action.ACTION_WIDGET_REFRESH.keyValue
                else
                    AppWidgetManager.ACTION_APPWIDGET_UPDATE
            )
            refreshing = false
        }
    }

    private fun onItemsChanged(list: List<FeedItem>) {
        // The emitted list is not read. The rebuild reads section.items instead, and it runs only
        // until the first non-empty result.
        if (widgetItems.isEmpty()) {
            // Only rebuild while no widget items have been built yet
            rebuildWidgetItems()
            broadcastAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        }
    }

    fun rebuildWidgetItems() {
        val widgetItems: MutableList<FeedItem> = mutableListOf()
        val section = this.section
        // Items are prepared before being read.
        section.prepareItems()
        for (feedItem in section.items) {
            if (isWidgetItem(feedItem)) {
                val rawGroupItems = feedItem.items
                // A group is flattened: each child that passes isWidgetItem and has an image is
                // added in place of the group. A group with null items is treated like a single
                // item and needs its own image.
                if (feedItem.isGroup && rawGroupItems != null) {
                    val groupItems = rawGroupItems.filter {
                        isWidgetItem(it) && it.availableImage != null
                    }
                    widgetItems.addAll(groupItems)
                } else if (feedItem.availableImage != null) {
                    widgetItems.add(feedItem)
                }
            }
        }
        this.widgetItems = widgetItems
    }

    /**
     * Checks whether a [FeedItem] is suitable to be shown in a widget.
     *
     * @param feedItem An item that is to be considered as a widget item or not
     * @return true if the item should be used for creating a widget item, false otherwise.
     */
    private fun isWidgetItem(feedItem: FeedItem): Boolean =
        feedItem.isContentItem() && !section.shouldHideItem(feedItem) && !feedItem.isStoryBoard
                && !feedItem.isAlbum
                && feedItem.nsfw == 0

    /**
     * Sends the same action to both providers; each one broadcasts only if it has matching widget
     * ids.
     */
    private fun broadcastAction(action: String) {
        sendBroadcastTo(FlipboardWidgetMedium::class.java, action)
        sendBroadcastTo(FlipboardWidgetSmall::class.java, action)
    }

    private fun sendBroadcastTo(targetClass: Class<*>, action: String) {
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, targetClass.name)
        )
        // Keeps only the widgets whose stored section id equals this section's remoteId.
        val filteredIds = ids.filter {
            section.remoteId == FlipboardWidgetManager.instance.getSectionIdForWidget(it)
        }
        // Nothing is sent when no widget of this class shows the section.
        if (!filteredIds.isEmpty()) {
            val intent = Intent(context, targetClass)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, filteredIds.toIntArray())
            intent.action = action
            context.sendBroadcast(intent)
        }
    }

    fun getWidgetItems() = widgetItems

    fun getSection() = section

    /**
     * The list is not cleared after disposing. When widgets were disabled at construction, the
     * list is empty and this does nothing.
     */
    fun dispose() {
        for (disposable in disposables) {
            disposable.dispose()
        }
    }
}
