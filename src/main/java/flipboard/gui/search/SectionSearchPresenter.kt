/*
 * Builds a vertical layout of a search field, a progress bar and a result list, and runs a section
 * search once the typed text settles. Each text change goes through schedule, which keeps only the
 * latest query and runs search after the delay. search disposes any earlier request before
 * starting a new one, so only the newest query's results reach the adapter. A tap turns the result
 * into a link for the pick callback or the section launcher. Detaching the view cancels both the
 * waiting run and the request.
 */
package flipboard.gui.search

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.SearchListAdapter
import flipboard.gui.TextWatcherAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.model.SearchResultItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * A search over sections (topics, people, publishers, magazines) as the user types. In pick mode
 * a tapped result is handed to [onPick] (to add it as a magazine's source); otherwise it opens.
 */
class SectionSearchPresenter(
    private val activity: FlipboardActivity,
    initialQuery: String?,
    private val pickMode: Boolean,
    private val onPick: (ValidSectionLink) -> Unit
) {
    private val searchField = EditText(activity).apply {
        setHint(R.string.gui_section_search_hint)
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    /**
     * Hidden until a non-blank query is sent, and hidden again when that request answers or fails.
     */
    private val progress = ProgressBar(activity).apply { visibility = View.GONE }
    private val adapter = SearchListAdapter(activity)
    private val listView = ListView(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The one debounced search still waiting on handler. Each keystroke replaces it.
     */
    private var pending: Runnable? = null
    /**
     * The running search. It is disposed when a newer search starts or the view detaches.
     */
    private var request: Disposable? = null

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the list fill whatever space is left under the field and the
        // progress bar.
        addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // Leaving the window stops the waiting search and the running request, so neither one
            // touches these views afterwards.
            override fun onViewDetachedFromWindow(v: View) = cancel()
        })
    }

    init {
        listView.adapter = adapter
        // Rows whose item is not a SearchResultItem do nothing when tapped.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            (adapter.getItem(position) as? SearchResultItem)?.let { onResult(it) }
        }
        searchField.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) = schedule(s?.toString().orEmpty())
        })
        // setText fires the watcher added above, so an initial query is searched after the usual
        // delay. That only works because the watcher is added first.
        if (!initialQuery.isNullOrBlank()) {
            searchField.setText(initialQuery)
        }
        searchField.requestFocus()
    }

    /**
     * Typing "cat" quickly removes the runnables for "c" and "ca", so a single search for "cat"
     * runs 300 ms after the last key.
     */
    private fun schedule(query: String) {
        pending?.let { handler.removeCallbacks(it) }
        val run = Runnable { search(query) }
        pending = run
        handler.postDelayed(run, DEBOUNCE_MS)
    }

    private fun search(query: String) {
        // Disposing first keeps a slower answer to an older query from overwriting this one. A
        // blank query such as "  " trims to empty, clears the list and sends nothing.
        request?.dispose()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            adapter.clearItems()
            progress.visibility = View.GONE
            return
        }
        progress.visibility = View.VISIBLE
        request = FlipboardManager.instance.flapClient.sectionSearch(trimmed)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ categories ->
                progress.visibility = View.GONE
                adapter.clearItems()
                // All categories are flattened into one list in their given order. A null category
                // list or a null item list counts as empty.
                adapter.addItems(categories.orEmpty().flatMap { it.searchResultItems.orEmpty() })
            }, {
                progress.visibility = View.GONE
                // On failure the list is emptied rather than left showing an older query's
                // results.
                adapter.clearItems()
            })
    }

    private fun onResult(item: SearchResultItem) {
        // A result whose remote id is null or empty is ignored, since the link is built on it.
        val remoteId = item.remoteid?.toString()?.takeIf { it.isNotEmpty() } ?: return
        val link = ValidSectionLink(remoteId, feedType = item.feedType, title = item.title, description = item.description,
            service = item.service, verifiedType = item.verifiedType)
        if (pickMode) onPick(link) else SectionLauncher.fromValidLink(link).startSection(activity, "search")
    }

    private fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        request?.dispose()
    }

    private companion object {
        const val DEBOUNCE_MS = 300L
    }
}
