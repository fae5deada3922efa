/*
 * Builds the explore page in code: a search field, spinner and message line above a frame showing
 * either the explore tabs or a list of trending searches or results. Edits go through
 * scheduleSearch, which posts a delayed search on contentView and removes the previous one, so
 * only a pause in typing searches; the search key searches at once. Each search cancels pending
 * and running ones before calling sectionSearch, and results arrive on the main thread. The
 * content guide is requested at construction, and once it has folders its tabs take the list's
 * place while the field is blank.
 */
package search

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ExploreViewPagerAdapter
import flipboard.gui.PagePresenter
import flipboard.gui.SearchListAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.json.JsonUtils
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigFolder
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.RemoteFile
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Explore: a search field over the server's section search. Before anything is typed the content
 * guide shows, a tab per folder (or, while it has none, the trending searches); typing (or tapping
 * a trending search) lists the matching topics, people, publishers and magazines, and a tap on a
 * result opens it.
 *
 * @param parent the container the view will be added to, used for layout parameters only
 * @param stayInApp launch extras: `query` starts a search, `extra_content_guide_target_group_id`
 * opens that folder's tab
 */
class SearchPresenter(
    private val activity: FlipboardActivity,
    parent: ViewGroup?,
    stayInApp: Bundle?,
) : PagePresenter {

    private val searchField = EditText(activity).apply {
        setHint(R.string.search_hint)
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val progress = ProgressBar(activity).apply { visibility = View.GONE }
    private val messageView = TextView(activity).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }
    private val resultsAdapter = SearchListAdapter(activity)
    /**
     * Trending searches and results share listView; whichever adapter is set tells the click
     * listener what was tapped.
     */
    private val trendingAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, mutableListOf())
    private val listView = ListView(activity)
    private val exploreAdapter = ExploreViewPagerAdapter(activity)
    private val explorePager = ViewPager(activity).apply {
        id = View.generateViewId()
        adapter = exploreAdapter
    }
    private val exploreTabs = SlidingTabLayout(activity)
    private val exploreView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Starts hidden; showExplore makes either this or listView visible.
        visibility = View.GONE
        addView(exploreTabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(explorePager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    private val contentView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(messageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(FrameLayout(activity).apply {
            addView(listView)
            addView(exploreView)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        parent?.let { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    /**
     * The running request; disposing it in cancelSearch keeps a late answer to an older query from
     * replacing newer results.
     */
    private var searchDisposable: Disposable? = null
    /**
     * The delayed search posted on contentView, kept so the next edit or cancelSearch can remove
     * it.
     */
    private var pendingSearch: Runnable? = null
    /**
     * 0 while no visit is open; onExit reports only a visit that has a start.
     */
    private var enteredAt = 0L
    private var navFrom = "search"
    /**
     * Size of the latest results, reported on exit; it keeps its value until new results arrive.
     */
    private var resultCount = 0
    /**
     * A folder a link asked for before the content guide had it; openPendingGroup retries whenever
     * the guide loads.
     */
    private var pendingGroupId: String? = null

    private val contentGuideObserver = object : RemoteFile.Observer {
        override fun onFileLoaded(name: String, data: ByteArray, isUpdate: Boolean) {
            // Parsed on the observer's thread; a null parse result gives an empty folder list, and
            // only the view work goes to the UI thread.
            val folders = JsonUtils.fromJson(data, ConfigContentGuide::class.java)?.sections.orEmpty()
            FlipboardManager.instance.runOnUiThread { showContentGuide(folders) }
        }

        override fun onFailure(msg: String) {}
    }

    init {
        // The search key or Enter searches at once, and search cancels any delayed search still
        // pending from typing; returning true consumes the event.
        searchField.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                search(searchField.text.toString())
                hideKeyboard()
                true
            } else {
                false
            }
        }
        searchField.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every change, setText from code included, lands here, so a launch query or a tapped
            // trending search starts a search after the delay.
            override fun afterTextChanged(s: android.text.Editable?) = scheduleSearch(s?.toString().orEmpty())
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            if (listView.adapter === trendingAdapter) {
                // Filling the field runs the search through the text watcher.
                trendingAdapter.getItem(position)?.let { searchField.setText(it) }
            } else {
                (resultsAdapter.getItem(position) as? SearchResultItem)?.let { open(it) }
            }
        }
        // Something shows before the content guide arrives; extras applied next may already fill
        // the field and schedule a search.
        showTrending()
        applyExtras(stayInApp)
        FlipboardManager.instance.loadRemoteConfig(CONTENT_GUIDE_FILE, contentGuideObserver)
    }

    override fun getView(): View = contentView

    /** Starts a visit of the search page; [navFrom] is reported with it. */
    override fun onEnter(args: Bundle?, fromSource: String?) {
        // A null source falls back to search, not to the previous value.
        navFrom = fromSource ?: "search"
        enteredAt = System.currentTimeMillis()
        applyExtras(args)
        exploreAdapter.startAutoScroll()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "search")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** Ends the visit: the pending search is cancelled and the time spent reported. */
    fun onExit() {
        cancelSearch()
        hideKeyboard()
        exploreAdapter.stopAutoScroll()
        // Example: entered at 10000 ms and left at 25000 ms reports 15000 ms; resetting enteredAt
        // makes a second onExit in a row report nothing.
        if (enteredAt > 0) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "search")
                .set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - enteredAt)
                .set(UsageEvent.CommonEventData.number_items, resultCount)
                .submit()
            enteredAt = 0
        }
    }

    override fun onPageLeave() = onExit()

    /** The tab was tapped again: back to the top, and to a search the extras ask for. */
    fun onReselected(extras: Bundle?) {
        listView.smoothScrollToPosition(0)
        applyExtras(extras)
        searchField.requestFocus()
    }

    private fun applyExtras(extras: Bundle?) {
        val query = extras?.getString("query")
        val groupId = extras?.getString("extra_content_guide_target_group_id")
        // A query wins over a folder; with neither, nothing changes. Clearing the field goes
        // through the text watcher, which cancels any search and brings back trending or the
        // explore tabs before the folder is opened.
        if (!query.isNullOrBlank()) {
            searchField.setText(query)
        } else if (!groupId.isNullOrBlank()) {
            pendingGroupId = groupId
            searchField.setText("")
            openPendingGroup()
        }
    }

    private fun showContentGuide(folders: List<ConfigFolder>) {
        exploreAdapter.setContentGuideSections(folders)
        // Keeps the current tab within the new count: tab 5 with three folders becomes 2, and with
        // no folders -1 becomes 0.
        exploreTabs.setViewPager(explorePager.currentItem.coerceAtMost(exploreAdapter.count - 1).coerceAtLeast(0), explorePager, exploreAdapter)
        openPendingGroup()
        // The explore tabs replace the trending list only while nothing is typed, so results on
        // screen stay.
        if (searchField.text.isBlank()) showTrending()
    }

    /** Moves to the tab of the folder a link asked for, once the content guide has it. */
    private fun openPendingGroup() {
        // No pending id, or one the guide doesn't have yet, gives -1 and the group stays pending.
        val index = pendingGroupId?.let { exploreAdapter.indexOfGroup(it) } ?: -1
        if (index >= 0) {
            explorePager.currentItem = index
            pendingGroupId = null
        }
    }

    private fun scheduleSearch(query: String) {
        // Each edit drops the search scheduled by the one before: typing cat with 100 ms between
        // keys searches once, 400 ms after the t.
        pendingSearch?.let { contentView.removeCallbacks(it) }
        if (query.isBlank()) {
            cancelSearch()
            showTrending()
            return
        }
        val runnable = Runnable { search(query) }
        pendingSearch = runnable
        contentView.postDelayed(runnable, SEARCH_DELAY_MS)
    }

    private fun search(query: String) {
        val trimmed = query.trim()
        // Whitespace-only input never reaches the server.
        if (trimmed.isEmpty()) return
        cancelSearch()
        showExplore(false)
        progress.visibility = View.VISIBLE
        messageView.visibility = View.GONE
        // A reply slower than SEARCH_TIMEOUT_S fails like any error and shows the failure message.
        searchDisposable = FlipboardManager.instance.flapClient.sectionSearch(trimmed)
            .timeout(SEARCH_TIMEOUT_S, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ categories ->
                val items = categories.orEmpty().flatMap { it.searchResultItems.orEmpty() }
                showResults(items)
            }, {
                progress.visibility = View.GONE
                showMessage(R.string.search_failed)
            })
    }

    private fun showResults(items: List<SearchResultItem>) {
        progress.visibility = View.GONE
        resultCount = items.size
        resultsAdapter.clearItems()
        resultsAdapter.addItems(items)
        showExplore(false)
        // Setting the adapter switches the list from trending to results.
        listView.adapter = resultsAdapter
        if (items.isEmpty()) showMessage(R.string.search_no_results) else messageView.visibility = View.GONE
    }

    private fun showTrending() {
        progress.visibility = View.GONE
        // Once the guide has folders, its tabs stand in for the trending list.
        if (exploreAdapter.count > 0) {
            messageView.visibility = View.GONE
            showExplore(true)
            return
        }
        showExplore(false)
        trendingAdapter.clear()
        trendingAdapter.addAll(FlipboardManager.instance.trendingSearches)
        listView.adapter = trendingAdapter
        // The trending heading shows only when there are trending searches.
        if (trendingAdapter.isEmpty) messageView.visibility = View.GONE else showMessage(R.string.search_trending)
    }

    private fun showExplore(show: Boolean) {
        exploreView.visibility = if (show) View.VISIBLE else View.GONE
        listView.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showMessage(textRes: Int) {
        messageView.setText(textRes)
        messageView.visibility = View.VISIBLE
    }

    private fun open(item: SearchResultItem) {
        hideKeyboard()
        SectionLauncher.fromSearchResult(item).startSection(activity, "search")
        // target_id is the result's remoteid as text, or null when it has none.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "search_result")
            .set(UsageEvent.CommonEventData.target_id, item.remoteid?.toString())
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    private fun cancelSearch() {
        pendingSearch?.let { contentView.removeCallbacks(it) }
        pendingSearch = null
        searchDisposable?.dispose()
        searchDisposable = null
    }

    private fun hideKeyboard() {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(searchField.windowToken, 0)
    }

    private companion object {
        /**
         * Pause after the last edit before searching, in milliseconds.
         */
        const val SEARCH_DELAY_MS = 400L
        /**
         * Seconds a search may take before it counts as failed.
         */
        const val SEARCH_TIMEOUT_S = 20L
        const val CONTENT_GUIDE_FILE = "contentGuide.json"
    }
}
