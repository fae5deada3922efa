/*
 * Shows the user's notifications section as a pull-to-refresh list and sends taps on rows to a
 * section, a URL or a referred item. The constructor inflates the layout, connects the list to
 * NotificationsAdapter and subscribes to the section's item events. Loading, Success and Error
 * events arrive on the main thread and drive the refresh spinner and the rows rebuilt by
 * updateAdapterItems. onEnter, the retry button and pull-to-refresh all call fetchNotifications,
 * which starts a fetch and draws the cached items at once. disposeSubscription ends the event
 * subscription.
 */
package app.notifications

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ads.nativead.logNonFatal
import extensions.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.PagePresenter
import flipboard.gui.section.openItem
import flipboard.gui.section.SectionLauncher
import flipboard.model.toValidItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ConfigProvider
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.Section.SectionItemEvent
import flipboard.service.fetchSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import io.reactivex.disposables.Disposable
import events.EditionChangedEvent
import extensions.observeOnMain
import resources.R
import update.UpdatePrompt

class NotificationsView(private val activity: FlipboardActivity) : PagePresenter {
    private val container = FrameLayout(activity)
    /**
     * May be null; then no event subscription is made, fetchNotifications does nothing and
     * markLatestSeen returns early.
     */
    private val section = FlipboardManager.instance.user.notificationsSection
    private val adapter = NotificationsAdapter(activity)
    private var subscription: Disposable? = null
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
            val event = adapter.getItem(position)
            // Only rows of kind 0 react to a tap; rows of any other kind are ignored. The tapped
            // row's creation date is passed on as the newest read timestamp.
            if (event.kind == 0) {
                adapter.updateNewestReadTimestamp(event.feedItem.dateCreated)

                val feedItem = event.feedItem

                // Follow notifications, and any notification without referred items, open a link
                // rather than an item: the first section link if there is one, otherwise the
                // action URL.
                if (feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName || !feedItem.hasReferredByItems()) {
                    // Open the first linked section, or else the item's action URL
                    if (feedItem.sectionLinks?.isNotEmpty() == true) {
                        feedItem.sectionLinks?.firstOrNull()?.let { sectionLink ->
                            SectionLauncher.fromLink(sectionLink).openSection(activity, "notification_list")
                        }
                    } else if (feedItem.actionURL != null) {
                        // Parsing and handling run inside try, so a bad actionURL is logged as a
                        // non-fatal error instead of escaping the click handler.
                        try {
                            val url = Uri.parse(feedItem.actionURL)
                            FlipboardUrlHandler.handleUrl(activity, url, "notification_list", null)
                        } catch (ex: Exception) {
                            logNonFatal(ex, feedItem.actionURL)
                        }
                    }
                } else {
                    // Only this referred-item branch checks the activity; when it is inactive the
                    // tap does nothing.
                    if (!activity.isActive) {
                        return
                    }

                    // A magazine link is preferred over a community link.
                    val sectionLink = feedItem.magazineSectionLink ?: feedItem.communitySectionLink

                    if (feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName && sectionLink != null && event.feedItem.hasReferredByItems()) {
                        // Open the magazine first, then its first referred item after a short delay
                        SectionLauncher.fromLink(sectionLink).openSection(activity, "notification_list")

                        // Grouped notifications open only the magazine; ungrouped ones also open
                        // the first referred item.
                        if (!feedItem.grouped) {
                            val section = FlipboardManager.instance.user.getSection(sectionLink)
                            val item = event.feedItem.referredByItems?.get(0)?.toValidItem()

                            if (item != null) {
                                // The item opens 500 ms after the section launch call, so it comes
                                // after the section.
                                FlipboardManager.instance.postDelayed(500) {
                                    openItem(item, section, 0, null, activity, false, null, "notification_list")
                                }
                            }
                        }
                    } else if ((feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName || feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName) && sectionLink != null) {
                        SectionLauncher.fromLink(sectionLink).openSection(activity, "notification_list")
                    } else {
                        // Here section is the notifications section property, not the local value
                        // declared in the ungrouped branch above.
                        LinkOpener.openReferredItem(activity, section, feedItem.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName)
                    }
                }
            }
        }
    }

    private val swipeRefresh: SwipeRefreshLayout
    private val listView: ListView

    /**
     * Takes a View only so it can be passed as a click-listener function reference.
     */
    private fun openSettings(view: View) {
        LinkOpener.openNotificationSettings(activity, FlipboardManager.instance.user.uid, "notification")
    }

    private fun openPushPreferences(view: View) {
        FLPreferenceActivity.launchTo(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
    }

    private fun onRetryClick(view: View) {
        fetchNotifications()
    }

    init {
        val view = activity.layoutInflater.inflate(R.layout.view_notifications, container, false)
        val emptyView = view.findViewById<View>(R.id.notifications_empty)

        view.findViewById<View>(R.id.notifications_settings).setOnClickListener(::openSettings)

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        val listView = view.findViewById<ListView>(R.id.notifications_list)

        this.swipeRefresh = swipeRefresh
        this.listView = listView

        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener { this.fetchNotifications() }
        swipeRefresh.setColorSchemeResources(R.color.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        listView.emptyView = emptyView

        view.findViewById<View>(R.id.no_internet_connection_button_settings).setOnClickListener(::openPushPreferences)
        view.findViewById<View>(R.id.no_internet_connection_button_retry).setOnClickListener(::onRetryClick)

        container.addView(view)

        // The local copy gives the lambda below a non-null section.
        val section = section

        if (section != null) {
            // Only events accepted by isFinalEvent get through, and they are handled on the main
            // thread.
            this.subscription = section.itemEventBus.events()
                    .bindTo(container)
                    .filter(::isFinalEvent)
                    .observeOnMain()
                    .doOnNext { e -> handleSectionEvent(section, e) }
                    .subscribeWith(EditionChangedEvent())
        }
    }

    private fun isFinalEvent(e: SectionItemEvent) = e is SectionItemEvent.Loading
            || e is SectionItemEvent.Success
            || e is SectionItemEvent.Error

    private fun handleSectionEvent(section: Section, e: SectionItemEvent) {
        when (e) {
            is SectionItemEvent.Loading -> {
                // A Loading event for a section that is already loaded does not show the spinner.
                if (!e.isLoaded) {
                    setLoading(true)
                }
            }
            is SectionItemEvent.Success -> {
                val items = section.items
                // Items are marked read and the unread count is set to 0 only when the section has
                // items. The same condition becomes needsUpdate, so a non-empty Success shows
                // UpdatePrompt.
                if (items.isNotEmpty()) {
                    FlipboardManager.instance.markItemsRead(section, items)
                    FlipboardManager.instance.user.setUnreadCount(0)
                }

                updateAdapterItems(section, items.isNotEmpty())
                setLoading(false)
            }
            else -> {
                // Error events rebuild the rows with needsUpdate false and stop the spinner.
                updateAdapterItems(section)
                setLoading(false)
            }
        }
    }

    private var needsUpdate = false

    /**
     * Shows the prompt on every call while needsUpdate is true, including from onEnter.
     */
    private fun applyPendingUpdate() {
        if (needsUpdate) {
            UpdatePrompt.show(activity)
        }
    }

    private fun fetchNotifications() {
        if (section != null) {
            // When fetchSection returns false, the spinner is switched off here; otherwise the
            // section events control it.
            if (!fetchSection(section, false, false, ConfigProvider.getInstance().getNotificationFetchLimitOverride())) {
                setLoading(false)
            }
            // Rows are rebuilt at once from cached items. Passing false also clears any pending
            // update prompt.
            updateAdapterItems(section, false)
        }
    }

    /**
     * Hidden items are removed first, so a section holding only hidden items counts as empty.
     * Examples: no visible items and needsFetch true gives one loading row. No items, no fetch
     * needed and online gives one empty row. Three items, offline and a section that is not full
     * give three rows plus a loading row. No items offline and not full gives a single loading
     * row.
     */
    private fun updateAdapterItems(section: Section, needsUpdate: Boolean = false) {
        val items = section.items
                .filter { !FlipboardManager.instance.user.isHidden(it, true) }
                .map { NotificationListItem.fromFeedItem(it) }

        val isLoading = items.isEmpty() && section.needsFetch()
        val isEmpty = items.isEmpty() && !FlipboardManager.instance.networkManager.isOffline

        val renderedItems = when {
            isLoading -> listOf(NotificationListItem.loadingItem())
            isEmpty -> listOf(NotificationListItem.emptyItem())
            !section.isFull && FlipboardManager.instance.networkManager.isOffline -> items + NotificationListItem.loadingItem()
            else -> items
        }

        adapter.replaceItems(renderedItems)

        this.needsUpdate = needsUpdate

        applyPendingUpdate()
    }

    /**
     * The pending prompt is shown before fetchNotifications resets needsUpdate to false.
     */
    override fun onEnter(args: Bundle?, fromSource: String?) {
        applyPendingUpdate()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit()
        fetchNotifications()
    }

    override fun markLatestSeen() {
        // The first item's date is taken as the newest; nothing happens when the section is null
        // or empty.
        val latest = section?.items?.firstOrNull()?.dateCreated

        if (latest == null) {
            return
        }

        adapter.updateNewestReadTimestamp(latest)
    }

    override fun getView(): View = container

    /**
     * Does nothing when no subscription was made.
     */
    fun disposeSubscription() {
        subscription?.dispose()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    fun setLoading(loading: Boolean) {
        // Only the SwipeRefreshLayout indicator reflects loading; the list rows are set separately
        // by updateAdapterItems.
        swipeRefresh.isRefreshing = loading
    }
}
