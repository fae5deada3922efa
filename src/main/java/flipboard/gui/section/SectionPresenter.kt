/*
 * Runs a paged reader for one section. The constructor builds a FlipView (with a page scrubber on
 * tablets) and links it to a SectionPaginator (groupLoader), which loads page groups, and a
 * SectionViewUsageTracker (paginator), which counts usage. onCreate must run after construction:
 * it creates the SectionPagerAdapter, restores saved state, adds pull and load-more pages and
 * subscribes to app, lifecycle, user and section event streams. onDestroy releases those listeners
 * and subscriptions. isTracking and isActive2 keep enter and exit usage events paired across
 * visibility, background and teardown changes.
 */
package flipboard.gui.section

import ai.ColorRes2
import ai.IdRes
import ai.LayoutRes
import ai.StringRes
import io.reactivex.disposables.Disposable
import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.jakewharton.rxbinding3.view.attaches
import ei.VisibilityHelper
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.SimilarItemsView
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AccountHelper
import flipboard.service.AdTracker
import flipboard.service.FlipTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.AppSettings as User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ComposeHelper
import flipboard.util.Logger
import flipboard.util.SnackbarUtil
import app.feed.ui.CommunityGroupHelper
import app.feed.ui.ContinueReadingHost
import app.feed.ui.SectionShareHelper
import hh.ActivityLifecycleEvent
import app.follow.GroupMembershipHelper
import app.quaravan.QuaraVanSectionHolder
import toolbox.AppStateHelper
import utils.ViewUtils.resolveColor as getColorCompat
import extensions.observeOnMain
import sj.UsageEvents
import ads.nativead.ActivityUtil
import ads.nativead.logNonFatal
import extensions.bindTo
import extensions.findActivity
import app.ixleren.SearchFragment
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Presents one section as a flip view and handles its page clicks and toolbar menu. isActive is
 * handed to groupLoader. visible sets whether tracking starts in onCreate. getActivity is called
 * each time an activity is needed, so callers see null once the host is gone.
 */
class SectionPresenter(
    originalNavFrom: String,
    private val previousSection: Section? = null,
    originalSection: Section?,
    item: FeedItem?,
    filter: UsageEvent.Filter? = null,
    private val showCover: Boolean,
    override val section: Section,
    sectionLinks: List<ValidSectionLink>? = null,
    private val navigationCallback: QuaraVanSectionHolder.SavedState? = null,
    private val onLinkClick: ((ValidSectionLink) -> Unit)? = null,
    private val showHeader: Boolean,
    private val allowPullRefresh: Boolean,
    private val useCarousel: Boolean,
    isActive: Boolean,
    private val isCoverStories: Boolean = false,
    private var visible: Boolean,
    getActivity: () -> FlipboardActivity?
) : ContinueReadingHost, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private val originalNavFrom: String
    private val sectionLinks: List<ValidSectionLink>?
    private var adapter: SectionPagerAdapter? = null

    private val getActivity: () -> FlipboardActivity?

    private var isTracking = false

    /**
     * Holds every Rx subscription opened by the constructor and onCreate, so onDestroy can dispose
     * them together.
     */
    private val subscriptions = ArrayList<Disposable>()
    /**
     * Is true between a trackEnter and its matching trackExit. compareAndSet on it keeps enter and
     * exit from being reported twice in a row.
     */
    private val isActive2 = AtomicBoolean()
    /**
     * Usage counters and enter/exit reporting for this section; page, click and scrolled-page
     * counts are added to it from several listeners.
     */
    private val paginator: SectionViewUsageTracker
    /**
     * Nav-from value passed to the next trackEnter or trackExit. pauseTracking replaces it after
     * each exit.
     */
    private var lastNavFrom: String
    private val groupLoader: SectionPaginator
    /**
     * Non-null only on tablets, where the layout contains a scrubber.
     */
    private val scrubber: SectionScrubber?
    val contentView: View
    val flipView: FlipView
    /**
     * Kept in a field so onDestroy can remove the same instance from the flip view.
     */
    private val pageStateListener: (FlipView.State) -> Unit
    /**
     * Added to the view tree in onCreate and removed in onDestroy.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var loading = false

    /** What the hosting activity sets up for this reader: the fullscreen setting stays, the window is opaque. */
    fun hostOptions() = FlipboardActivity.HostOptions(hideStatusBar = getActivity()?.hideStatusBar == true)

    init {
        this.originalNavFrom = originalNavFrom
        this.sectionLinks = sectionLinks
        this.getActivity = getActivity

        // The tracker is built from where the user came from (previous and original section, item,
        // filter) so its events carry that context.
        paginator = SectionViewUsageTracker(
            isCoverStories = isCoverStories,
            previousSection = previousSection,
            originalSection = originalSection,
            item = item,
            filter = filter
        )
        lastNavFrom = originalNavFrom
        // Loaded groups are pushed into the adapter through this callback. The adapter stays null
        // until onCreate, so groups delivered before then are dropped by the safe call.
        groupLoader = SectionPaginator(
            section,
            { groups -> adapter?.setGroups(groups) },
            isActive,
            getActivity,
            isCoverStories,
            paginator,
            originalNavFrom
        )

        // A host activity is required here to inflate or create the flip view; building the
        // presenter without one throws.
        val activity = getActivity()
            ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")

        val flipViewContainer: View
        // Tablets use an inflated layout with a horizontal flip view and a scrubber that mirrors
        // and controls the current page.
        if (FlipboardManager.instance.isTablet) {
            flipViewContainer = View.inflate(activity, LayoutRes.sectionViewTablet, null)
            flipView = flipViewContainer.findViewById(IdRes.sectionViewFlipview)
            val sectionScrubber = flipViewContainer.findViewById<SectionScrubber>(IdRes.sectionViewScrubber)
            scrubber = sectionScrubber
            flipView.setOrientation(FlipView.Orientation.HORIZONTAL)
            // Keeps the scrubber thumb on the page the flip view lands on.
            flipView.addPageChangeListener { index, _ ->
                sectionScrubber.setPosition(index)
            }
            sectionScrubber.setScrubberListener(ScrubberListener(flipView))
            // The scrubber's left label jumps to the first page and the right label to the last.
            sectionScrubber.setLeftLabelClick { view: View ->
                scrollToFirstPage(
                    flipView,
                    view
                )
            }
            sectionScrubber.setRightLabelClick { view: View ->
                scrollToLastPage(
                    flipView,
                    view
                )
            }
        } else {
            // Phones use a bare vertical flip view as the whole content view, with no scrubber.
            scrubber = null
            flipView = FlipView(activity)
            flipView.setOrientation(FlipView.Orientation.VERTICAL)
            flipView.id = IdRes.sectionFlipview
            flipViewContainer = flipView
        }
        contentView = flipViewContainer

        // For cover stories, seen content is reported once: on the first attach where groupLoader
        // can still load more. take(1) ends the stream after that first event.
        if (isCoverStories && section.isCoverStoriesAvailable) {
            subscriptions.add(
                flipView.attaches()
                    .filter { canLoadMore() }
                    .unsubscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .take(1L)
                    .doOnNext { reportSeenContent() }
                    .subscribe()
            )
        }

        flipView.setOffscreenPageLimit(2)

        // Only a flip that has settled (IDLE) counts as landing, so pages passed mid-animation do
        // not notify groupLoader.
        pageStateListener = {
            if (it == FlipView.State.IDLE) {
                groupLoader.onPageLanded(flipView.currentPageIndex)
            }
        }

        flipView.addPageStateListener(pageStateListener)

        // On every page change, groupLoader learns the new index, the tracker's page count goes up
        // by one and the page tracker gets the index with the current tracking info.
        flipView.addPageChangeListener { index, _ ->
            groupLoader.setCurrentPage(index)
            paginator.pageCount = paginator.pageCount + 1
            FlipTracker.onPageChanged(index, groupLoader.getTrackingInfo())
            // Index 1 is the first page after the cover. It fires the first-content action only if
            // the section has at least one non-cover item.
            if (index == 1 && section.feedItems.any { !it.isSectionCover }) {
                SectionActions.onFirstContentPageSelected(flipView.findActivity(), section)
            }
        }

        // Passes the flip view's size to groupLoader on every global layout, so page layouts can
        // follow size changes.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateFlipViewSize() }
    }

    /**
     * Adds a crash breadcrumb, then returns null when groupLoader cannot save its state. Otherwise
     * it returns a bundle with the "paginator" state and "section_page_index", which onCreate
     * reads back.
     */
    override val savedArguments: Bundle? get() {
        FlipboardManager.instance
            .crashInfo.breadcrumbs.add("save_state_for_" + section.sectionId)

        var savedArgs: Bundle? = null
        if (groupLoader.canSaveState()) {
            savedArgs = Bundle()
            savedArgs.putBundle("paginator", groupLoader.saveState())
            savedArgs.putInt("section_page_index", flipView.currentPageIndex)
        }
        return savedArgs
    }

    /**
     * True only while the flip view is at page index 0 or below.
     */
    override val isSnackbarShown: Boolean
        get() = flipView.currentPageIndex <= 0

    override fun onUndoClicked() {}

    override val isLoading: Boolean get() {
        return loading
    }





    /**
     * Scrolls to the page with animation.
     */
    override fun scrollToPosition(position: Int) {
        flipView.scrollToPage(position, true)
    }

    /**
     * Returns the items of the group shown on the current page. The result is null if onCreate has
     * not created the adapter, the adapter has no groups, or the index is outside the list
     * (getOrNull). For example, index 5 with 3 groups gives null.
     */
    override val feedItems: List<FeedItem>? get() {
        var currentGroupingFeedItems: List<FeedItem>? = null
        val groups = if (adapter != null) adapter!!.getGroups() else null
        if (groups != null) {
            val currentGroup = groups.getOrNull(flipView.currentPageIndex)
            if (currentGroup != null) {
                currentGroupingFeedItems = currentGroup.items
            }
        }
        return currentGroupingFeedItems
    }

    /**
     * The index is read before scrolling to page 0, so the bus gets the page the user left. The
     * bus subscription in onCreate sends events for this section id to addPageCount.
     */
    override fun refresh() {
        val index = flipView.currentIndex
        flipView.scrollToPage(0, true)
        SectionViewUsageTracker.bus.post(section.sectionId, index.toLong())
    }

    /**
     * A header click opens the section's table of contents through refreshOnClick.
     */
    private fun onClickHeader(v: View) {
        refreshOnClick()
    }

    private fun onRefreshClick(v: View) {
        refresh()
    }

    /**
     * Does nothing for read-only sections. Community groups open their own table of contents; any
     * other section shows a SectionTocManager.
     */
    private fun refreshOnClick() {
        if (section.isReadOnly()) {
            return
        }

        val activity = getActivity() ?: return
        if (section.isCommunityGroup()) {
            CommunityGroupHelper.openToc(activity, section, "fast_section_switcher")
        } else {
            val sectionTocManager =
                SectionTocManager(activity, section, previousSection, sectionLinks, onLinkClick)
            sectionTocManager.show()
        }
    }

    /**
     * Visibility and tracking change only when the value actually changes. internalCall skips the
     * start/stop of tracking. The impression tracker gets the value on every call, even an
     * unchanged one.
     */
    override fun setEmptyState(visible: Boolean, internalCall: Boolean) {
        if (this.visible != visible) {
            this.visible = visible
            VisibilityHelper.setVisible(contentView, this.visible)
            if (!internalCall) {
                if (this.visible) {
                    startTracking()
                } else {
                    stopTracking()
                }
            }
        }
        val currentGroupingItem = groupLoader.getImpressionTracker()
        currentGroupingItem.setVisible(visible)
    }

    /**
     * Marks tracking on and activates groupLoader before reporting the enter event.
     */
    private fun startTracking() {
        isTracking = true
        groupLoader.setActive(true)
        resumeTracking()
    }

    /**
     * Reports the exit with originalNavFrom as the next nav-from value.
     */
    private fun stopTracking() {
        groupLoader.setActive(false)
        isTracking = false
        pauseTracking(originalNavFrom)
    }

    /**
     * The exit is sent with the old lastNavFrom, and only then is the new value stored. For
     * example, going to background sends trackExit with the previous value and stores
     * "background", so the next resume enters with "background".
     */
    private fun pauseTracking(navFrom: String) {
        if (isActive2.compareAndSet(true, false)) {
            paginator.trackExit(section, lastNavFrom)
            lastNavFrom = navFrom
        }
    }

    /**
     * Sends trackEnter only if no enter is already open.
     */
    private fun resumeTracking() {
        if (isActive2.compareAndSet(false, true)) {
            paginator.trackEnter(section, lastNavFrom)
        }
    }

    private fun updateFlipViewSize() {
        groupLoader.onSizeChanged(flipView.width, flipView.height)
    }

    /**
     * Clicks are ignored while a touch is in progress. The view's tag must hold the FeedItem; a
     * missing item or a section cover is only logged.
     */
    override fun onClick(view: View) {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.isTouching()) {
            return
        }

        val feedItem = view.tag as FeedItem?
        if (feedItem == null || feedItem.isSectionCover) {
            // The main logger logs under the plain tag; any other logger adds its name to the tag.
            val logger = sectionLog
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "View had a null tag or item is section cover, can't handle click"
                )
            }
            return
        }

        val section = section
        val activity = getActivity() ?: return
        // Items that cannot be turned into a valid item are dropped without opening anything.
        val validItem = feedItem.toValidItem() ?: return

        // Similar-items views open with index 0 and the "story_roundup" source. Every other view
        // passes null and "layout".
        val isSimilarItems = view is SimilarItemsView
        openItem(
            validItem,
            section,
            groupLoader.getPageLayout().getLayoutIndex(),
            if (isSimilarItems) 0 else null,
            activity,
            false,
            view,
            if (isSimilarItems) "story_roundup" else "layout"
        )

        // After opening, the click is recorded for impressions and in the tracker's click count.
        groupLoader.getImpressionTracker().onItemClicked(feedItem)
        paginator.itemClickCount = paginator.itemClickCount + 1

        // An ad on the item's parent group counts as clicked too.
        feedItem.parentGroup?.let { feedGroup ->
            feedGroup.flintAd?.let { ad ->
                AdTracker.onAdClicked(ad)
            }
        }

        // A sponsored storyboard item carries its own native template ad. Other items use their
        // parent group's ad, if any.
        if (!feedItem.isSponsoredStoryboard) {
            feedItem.parentGroup
        } else {
            feedItem
        }?.let { f ->
            f.dfpNativeCustomTemplateAd?.performClick("collection")
        }
    }

    /**
     * Must run after construction and before the view is used. It builds the adapter, restores
     * state, adds the extra pages and listeners, and opens the subscriptions that onDestroy
     * disposes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val listener = View.OnClickListener { v -> onClickHeader(v) }

        val activity = getActivity() ?: return
        val adapter = SectionPagerAdapter(
            activity,
            section,
            previousSection,
            sectionLinks,
            navigationCallback,
            onLinkClick,
            this,
            this,
            { view: View -> onRefreshClick(view) },
            listener,
            { paginator.pageCount = paginator.pageCount + 1 },
            lastNavFrom,
            showCover,
            showHeader,
            useCarousel,
            paginator,
            isCoverStories,
            { groupLoader.onGroupBound(it) })
        this.adapter = adapter

        // restoreState is called even with null, so groupLoader starts fresh when there is nothing
        // saved.
        val paginatorState = savedInstanceState?.getBundle("paginator")
        if (paginatorState != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.sectionId)
        }
        groupLoader.restoreState(paginatorState)

        flipView.setAdapter(adapter)
        // The restored index must satisfy 0 <= index < page count. For example, index 7 with 5
        // pages is logged as non-fatal, and the flip view stays on its default page. A missing key
        // reads as 0.
        if (savedInstanceState != null) {
            val index = savedInstanceState.getInt("section_page_index")
            if (adapter.getCount() > index && index >= 0) {
                flipView.currentPageIndex = index
            } else {
                logNonFatal(
                    IllegalStateException("Restored page index doesn't exist"),
                    "Index was " + index + ", but adapter size was " + adapter.getCount()
                )
            }
        }

        // Adds a pull-to-refresh header page handled by PullRefreshListener.
        if (allowPullRefresh) {
            val page = LayoutInflater.from(activity)
                .inflate(LayoutRes.pullToRefreshHeader, flipView, false) as PullToRefreshPage
            flipView.addPullRefreshListener(page, PullRefreshListener(page, this))
        }

        // Only when the dynamic TOC setting is "disabled" does the end of the section get a
        // flip-to-load-more page. Otherwise a plain coloured footer with no listener is added.
        if (FlipboardManager.instance.configService.useDynamicToc() == "disabled") {
            val page = LayoutInflater.from(activity)
                .inflate(LayoutRes.pullToRefreshFooter, flipView, false) as PullToRefreshPage
            page.setStateNotOverFlipTextId(StringRes.flipToLoadMore)
            page.setStateOverFlipTextId(StringRes.releaseToLoadMore)
            flipView.addLoadMoreListener(
                page,
                LoadMoreListener(
                    page, this
                )
            )
        } else {
            val footer = View(activity)
            footer.setBackgroundColor(getColorCompat(activity, ColorRes2.footerBackground))
            flipView.addLoadMoreListener(footer, null)
        }

        // The scrubber's page count is set now and again on every adapter data change.
        scrubber?.setNumberOfPages(adapter.getCount())
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.getCount())
            }
        })

        flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        subscriptions.add(
            AppStateHelper.events.observeOnMain()
                .doOnNext { event -> onAppStateChanged(event) }
                .subscribe()
        )

        // A presenter created visible starts tracking and shows its content right away; a hidden
        // one waits for setEmptyState.
        if (visible) {
            startTracking()
            VisibilityHelper.setVisible(contentView, visible)
        }
        // Activity pause and resume are passed to the tracker.
        subscriptions.add(
            activity.lifecycle()
                .doOnNext { event -> onLifecycleEvent(event) }
                .subscribe()
        )

        subscriptions.add(
            SectionViewUsageTracker.bus.events()
                .filter { position -> isSameSection(position) }
                .doOnNext { position -> addPageCount(position) }
                .subscribe()
        )

        subscriptions.add(
            FlipboardManager.instance.user.eventBus.events()
                .doOnNext { event -> onUserEvent(event) }
                .subscribe()
        )

        // bindTo ties this stream to contentView. Only Updated events reach onSectionUpdated.
        subscriptions.add(
            Section.sectionEventsBus.events()
                .bindTo(contentView)
                .filter { event -> isSectionUpdate(event) }
                .doOnNext { event -> onSectionUpdated(activity, event) }
                .subscribe()
        )
    }

    /**
     * Undoes onCreate's registrations. stopTracking runs only if tracking is on, so no exit is
     * reported for a presenter that never started.
     */
    override fun onDestroy() {
        groupLoader.onDestroy()

        val viewTreeObserver = flipView.viewTreeObserver
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
        flipView.removePageStateListener(pageStateListener)

        for (subscription in subscriptions) {
            subscription.dispose()
        }
        subscriptions.clear()
        if (isTracking) {
            stopTracking()
        }
    }

    /**
     * Returns true for every menu id handled here and false for any other, so the toolbar can pass
     * those on.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            IdRes.menuScrollToTop -> flipView.scrollToPage(0, true)
            IdRes.menuSectionDetails -> {
                val activity = getActivity()
                if (activity != null) {
                    ActivityUtil.openSectionDetails(activity, section, "layout")
                }
            }
            // For community groups, composing checks membership, then sign-in, then a confirmed
            // email. Each failed check shows its prompt and ends handling.
            IdRes.menu_compose -> {
                UsageEvents.create(section.usageData, "flip_compose").submit()
                val activity = getActivity()
                if (activity != null) {
                    if (section.isCommunityGroup()) {
                        val user = FlipboardManager.instance.user
                        val service = user.getAccount("flipboard")?.getUserService()
                        if (!section.meta.isMember()) {
                            GroupMembershipHelper.showJoinPrompt(activity, section, "flip_compose")
                            return true
                        }

                        if (user.isAnonymous) {
                            AccountHelper.showSignInPrompt(activity, "post")
                            return true
                        }
                        if (service != null && !service.getConfirmedEmail()) {
                            AccountHelper.showConfirmEmailPrompt(
                                activity,
                                section.sectionId,
                                section.title,
                                service.getEmail(),
                                "post",
                                "flip_compose"
                            )
                            return true
                        }
                    }

                    // When compose returns RESULT_OK, new content for the section is fetched.
                    ComposeHelper.openCompose(
                        activity,
                        section.meta.profileSectionLink,
                        section.sectionId,
                        20035
                    ) { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            SectionFetcher.fetchNew(section, false, false)
                        }
                    }
                }
            }
            IdRes.menuSearch -> {
                val activity = getActivity()
                if (activity != null) {
                    val fragment = SearchFragment.newInstance(null)
                    fragment.show(activity, "search")
                }
            }
            // Follows the previous section when there is one, otherwise this section.
            IdRes.menu_follow -> FlipboardManager.instance.user
                .followSection(previousSection ?: section, true, "layout", null, null)
            IdRes.menu_share -> {
                val activity = getActivity()
                if (activity != null) {
                    SectionShareHelper.share(activity, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            IdRes.menuSectionOptions -> {
                val activity = getActivity()
                if (activity != null) {
                    SectionActions.showSectionOptions(activity, section)
                }
            }
            IdRes.menuSectionActions -> {
                val activity = getActivity()
                if (activity != null) {
                    ActivityUtil.openSectionActions(section, activity)
                }
            }
            IdRes.menuContributors -> {
                val activity = getActivity()
                if (activity != null) {
                    val magazineTarget = section.magazineTarget
                    if (magazineTarget != null) {
                        ActivityUtil.Magazine.openContributors(
                            activity,
                            magazineTarget,
                            section.meta.authorUsername,
                            section
                        )
                    }
                }
            }
            IdRes.menu_view_profile -> {
                val activity = getActivity()
                if (activity != null) {
                    val profileSectionLink = section.meta.profileSectionLink
                    if (profileSectionLink != null) {
                        ActivityUtil.openProfile(activity, profileSectionLink)
                    }
                }
            }
            IdRes.menu_text_size -> {
                val activity = getActivity()
                if (activity != null) {
                    val intent = Intent(activity, SettingsDensityActivity::class.java)
                    intent.putExtra("extra_section_id", section.sectionId)
                    activity.startActivity(intent)
                }
            }
            else -> return false
        }
        return true
    }

    private fun scrollToFirstPage(flipView: FlipView, view: View) {
        flipView.scrollToPage(0, true)
    }

    /**
     * Does nothing before onCreate has created the adapter. Otherwise it scrolls to index count -
     * 1.
     */
    private fun scrollToLastPage(flipView: FlipView, view: View) {
        if (adapter != null) {
            flipView.scrollToPage(adapter!!.getCount() - 1, true)
        }
    }

    private fun canLoadMore(): Boolean {
        return groupLoader.canLoadMore()
    }

    /**
     * Ends the home trace with the content source, UI type and dynamic favorite count as
     * attributes.
     */
    private fun reportSeenContent() {
        HomeCarouselActivity.stopTrace {
            putAttribute("content_source", groupLoader.getContentSource())
            putAttribute("ui_type", "Bottom Nav")
            putAttribute(
                "favorite_count",
                FavoritesRepository.countDynamicFeeds().toString()
            )
        }
    }

    /**
     * Only reacts while tracking is on: foreground reopens the enter event, and background closes
     * it with "background" as the next nav-from.
     */
    private fun onAppStateChanged(appState: AppStateHelper.Event) {
        if (isTracking) {
            if (appState is AppStateHelper.Event.Foreground) {
                resumeTracking()
            } else if (appState is AppStateHelper.Event.Background) {
                pauseTracking("background")
            }
        }
    }

    private fun onLifecycleEvent(event: ActivityLifecycleEvent?) {
        when (event) {
            ActivityLifecycleEvent.PAUSE -> paginator.onPause()
            ActivityLifecycleEvent.RESUME -> paginator.onResume()
            else -> {
            }
        }
    }

    private fun isSameSection(position: SectionPosition): Boolean {
        return position.sectionId == section.sectionId
    }

    /**
     * Adds the posted position's sortIndex to the tracker's scrolled-page count.
     */
    private fun addPageCount(position: SectionPosition) {
        paginator.scrolledPageCount = paginator.scrolledPageCount + position.sortIndex
    }

    /**
     * Only group sections with a non-null id make groupLoader refresh that group.
     */
    private fun onUserEvent(event: User.Event) {
        if (event is User.SectionEvent) {
            if (event.section.isGroup) {
                val id = event.section.id
                if (id != null) {
                    groupLoader.refreshGroup(id)
                }
            }
        }
    }

    private fun isSectionUpdate(event: Section.SectionEvent): Boolean {
        return event is Section.SectionEvent.Updated
    }

    /**
     * The update snackbar shows only for an update to this presenter's own section.
     */
    private fun onSectionUpdated(activity: FlipboardActivity, event: Section.SectionEvent) {
        if (section == event.section) {
            SnackbarUtil.show(contentView, activity, StringRes.sectionUpdatedMessage, -1)
        }
    }

    /**
     * Pull past 0.9 of the threshold marks the header as ready to refresh, and releasing there
     * fetches new content. For example, releasing at 0.95 fetches, while 0.9 exactly does not.
     */
    private class PullRefreshListener(
        private val page: PullToRefreshPage,
        private val presenter: SectionPresenter
    ) : FlipView.PullListener {
        override fun onRelease(factor: Float) {
            if (factor > 0.9f) {
                SectionFetcher.fetchNew(presenter.section, false, false)
            }
        }

        override fun onPull(factor: Float) {
            page.setWillRefresh(factor > 0.9f)
        }
    }

    /**
     * Releasing past 0.9 requests more items. If groupLoader already has a next page, the flip
     * view also moves forward one page.
     */
    private class LoadMoreListener(
        private val page: PullToRefreshPage,
        private val presenter: SectionPresenter
    ) : FlipView.PullListener {
        override fun onRelease(factor: Float) {
            if (factor > 0.9f) {
                SectionFetcher.fetchMore(presenter.section, false)
                if (presenter.groupLoader.hasNextPage()) {
                    presenter.flipView.scrollToPage(presenter.flipView.currentPageIndex + 1, true)
                }
            }
        }

        override fun onPull(factor: Float) {
            page.setWillRefresh(factor > 0.9f)
        }
    }
}
