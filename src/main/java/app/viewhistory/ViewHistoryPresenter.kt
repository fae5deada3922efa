/*
 * Builds the view-history screen: a header with title, back, clear and search controls sits above
 * an empty-state view that wraps the recycler list. Search text goes into searchFlow, and each new
 * query replaces the pager over ViewHistoryPagingSource. The latest paging data is submitted to
 * the adapter from the activity's lifecycle scope. A load-state listener drives the refresh
 * spinner and the empty state. onCreate ties app-resume events to the recycler's lifetime, and
 * each settled scroll reports the visible items to the section's usage tracker.
 */
package app.viewhistory

import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.LoadState
import androidx.paging.cachedIn
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import ads.nativead.ActionHandler
import ads.nativead.SectionViewModel
import extensions.bindTo
import app.feed.ui.SectionScrollPresenter
import toolbox.AppStateHelper
import utils.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.EmptyListStateView
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ViewHistoryPresenter(
    activity: FlipboardActivity,
    section: Section,
    model: SectionViewModel,
    navFrom: String
) : SectionScrollPresenter(section, model, navFrom) {
    /**
     * Lazy, so it is first built during init, where the adapter and the recycler both take this
     * same instance.
     */
    override val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(
            activity
        )
    }
    private val usageHelper: SectionViewUsageTracker = SectionViewUsageTracker(true)
    private val container: LinearLayout
    private lateinit var sectionView: EmptyListStateView
    private val recyclerWrapper: ActivePageRecyclerViewWrapper
    override val containerView: LinearLayout
        get() = container
    override val recyclerView: RecyclerView
    private val header: ViewHistoryHeader
    private val feedHelper: ActionHandler
    private val dividerDecoration: DividerItemDecoration
    private val adapter: ViewHistoryAdapter

    /**
     * Items visible at the previous settled scroll, used to count which visible items are new.
     */
    private val items: ArrayList<ViewHistoryEntity> = ArrayList()
    private val database: ViewHistoryDatabase = ViewHistoryDatabase.instance
    private val loadTracker = LoadTracker()
    private var searchQuery = ""
    private val searchFlow = MutableStateFlow<String?>(null)
    /**
     * flatMapLatest drops the previous pager whenever the query changes, and cachedIn keeps the
     * loaded pages in the view model scope. The first emission is the initial null, so the first
     * pager is built for a null query.
     */
    private val pagedItems = searchFlow
        .flatMapLatest { query ->
            Pager(PagingConfig(pageSize = 10)) {
                ViewHistoryPagingSource(database.viewHistoryDao(), query)
            }.flow
        }
        .cachedIn(model.viewModelScope)

    val isSearchActive: Boolean
        get() = header.isSearchActive

    /**
     * Null is treated as the empty string, and only a changed query is emitted. Typing "a" emits
     * "a"; clearing the field then emits "". A call with null while searchQuery is still "" emits
     * nothing and leaves searchFlow at null.
     */
    private fun handleSearch(query: String?) {
        val newQuery = query ?: ""
        if (newQuery != searchQuery) {
            searchQuery = newQuery
            searchFlow.value = newQuery
        }
    }

    /**
     * Only turning search on is tracked; turning it off records nothing.
     */
    private fun searchModeToggled(active: Boolean) {
        if (active) {
            createViewState().track(UsageEvent.Filter.search_history)
        }
    }

    /**
     * Takes only the items the adapter reports as visible, unwrapped to their legacy FeedItem.
     */
    override val feedItems: List<FeedItem> get() {
        return adapter.getVisibleItems().map {
            it.legacyItemHolder().legacyItem
        }
    }

    init {
        header = ViewHistoryHeader(activity).apply {
            titleView.text = section.title
            setOnClickBack { activity.finish() }
            clearButton.setOnClickListener { view ->
                ViewHistoryHelper.showClearDialog(view.context, database) {
                    sectionView.showEmptyState(true)
                }

            }
            setSearchTextChangedCallback { newText -> handleSearch(newText) }
            setSearchModeToggled { active -> this@ViewHistoryPresenter.searchModeToggled(active) }
        }
        sectionView = EmptyListStateView(activity)
        recyclerWrapper = sectionView.activePageRecyclerViewWrapper
        container = LinearLayout(activity).apply {
            setBackgroundColor(ViewUtils.resolveColor(activity, R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(sectionView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        feedHelper = ActionHandler(
            activity,
            null,
            section,
            null,
            model,
            null,
            containerView,
            null,
            "layout",
            null
        )
        dividerDecoration = DividerItemDecoration(activity, LinearLayoutManager.VERTICAL).apply {
            setDrawable(ViewUtils.getDrawable(activity, R.drawable.list_divider))
        }
        adapter = ViewHistoryAdapter(feedHelper, layoutManager, section)
        recyclerView = recyclerWrapper.getRecyclerView().apply {
            layoutManager = this@ViewHistoryPresenter.layoutManager
            adapter = this@ViewHistoryPresenter.adapter
            addItemDecoration(dividerDecoration)
        }
        // Pull-to-refresh is turned off, but the spinner is still set below to show loading.
        recyclerWrapper.getSwipeRefreshLayout().isEnabled = false
        // While the refresh load is Loading, the spinner shows. Any other state hides it and shows
        // the empty state when the loaded snapshot has no items, for example when a search matches
        // nothing.
        adapter.addLoadStateListener { loadStates ->
            val isLoadingData = loadStates.refresh is LoadState.Loading
            if (isLoadingData) {
                recyclerWrapper.getSwipeRefreshLayout().isRefreshing = true
            } else {
                recyclerWrapper.getSwipeRefreshLayout().isRefreshing = false
                sectionView.showEmptyState(adapter.snapshot().items.isEmpty())
            }
        }
        // The listener is in place before the pages are collected, which may present the first
        // refresh at once.
        val scope = activity.lifecycleScope
        scope.launch {
            // collectLatest cancels a submit that is still pending when newer paging data arrives.
            pagedItems.collectLatest {
                adapter.submitData(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerWrapper.initialize()
        handleSearch(null)
        // The spinner stays on until the load-state listener sees a refresh that is no longer
        // Loading.
        recyclerWrapper.getSwipeRefreshLayout().isRefreshing = true
        // Only Resumed events pass, and bindTo ties the subscription to the recycler view.
        subscriptions.add(
            AppStateHelper.events.filter {
                it is AppStateHelper.Event.Resumed
            }
                .doOnNext {
                    onAppStateEvent(it)
                }.bindTo(recyclerView).subscribe()
        )
    }

    // Resumes the section's usage tracking when the app comes back and tracking was paused.
    private fun onAppStateEvent(event: AppStateHelper.Event) {
        with(model.usageTrackers[sectionValue]) {
            if (this?.isPaused() == true) {
                model.usageTrackers[sectionValue]?.trackExit(
                    sectionValue,
                    navFrom
                )
            }
        }
    }

    /**
     * Returns the same tracker instance on every call.
     */
    override fun createViewState(): SectionViewUsageTracker {
        return usageHelper
    }

    /**
     * Example: if the previous items were A, B, C and the visible items are B, C, D, E, each of
     * the four is reported as viewed, 2 new items are counted, and items becomes B, C, D, E. With
     * no tracker for the section, only items is updated.
     */
    override fun onScrollSettled() {
        var newItemsAdded = 0
        val viewedItems = adapter.getVisibleItems()
        for (item in viewedItems) {
            with(model.usageTrackers[sectionValue]) {
                this?.trackItemViewed(
                    sectionValue,
                    item.legacyItemHolder().legacyItem, model.usageSource
                )
            }
            if (!items.contains(item)){
                newItemsAdded++
            }
        }

        with(model.usageTrackers[sectionValue]) {
            this?.addNewItemCount(newItemsAdded)
        }

        items.clear()
        items.addAll(viewedItems)

        // The end is reached once the item from loadTracker.lastItem() is among the visible items.
        // The flag is only ever set to true here, never reset.
        val reachedEndOfList = viewedItems.contains(loadTracker.lastItem())
        if (reachedEndOfList) {
            model.usageTrackers[sectionValue]?.setReachedEnd(true)
        }
    }
}
