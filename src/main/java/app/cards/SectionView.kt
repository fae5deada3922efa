/*
 * Builds and drives a scrolling section feed screen. It lays out an optional toolbar above a
 * swipe-to-refresh list, feeds section events into SectionFeedAdapter, and places ads as the user
 * scrolls down. Construction wires the views and the adapter; onCreate then attaches the scroll
 * listener and event subscriptions and either fetches the section or restores a saved position;
 * onDestroy discards ads that were never reached. focusedIndex, the furthest visible adapter
 * position reached while scrolling down, is the shared state that ad requests, ad placement, ad
 * discarding and brand-safety keys all read. adOffset counts items seen since the last placed ad
 * and is sent with each ad request.
 */
package app.cards

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdPlacementOptions
import flipboard.app.CcpaConsent
import flipboard.app.GdprConsent
import flipboard.app.R
import app.cards.AdEventTracker
import ads.nativead.SectionViewModel
import ads.nativead.ActionHandler
import extensions.bindTo
import ads.nativead.FlipboardLauncher
import ads.nativead.logNonFatal as reportException
import flipboard.debug.DevSettings
import toolbox.AppStateHelper
import flipboard.extensions.getDisplayWidth
import utils.ViewUtils.resolveColor as getThemeColor
import flipboard.extensions.getUsableWidth
import flipboard.extensions.onMainThread
import flipboard.extensions.pxToDp
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.TopSpacingDecoration
import app.feed.ui.BrandSafetyTargetingKeys
import app.feed.ui.TopicCustomizeSheet
import app.feed.ui.PersonalizeTopicDialog
import app.feed.ui.SectionScrollPresenter
import flipboard.gui.section.SectionAction
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarArticleTracker
import flipboard.gui.section.openItem
import flipboard.gui.viewHolders
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import observers.SimpleObserver
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.AdTracker as FLAdManager
import flipboard.service.FeedEventReporter
import flipboard.service.FeedItemIndex
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.fetchSectionItems
import flipboard.toolbox.usage.UsageEvent
import app.quaravan.QuaraVanSectionHolder
import flipboard.usage.createUsageEvent
import flipboard.usage.logAdPlacement
import flipboard.util.Logger
import flipboard.util.openFlipCompose
import flipboard.util.showErrorSnackbar
import java.util.TreeMap
import kotlin.math.max

/**
 * Each toolbar click handler takes the owning view as a parameter, but the init block always
 * passes this, so they act on this instance's activity, section and callbacks.
 */
class SectionView(
    private val activity: FlipboardActivity,
    model: SectionViewModel,
    section: Section, navFrom: String,
    showHeader: Boolean,
    private val tablet: Boolean,
    private val horizontalPadding: Int = 0,
    onNavigate: ((ValidSectionLink) -> Unit)? = null,
    parentSection: Section? = null,
    sectionLinks: List<ValidSectionLink>? = null,
    savedState: QuaraVanSectionHolder.SavedState? = null,
    childSection: Section? = null,
    item: FeedItem? = null,
    hideToolbar: Boolean = false,
    filter: UsageEvent.Filter? = null
) : SectionScrollPresenter(section, model, navFrom) {

    /**
     * Kept so the Loaded event can rebind the toolbar with the same header choice used at
     * construction.
     */
    private val showHeaderFlag = showHeader

    private val onNavigateCallback: ((ValidSectionLink) -> Unit)? = onNavigate

    /**
     * Stored so the Loaded event, the overflow and title menus, personalization and follow-state
     * updates can all reach the parent section and link list after construction.
     */
    private val parentSectionValue = parentSection
    private val sectionLinkList = sectionLinks

    /**
     * AdManager does not own the feed: it reads current placements through getPlacedAds and asks
     * this view to insert an ad through tryToPlaceAd, so the adapter stays the single record of
     * where ads sit.
     */
    private val adManager: AdManager = AdManager(
        activity,
        false,
        adOptions = AdPlacementOptions(),
        placedAdsProvider = this::getPlacedAds,
        onPlaceAd = this::tryToPlaceAd
    )

    private val sectionFeedConfig: NglFeedConfig = section.nglFeedConfig

    /**
     * Built on the same AdManager instance, so ad events and ad placement share one manager.
     */
    private val adapterHelper = AdEventTracker(activity, adManager)
    private val screenWidth = getDisplayWidth()
    /**
     * Assigned in init from the usable width minus device padding and horizontalPadding, then
     * handed to SectionFeedAdapter for card sizing.
     */
    private val contentWidth: Int

    override val layoutManager: LinearLayoutManager
    /**
     * One tracker instance is both passed to the feed adapter and returned from createViewState,
     * so usage recorded by cards and the presenter's view state stay the same object.
     */
    private val adapter = SectionViewUsageTracker(true, tablet, parentSection, childSection, item, filter)
    private val pageWrapper: ActivePageRecyclerViewWrapper = ActivePageRecyclerViewWrapper(activity)
    /**
     * Only phones get this toolbar, and only when hideToolbar is false; tablets and hidden-toolbar
     * screens leave it null, so every use goes through a null check.
     */
    @SuppressLint("InflateParams")
    private val headerView: SectionToolbar?
    private val contentLayout: LinearLayout
    private val rootView: View
    /**
     * -1 means no position has been measured yet; it is set after first layout, advanced by
     * downward scrolls, and reset to -1 when a fresh (not load-more) feed starts.
     */
    private var focusedIndex: Int = -1

    private val toolbarController: ActionHandler
    private val feedAdapter: SectionFeedAdapter
    override val recyclerView: RecyclerView
    private val swipeRefresh: SwipeRefreshLayout

    /**
     * Number of feed items counted past the later of the last placed ad and the previous focus
     * point; reset to 0 whenever a scroll reveals a placed ad and when the feed is reinitialised.
     */
    private var adOffset = 0

    /** Placed ads up to here stay; unseen ones past a newly placed ad give way to it. */
    private val placementHost: Int get() = focusedIndex
    /**
     * Snapshot of the items visible at the last trackItemViews call, used to tell which visible
     * items are newly seen.
     */
    private val items: MutableList<PackageItem> = ArrayList()

    /**
     * The order here matters: the toolbar and content layout must exist before rootView, rootView
     * before ActionHandler, and ActionHandler before SectionFeedAdapter, since each is passed to
     * the next.
     */
    init {
        val resources = activity.resources
        // Worked example: with a usable width of 1080, a combined tablet padding of 96 and
        // horizontalPadding 24, contentWidth is 1080 - 96 - 24 = 960; phones subtract the action
        // bar height instead.
        if (tablet) {
            val padding = resources.getDimensionPixelSize(R.dimen.tablet_curated_content_padding) +
                    resources.getDimensionPixelSize(R.dimen.tablet_curated_content_side_margin)
            contentWidth = getUsableWidth(activity) - padding - horizontalPadding
        } else {
            val padding = resources.getDimensionPixelSize(R.dimen.action_bar_height)
            contentWidth = getUsableWidth(activity) - padding - horizontalPadding
        }
        layoutManager = LinearLayoutManager(activity)


        if (!tablet && !hideToolbar) {
            val header = SectionToolbar(activity).also { toolbar ->
                toolbar.backButton.setOnClickListener { onBackClick(model, this, toolbar, it) }
                toolbar.flipboardButton.setOnClickListener { onFlipboardClick(toolbar, this, it) }
                toolbar.sectionTitleView.setOnClickListener { onTitleClick(this, section, it) }
                toolbar.shareButton.setOnClickListener { onShareClick(this, it) }
                toolbar.flipButton.setOnClickListener { onFlipClick(this, it) }
                toolbar.flipComposeButton.setOnClickListener { onComposeClick(section, this, it) }
                toolbar.personalizeButton.setOnClickListener { onPersonalizeClick(this, section, it) }
                // Sets the toolbar's navFrom to "layout", the same source string given to
                // ActionHandler below.
                toolbar.setNavFrom("layout")
                toolbar.bind(section, parentSection, sectionLinks,
                        showHeader)
                toolbar.overflowButton.setOnClickListener { onOverflowClick(this, section, it) }
            }
            headerView = header
        } else {
            headerView = null
        }

        contentLayout = LinearLayout(activity)
        contentLayout.setBackgroundColor(
                getThemeColor(activity, R.attr.brand_background_primary))
        contentLayout.orientation = LinearLayout.VERTICAL
        headerView?.let { toolbar ->
            contentLayout.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.action_bar_height))
            // Fade the section title out while the header scrolls away.
            pageWrapper.setOnHeaderViewVisibilityChange { offset ->
                if (offset <= 50) {
                    toolbar.sectionTitleView.alpha = (50 - offset) / 50.0f
                    toolbar.sectionTitleView.visibility = View.VISIBLE
                } else {
                    toolbar.sectionTitleView.alpha = 0f
                    toolbar.sectionTitleView.visibility = View.INVISIBLE
                }
            }
        }
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Tablets push the list down by the curated content padding; phones start it directly
        // under the toolbar.
        lp.topMargin = if (tablet) {
            contentLayout.resources.getDimensionPixelSize(R.dimen.tablet_curated_content_padding)
        } else {
            0
        }
        contentLayout.addView(pageWrapper, lp)

        // Fixed-width layouts center the content in a wrapper.
        rootView = if (FlipboardManager.instance.isFixedWidthLayout()) {
            // The wrapper fills the screen with a light background while the content is held at
            // the preferred card width and centered.
            val viewWrapper = FrameLayout(activity)
            viewWrapper.setBackgroundColor(getThemeColor(activity, R.attr.gray_lightest))
            viewWrapper.addView(contentLayout, FrameLayout.LayoutParams(
                    activity.resources.getDimensionPixelSize(R.dimen.feed_card_preferred_width),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            viewWrapper
        } else {
            contentLayout
        }

        // Reset explicitly so the layout check below always starts from the unmeasured state.
        focusedIndex = -1

        // ActionHandler receives notifyMutedSourcesChanged and a SimilarArticleTracker that calls
        // tryInsertSimilarArticle, so muting and similar-article suggestions flow back into this
        // view's adapter.
        toolbarController = ActionHandler(activity, parentSection, section, onNavigate, model, item, rootView,
            this::notifyMutedSourcesChanged, "layout",
            SimilarArticleTracker(section, this::tryInsertSimilarArticle))

        feedAdapter = SectionFeedAdapter(activity, layoutManager, adManager, section, parentSection,
                sectionLinks, savedState, toolbarController, adapterHelper, sectionFeedConfig, tablet,
                screenWidth, contentWidth, adapter)

        recyclerView = pageWrapper.recyclerView.also {
            it.layoutManager = layoutManager
            it.adapter = feedAdapter

            it.addItemDecoration(TopSpacingDecoration(RecyclerView.VERTICAL, horizontalPadding))
            it.addItemDecoration(feedAdapter.decoration)

            // Card snapping is a developer setting; when on, the snap helper only stops on
            // children whose view type the adapter reports as a snap target.
            if (DevSettings.cardSnapping.isEnabled()) {
                CardSnapHelper { child ->
                    SectionFeedAdapter.isSnapTarget(layoutManager.getItemViewType(child))
                }.attachToRecyclerView(it)
            }

            // The focused index should not be computed until the view is laid out.
            if (ViewCompat.isLaidOut(it) && !it.isLayoutRequested) {
                if (focusedIndex == -1) {
                    focusedIndex = layoutManager.findLastVisibleItemPosition()
                }

            } else {
                val listener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, i1: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int, i8: Int) {
                        view.removeOnLayoutChangeListener(this)
                        // Checked again because a scroll may already have set focusedIndex before
                        // the first layout callback arrives.
                        if (focusedIndex == -1) {
                            focusedIndex = layoutManager.findLastVisibleItemPosition()
                        }
                    }
                }
                it.addOnLayoutChangeListener(listener)
            }
        }

        swipeRefresh = pageWrapper.swipeRefreshLayout.also {
            // Static sections cannot be refetched, so pull-to-refresh is turned off for them.
            if (section.isStatic()) it.isEnabled = false
            it.setColorSchemeResources(R.color.primary_red)
            it.setOnRefreshListener { refreshSection(section) }
            // The spinner's start and end offsets are both shifted by horizontalPadding so it
            // clears the same top spacing the item decoration adds.
            it.setProgressViewOffset(false, horizontalPadding, resources.getDimensionPixelSize(R.dimen.swipe_refresh_offset) + horizontalPadding)
        }
    }

    /**
     * Becomes true on the first Init event; until then Update events only show the spinner and
     * Done fills the adapter from section.items in one pass.
     */
    private var feedLoaded = false

    private fun handleSectionEvent(it: Section.Event) {
        when (it) {
            is Section.Event.Init -> {
                feedLoaded = true
                if (!it.isLoadingMore) {
                    feedAdapter.clearItems()
                    adManager.discardAdsAfter(focusedIndex)
                    focusedIndex = -1
                    adOffset = 0
                    pageWrapper.floatingViewCoordinator.reset()
                    adManager.reset()
                }
            }
            is Section.Event.Loaded -> {
                // Pending section changes are applied once loading finishes, then the toolbar is
                // rebound so it shows the updated section state.
                if (section.hasPendingChanges()) {
                    section.applyPendingChanges()
                }

                headerView?.let { toolbar ->
                    toolbar.bind(section, parentSectionValue, sectionLinkList, showHeaderFlag)
                }
            }
            is Section.Event.Update -> {
                if (feedLoaded) {
                    // Items that toValidItem rejects are skipped silently.
                    val item = it.item.toValidItem()
                    if (item != null) {
                        feedAdapter.addItem(item)
                    }
                } else {
                    swipeRefresh.isRefreshing = true
                }

            }
            is Section.Event.Done -> {
                swipeRefresh.isRefreshing = false
                // When no Init was seen, for example when replaying existing items during a
                // restore, the feed is built here from everything the section already holds.
                if (!feedLoaded) {
                    for (feed in section.items) {
                        feed.toValidItem()?.let {
                            feedAdapter.addItem(it)
                        }
                    }
                }
                val feed = section.items.firstOrNull()
                val validItem = feed?.toValidItem()
                // The preselected first item opens at most once per model, guarded by
                // preselectedItemOpened; the zero transition makes the item appear to open in
                // place.
                if (validItem != null && validItem.legacyItem.preselected && !model.preselectedItemOpened) {
                    model.preselectedItemOpened = true
                    openItem(validItem, section, 0, activity = activity,
                            launchedByFlipboardActivity = true, view = null, navFrom = model.source)
                    activity.overridePendingTransition(0, 0)

                    // A single-item section that holds exactly one item has nothing else to show,
                    // so the section screen closes behind the opened item.
                    if (section.items.size == 1 && section.isSingleItemSection()) {
                        activity.finish()
                    }
                }
                // At end of feed the adapter flushes anything it still holds back, since no
                // further batch will arrive.
                if (section.isEndOfFeed()) {
                    feedAdapter.flushPending()
                }
                // View tracking runs only while this presenter is active; prefetching of the next
                // five upcoming items runs either way.
                if (isActive) {
                    trackItemViews(feedAdapter.getVisibleItems())
                }
                prefetchItems(feedAdapter.getUpcomingItems(5))
            }
            is Section.Event.Error -> {
                swipeRefresh.isRefreshing = false
            }
            is Section.Event.Mute -> {
                FeedEventReporter.report(section.remoteId,
                        section.sectionId, it.payload, tablet)
            }
        }
    }

    /**
     * Builds an id index of the feed items behind the given entries, using the section's prefetch
     * mode, and hands it to the shared prefetcher.
     */
    private fun prefetchItems(list: List<PackageItem>) {
        val itemsById = FeedItemIndex.mapById(list.toFeedItems(), false, section.prefetchMode)
        FlipboardManager.instance.prefetcher.prefetch(itemsById)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The page wrapper is activated before listeners are added, so it is live when the first
        // scroll and section events arrive.
        pageWrapper.activate()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                // Work is done only when scrolling stops, not on every frame: prefetch ahead,
                // remember the first visible item as the saved position, and reset paywalls on
                // package holders.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isActive) {
                        prefetchItems(feedAdapter.getUpcomingItems(5))
                        val item = feedAdapter.getFirstVisibleItem()
                        // A null id is stored when nothing is visible, which makes onCreate fetch
                        // fresh instead of restoring on the next creation.
                        model.savedPositions[section] = item?.id
                        if (item != null) {
                            logDebug(LOG) {
                                "[${section.title}] save position at item: ${item.id} - ${item.legacyItem.title}"
                            }

                            for (holder in recyclerView.viewHolders()) {
                                if (holder is GenericPackageViewHolder) {
                                    holder.resetPaywall()
                                }
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls that reveal a position past focusedIndex count; upward
                // scrolls never move focusedIndex back.
                if (dy > 0) {

                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItemPosition > focusedIndex) {

                        // Collects ads placed between the old focus point and the new last visible
                        // position, so each placed ad is logged once, as its position is first
                        // reached.
                        val adsInRange: Map<Int, FLAdManager.AdHolder> = adManager.getAdsInRange(focusedIndex, false, lastVisibleItemPosition, true)
                        for (adHolder in adsInRange.values) {
                            val ad = adHolder.ad
                            model.usageTrackers[section]?.countAdPlacement()
                            // A "no-ad" placement still counts as a placement, and its impression
                            // is reported as skipped.
                            if (ad.ad_type == "no-ad") {
                                adManager.trackImpression(adHolder.ad, adHolder.ad.impression_tracking_urls,
                                        FLAdManager.ImpressionEvent.SKIPPED)
                            }
                            // feedIndex counts only card, item list and ad entries (see
                            // findAdIndex), so it can be lower than the adapter position.
                            val adHolderViewHolder = findPlacedAd(adHolder)
                            val feedIndex = findAdIndex(adHolderViewHolder)
                            val drift = adHolderViewHolder.drift

                            ad.placementIndex = feedIndex
                            ad.sectionId = section.sectionId

                            // Converts the ad's one-based position into the zero-based value sent
                            // to logAdPlacement.
                            val adPosition = adHolder.ad.position - 1

                            logAdPlacement(section, feedIndex, adPosition, drift, adHolder.ad)

                            logDebug(LOG) {
                                "Ad placement usage event: Ad ${ad.position - 1} at index $feedIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift"
                            }
                        }

                        // adsInRange's keys are adapter positions; -1 means no ad became visible
                        // in this scroll step.
                        val lastPlacedAdIndex = adsInRange.keys.maxOrNull() ?: -1


                        if (lastPlacedAdIndex > -1) {
                            adOffset = 0
                        }

                        // Count the items from the later of the last placed ad and the last focused
                        // position up to the last visible position.
                        val startIndex = max(lastPlacedAdIndex, focusedIndex) + 1
                        // Worked example: focusedIndex 3, last placed ad at 5 and last visible 8
                        // give startIndex 6 and a window of positions 6..8; coerceAtMost keeps the
                        // window from starting past the last visible position.
                        val range = startIndex.coerceAtMost(lastVisibleItemPosition)
                        val seenItems = feedAdapter.getItemsSnapshot().subList(range, lastVisibleItemPosition + 1)

                        adOffset += seenItems.countItems()

                        // The new focus point is set before fetchAds so the request carries the
                        // position the user has reached.
                        focusedIndex = lastVisibleItemPosition
                        fetchAds()
                    }
                }
            }
        })

        // Only background transitions are handled; binding to the recycler view ties the
        // subscription to that view.
        subscriptions.add(AppStateHelper.events
                .filter { it is AppStateHelper.Event.Background }
                .doOnNext { onAppStateChanged(it) }
                .bindTo(recyclerView)
                .subscribe())

        subscriptions.add(FlipboardManager.instance.user.itemEvents.events().onMainThread()
                .doOnNext { onItemEvent(it) }
                .bindTo(getContentView())
                .subscribeWith(SimpleObserver<AppSettings.ItemEvent>()))

        // Only FollowingChanged events pass, so the toolbar's follow state can track follow
        // changes made elsewhere.
        subscriptions.add(AppSettings.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .onMainThread()
                .doOnNext { onSectionChanged(it) }
                .bindTo(getContentView())
                .subscribeWith(SimpleObserver<FollowingChanged>()))

        // Section errors go to onSectionError, which stops the spinner and shows a snackbar.
        subscriptions.add(section.itemEventBus.events().onMainThread()
                .doOnNext { onSectionItemEvent(it) }
                .doOnError { onSectionError(it) }
                .bindTo(getContentView())
                .subscribeWith(SimpleObserver<Section.Event>()))

        // Id of the item the user was last positioned at, if any.
        val savedItemId: String? = model
                .savedPositions[section]

        // With no saved item, a non-static section fetches afresh and the spinner state follows
        // what fetchSectionItems returns; a static section, or one with a saved item, replays the
        // items it already holds.
        if (savedItemId == null && !section.isStatic()) {
            swipeRefresh.isRefreshing = fetchSectionItems(section, false, true)
        } else {
            logDebug(LOG) { "[${section.title}] try restore position at item: $savedItemId" }
            subscriptions.add(section.getExistingItems().onMainThread()
                    .doOnNext { onRestoreEvent(savedItemId, it) }
                    .bindTo(getContentView())
                    .subscribeWith(SimpleObserver<Section.Event>()))
        }

        // Both consent buses retry an ad request that fetchAds deferred while that consent was
        // pending.
        subscriptions.add(CcpaConsent.consentBus.events().onMainThread()
                .doOnNext { onConsentReady() }
                .doOnError { onConsentError(it) }
                .subscribe())

        subscriptions.add(GdprConsent.consentBus.events().onMainThread()
                .doOnNext { onGdprConsentReady(it) }
                .doOnError { onGdprConsentError(it) }
                .subscribe())
    }

    /**
     * Unseen ads are discarded before the manager is destroyed, then the presenter is torn down.
     */
    override fun onDestroy() {
        adManager.discardAdsAfter(focusedIndex)
        adManager.destroy()
        super.onDestroy()
    }

    /**
     * Every replayed event is handled normally; only the final Done event scrolls to the saved
     * item, once the adapter holds all replayed items.
     */
    private fun onRestoreEvent(savedItemId: String?, it: Section.Event) {
        handleSectionEvent(it)
        if (savedItemId != null && it is Section.Event.Done) {
            val itemIndex = feedAdapter.findItemPosition(savedItemId)
            logDebug(LOG) { "[${section.title}] item found; restoring position to: $savedItemId" }
            recyclerView.scrollToPosition(itemIndex)
        }
    }

    /**
     * Does nothing unless fetchAds deferred a request; the CCPA and GDPR paths share one waiting
     * flag, and the retried fetchAds checks both consents again.
     */
    private fun onConsentReady() {
        if (waitingForConsent) {
            logDebug(FLAdManager.log) { "[${section.title}] consent ready is called, fetch an Ad" }
            waitingForConsent = false
            fetchAds()
        }
    }

    private fun onConsentError(throwable: Throwable) {
        reportException(throwable, null)
    }

    private fun onGdprConsentReady(string: String) {
        if (waitingForConsent) {
            logDebug(FLAdManager.log) { "[${section.title}] GDPR consent ready is called, fetch an Ad" }
            waitingForConsent = false
            fetchAds()
        }
    }

    private fun onGdprConsentError(throwable: Throwable) {
        reportException(throwable, null)
    }

    /**
     * Worked example: a new visible card holding three valid items adds 3 to newItemCount, while a
     * card already in the previous snapshot adds 0; the snapshot is then replaced by this list.
     */
    private fun trackItemViews(list: List<PackageItem>) {
        var newItemCount = 0
        for (item in list) {
            if (item is ItemListSource ||
                    item is BaseItemCard<*> ||
                    item is NativeAdItem3) {
                item.forEachValidItem {
                    val sectionViewUsageTracker =
                            model.usageTrackers[section]
                    sectionViewUsageTracker?.trackItemView(section, it.legacyItem, model.source)
                    if (!items.contains(item)) {
                        newItemCount += 1
                    }
                }
            } else if (item is ActionsItem) {
                val sectionViewUsageTracker =
                        model.usageTrackers[section]
                sectionViewUsageTracker?.setActionsShown(true)
            }
        }
        val usageTracker =
                model.usageTrackers[section]
        usageTracker?.addNewItemCount(newItemCount)
        items.clear()
        items.addAll(list)
    }

    /**
     * Set by fetchAds when a consent blocks the request and cleared by the consent-ready handlers
     * before they retry.
     */
    private var waitingForConsent = false

    /**
     * Requests an ad once the list has a size, unless a consent is still pending.
     */
    private fun fetchAds() {
        val width = recyclerView.width
        val height = recyclerView.height
        // Before the list has a size nothing is requested and no retry is queued; the next
        // downward scroll calls fetchAds again.
        if (width > 0 && height > 0) {
            if (CcpaConsent.isPending()) {
                logDebug(FLAdManager.log) { "[${section.title}] Waiting for CCPA Consent to fetch ads" }
                waitingForConsent = true
                return
            }

            if (GdprConsent.isPending()) {
                logDebug(FLAdManager.log) { "[${section.title}] Waiting for GDPR Consent to fetch ads" }
                waitingForConsent = true
                return
            }

            // Sizes go to the ad manager in dp, and the height excludes the adapter's header so
            // the ad is sized to the feed area below it.
            adManager.requestAd(
                section,
                section.sectionId,
                pxToDp(width, activity),
                pxToDp(height - feedAdapter.getHeaderHeight(), activity),
                focusedIndex,
                adOffset,
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                pageWrapper.floatingViewCoordinator,
                this::getBrandSafetyTargetingKeys
            )
        }
    }

    private fun notifyMutedSourcesChanged() {
        feedAdapter.onMutedSourcesChanged()
    }

    /**
     * On backgrounding, an active usage tracker is flushed, and ads past focusedIndex are
     * discarded and removed from the adapter, so no unreached ads are kept.
     */
    private fun onAppStateChanged(it: AppStateHelper.Event) {
        if (model.usageTrackers[section]?.isActive() == true) {
            model
                    .usageTrackers[section]?.flush(section, navFrom)
        }
        val removedAds = adManager.discardAdsAfter(focusedIndex)
        feedAdapter.removeAds(removedAds)
    }

    private fun onItemEvent(it: AppSettings.ItemEvent) {
        when (it) {
            is AppSettings.ItemChanged -> {
                feedAdapter.updateItem(it.item, it.update)
            }
            is AppSettings.ItemRemoved -> {
                // Removal is passed to updateItem with no update argument.
                feedAdapter.updateItem(it.item)
            }
        }
    }

    private fun onSectionChanged(it: FollowingChanged) {
        // Follow changes are matched against the parent section when there is one, since that is
        // the section the toolbar shows follow state for.
        val parent = parentSectionValue ?: section
        if (parent.sectionId == it.section.sectionId) {
            headerView?.updateFollowState(parent)
        }
    }

    private fun onSectionItemEvent(it: Section.Event) {
        // A new Init means the feed is starting over, so the stored scroll position no longer
        // applies and is dropped.
        if (it is Section.Event.Init) {
            model.savedPositions.remove(section)
        }
        handleSectionEvent(it)
    }

    private fun onSectionError(it: Throwable) {
        swipeRefresh.isRefreshing = false
        showErrorSnackbar(getContentView(),
                activity, R.string.error_loading_section_generic, -1)
        reportException(it, "Error occurred during NGL feed processing")
    }

    /**
     * Pull-to-refresh uses the same fetch arguments as the initial load.
     */
    private fun refreshSection(section: Section) {
        fetchSectionItems(section, false, true)
    }

    private fun goBack(toolbar: SectionToolbar, view: SectionView) {
        // With isBriefingPlus on, back opens the briefing screen with a custom transition and
        // finishes this activity; otherwise it opens the home screen.
        if (FlipboardManager.instance.isBriefingPlus()) {
            FlipboardLauncher.openBriefing(toolbar.context,
                    "single_item_back", "briefing_plus_read_more_on_flipboard")
            view.activity.overridePendingTransition(
                    R.anim.scale_in,
                    R.anim.slide_out_to_right
            )
            view.activity.finish()
        } else {
            val intent = view.activity.createHomeIntent("single_item_back")
            view.activity.openHome(intent)
        }
    }

    private fun onComposeClick(section: Section, view: SectionView, it: View) {
        // flip compose button
        val event = createUsageEvent(section.usageInfo, "flip_compose")
        event.submit()
        val profileSectionLink = section.owner.profileSectionLink
        openFlipCompose(view.activity,
                profileSectionLink, section.sectionId, 23422) { i1, i2, intent ->
            onComposeResult(section, i1, i2, intent)
        }
    }

    private fun onComposeResult(section: Section, i1: Int, i2: Int, intent: Intent?) {
        // Only a successful compose result refetches the section so a new post shows up.
        if (i2 == Activity.RESULT_OK) {
            fetchSectionItems(section, false, true)
        }
    }

    private fun onPersonalizeClick(view: SectionView, section: Section, it: View) {
        // Personalization targets the parent section when present; a true result from the sheet
        // then shows the follow-up dialog.
        val parentSection = view.parentSectionValue ?: section
        TopicCustomizeSheet.show(view.activity, parentSection, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { personalizeToast ->
            if (personalizeToast) {
                PersonalizeTopicDialog.show(view.activity,
                        parentSection, "layout_nav_bar")
            }
        }
    }

    private fun onOverflowClick(view: SectionView, section: Section, it: View) {
        // With a parent section, the action menu also gets the sibling links and navigation
        // callback so it can switch between them.
        if (view.parentSectionValue != null) {
            SectionAction(view.activity, section,
                view.parentSectionValue, view.sectionLinkList,
                view.onNavigateCallback).show()
        } else {
            SectionAction(view.activity, section).show()
        }
    }

    private fun onBackClick(model: SectionViewModel, view: SectionView, toolbar: SectionToolbar, it: View) {
        // Sessions started from a push notification go to the home or briefing screen on back; any
        // other source simply closes this activity.
        if (model.source == "push_notification") {
            goBack(toolbar, view)
        } else {
            view.activity.finish()
        }
    }

    private fun onFlipboardClick(toolbar: SectionToolbar, view: SectionView, it: View) {
        goBack(toolbar, view)
    }

    /**
     * Tapping the title opens the same action menu as the overflow button.
     */
    private fun onTitleClick(view: SectionView, section: Section, it: View) {
        if (view.parentSectionValue != null) {
            SectionAction(view.activity, section,
                view.parentSectionValue, view.sectionLinkList,
                view.onNavigateCallback).show()
        } else {
            SectionAction(view.activity, section).show()
        }
    }

    private fun onShareClick(view: SectionView, it: View) {
        // share button
        view.toolbarController.share("layout_nav_bar")
    }

    private fun onFlipClick(view: SectionView, it: View) {
        // flip button
        view.toolbarController.flip("layout_nav_bar")
    }

    private fun tryInsertSimilarArticle(similarItem: FeedItem) {
        val validItem = similarItem.toValidItem()
        if (validItem != null) {
            // findLastVisibleItemPosition returns -1 when nothing is visible, which makes position
            // 0 and skips the insert; otherwise the item goes just past the last visible row.
            val position = 1 + layoutManager.findLastVisibleItemPosition()
            if (position > 0) {
                LOG.info("Inserting item at $position.")
                feedAdapter.insertItem(validItem, position)
            }
        }
    }

    /**
     * The holder must be present among ad entries in the snapshot; first throws when it is not.
     */
    private fun findPlacedAd(holder: FLAdManager.AdHolder): AdItemViewHolder<*> {
        return feedAdapter.getItemsSnapshot().filterIsInstance<AdItemViewHolder<*>>().first { it.adHolder == holder }
    }

    /**
     * Ads placed in the feed, keyed by their adapter position.
     */
    private fun getPlacedAds(): TreeMap<Int, FLAdManager.AdHolder> {
        // A TreeMap keeps positions in ascending order for the ad manager.
        return TreeMap<Int, FLAdManager.AdHolder>().apply {
            feedAdapter.getItemsSnapshot().forEachIndexed { index, item ->
                (item as? AdItemViewHolder<*>)?.adHolder?.let { holder ->
                    put(index, holder)
                }
            }
        }
    }

    /**
     * Index of [adItem] among the card, item list and ad entries of the feed.
     */
    private fun findAdIndex(adItem: AdItemViewHolder<*>): Int {
        // Worked example: a snapshot of card, some other entry, card, ad filters to card, card,
        // ad, so the ad reports index 2 while its adapter position is 3; an ad not in the list
        // gives -1.
        val itemList = feedAdapter.getItemsSnapshot()
            .filter { it is BaseItemCard<*> || it is AdItemViewHolder<*> || it is ItemListSource }

        return itemList.indexOf(adItem)
    }

    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys {
        // Keys are taken relative to focusedIndex, the furthest position the user has reached.
        return feedAdapter.getBrandSafetyTargetingKeys(focusedIndex)
    }

    private fun tryToPlaceAd(holder: FLAdManager.AdHolder) {
        // The adapter decides where the ad goes using focusedIndex, and the commit callback
        // records the placement with the ad manager only once the adapter has placed it.
        feedAdapter.placeAd(holder, placementHost, focusedIndex, pageWrapper.floatingViewCoordinator) {
            adManager.commitPlacement(holder, section, pageWrapper.floatingViewCoordinator)
        }
    }

    override val feedItems: List<FeedItem> get() {
        // Built from the currently visible items only, not the whole feed.
        return feedAdapter.getVisibleItems().toFeedItems()
    }

    override fun refreshSectionState() {
        super.refreshSectionState()
        // Re-records views and prefetches the next five items whenever the presenter refreshes its
        // state.
        trackItemViews(feedAdapter.getVisibleItems())
        prefetchItems(feedAdapter.getUpcomingItems(5))
    }

    override fun setEmptyState(active: Boolean, userInitiated: Boolean) {
        super.setEmptyState(active, userInitiated)
        // The similar-article tracker follows the active flag, so suggestions are only inserted
        // while this view is active.
        toolbarController.similarArticleTracker?.setActive(active)
    }

    override fun onScrollSettled() {
        trackItemViews(feedAdapter.getVisibleItems())
    }

    fun getContentView(): View {
        return rootView
    }

    override val containerView: View
        get() = rootView

    fun getFeedRecyclerView(): RecyclerView {
        return recyclerView
    }

    fun getFeedLayoutManager(): LinearLayoutManager {
        return layoutManager
    }

    /**
     * Declares callbacks for an ad becoming visible, hidden, clicked or counted as an impression,
     * with the view passed only on visibility.
     */
    interface AdListener2 {

        fun onAdVisible(ad: Ad, adView: View)

        fun onAdHidden(ad: Ad)

        fun onAdClicked(ad: Ad)

        fun onAdImpression(ad: Ad)
    }

    /**
     * Returns the tracker created with this view, so view state and the adapter's usage share one
     * instance.
     */
    override fun createViewState(): SectionViewUsageTracker {
        return adapter
    }

    companion object {
        private val LOG = Logger.create("curated package")
    }

}

/**
 * Writes a debug line to [log] when that log is enabled.
 */
private inline fun logDebug(log: Logger, message: () -> String) {
    // The message lambda is inlined and only evaluated when the log is enabled; the main logger
    // uses the bare tag, others append their name after the tag.
    if (log.isEnabled) {
        Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, message())
    }
}
