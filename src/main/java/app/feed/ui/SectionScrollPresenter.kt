/*
 * Runs a section page shown in a RecyclerView: it records the first visible item, performs
 * two-step scrolls and starts or stops the section's page tracker held in the model as the page
 * becomes active or inactive. onCreate must run first. It installs the layout and scroll
 * listeners, stores the tracker from createViewState in model.pages and subscribes to this
 * section's scroll events. onDestroy disposes those subscriptions. Subclasses supply the views,
 * the layout manager and the settled-scroll hook.
 */
package app.feed.ui

import io.reactivex.disposables.Disposable as SubscriptionToken
import ads.nativead.SectionViewModel
import ads.nativead.observeScrolls
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import viewutil.SectionViewUtils
import flipboard.gui.section.SectionPosition
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

abstract class SectionScrollPresenter(
        protected val sectionValue: Section,
        protected val model: SectionViewModel,
        navFrom: String) : ContinueReadingSnackbarHost {

    /**
     * Filled in onCreate; onDestroy disposes each entry but leaves the list as it is.
     */
    protected val subscriptions: MutableList<SubscriptionToken> = ArrayList()

    protected var navFrom: String = navFrom
        private set

    /**
     * Stays -1 until the first layout, or a downward scroll, records a position.
     */
    protected var lastVisiblePosition: Int = -1
        private set

    protected var isActive: Boolean = false
        private set

    override val savedArguments: Bundle?
        get() = null

    /**
     * True only when the list cannot scroll further up, that is, when it is at its top.
     */
    override val isSnackbarShown: Boolean
        get() = !recyclerView.canScrollVertically(-1)

    override val isLoading: Boolean
        get() = true

    override val section: Section
        get() = this.sectionValue

    protected abstract val recyclerView: RecyclerView
    abstract val containerView: View
    protected abstract val layoutManager: LinearLayoutManager

    protected abstract fun createViewState(): SectionViewUsageTracker

    abstract fun onScrollSettled()

    override fun scrollToPosition(position: Int) {
        performScroll(position)
    }

    /**
     * Jumps to near the target first, then smooth-scrolls the rest. For example, target 50 jumps
     * to 40 and then glides over 10 items. Target 0 from position 30 jumps to 10 first. Target 5
     * glides the whole way. post runs the smooth scroll after the jump has been handled.
     */
    private fun performScroll(position: Int) {
        val oldLast = lastVisiblePosition

        // Move to within 10 items of the target before the final scroll.
        with(recyclerView) {
            when {
                position == 0 && oldLast > 10 -> scrollToPosition(10)
                position > 10 -> scrollToPosition(position - 10)
            }
        }

        recyclerView.post { scrollToPositionNow(position) }
    }

    override fun refresh() {
        // Falls back to the recorded position when no item is fully visible (-1).
        val position = layoutManager.findFirstCompletelyVisibleItemPosition().let {
            if (it == -1) lastVisiblePosition else it
        }

        performScroll(0)

        showSnackbar(containerView, position)
    }

    override fun setEmptyState(emptyState: Boolean, animated: Boolean) {
        // Acts only on a change, so repeated calls with the same value don't start or stop
        // tracking twice.
        if (isActive != emptyState) {
            isActive = emptyState
            SectionViewUtils.applyActiveState(containerView, emptyState)
            if (emptyState) {
                refreshSectionState()
            } else {
                toggleSectionState()
            }
        }
    }

    private fun toggleSectionState() {
        // A section marked shown is paused and unmarked; otherwise its exit is reported.
        if (model.shownStates[sectionValue] == true) {
            model.pages[sectionValue]?.onPause()
            model.shownStates[sectionValue] = false
        } else {
            model.pages[sectionValue]?.trackExit(sectionValue, navFrom)
            // trackExit gets the previous navFrom; the model's value is taken only afterwards.
            navFrom = model.currentNavFrom
        }
    }

    /**
     * Inside apply, isActive() calls the tracker's method, not this presenter's isActive property.
     */
    protected open fun refreshSectionState() {
        model.pages[sectionValue]?.apply {
            if (isActive()) {
                onResume()
            } else {
                trackEnter(sectionValue, navFrom)
            }
        }
    }

    fun setPageVisible(visible: Boolean, userInitiated: Boolean) = setEmptyState(visible, userInitiated)

    override fun onUndoClicked() {
        // The next exit or entry report uses this value.
        navFrom = "background"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        with(recyclerView) {
            when {
                // Reads the position now if layout is done; otherwise it waits for one layout, and
                // the listener removes itself so it runs only once.
                ViewCompat.isLaidOut(this) && !this.isLayoutRequested -> {
                    lastVisiblePosition = this@SectionScrollPresenter.layoutManager.findFirstVisibleItemPosition()
                }
                else -> addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        lastVisiblePosition = this@SectionScrollPresenter.layoutManager.findFirstVisibleItemPosition()
                    }
                })
            }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Settling is reported only while the page is active.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                        onScrollSettled()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Upward scrolls don't update the position, so it holds the value from the
                    // last downward scroll.
                    if (dy > 0) lastVisiblePosition = this@SectionScrollPresenter.layoutManager.findFirstVisibleItemPosition()
                }
            })
        }
        // Stored before subscribing, because applyScrollDelta looks up this tracker.
        model.pages[sectionValue] = createViewState()
        // Only events whose sectionId matches this section pass the filter; each one adds its
        // sortIndex to the tracker's scrollPosition.
        subscriptions += SectionViewUsageTracker.scrollEvents().observeScrolls(recyclerView)
                .filter { isSameSection(it) }
                .doOnNext { applyScrollDelta(it) }
                .subscribe()
    }

    override fun onDestroy() {
        subscriptions.forEach { it.dispose() }
    }

    private fun isSameSection(position: SectionPosition): Boolean {
        return position.sectionId == sectionValue.sectionId
    }

    private fun applyScrollDelta(position: SectionPosition) {
        // Does nothing when the model holds no tracker for this section.
        val tracker = model.pages[sectionValue] ?: return
        tracker.scrollPosition += position.sortIndex
    }

    fun addScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.addOnScrollListener(listener)
    fun removeScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.removeOnScrollListener(listener)

    private fun scrollToPositionNow(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }
}
