/*
 * Shows a header above up to ten follow-suggestion rows, stacked vertically. showTopics keeps the
 * topics the user does not already follow, binds them to the rows and queues all of them in
 * remainingTopicsToShow. onMeasure hides rows that do not fit the height and removes the topics it
 * shows from that queue. When a row reports a follow, replaceTopic fades the row out, binds it to
 * the oldest queued topic and fades it back in. The rows are created in onFinishInflate, so
 * showTopics must run after inflation.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.isGone
import androidx.core.view.isVisible
import core.R
import flipboard.gui.CarouselItemBase
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.bindView as view
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import app.follow.FollowSuggestionView
import app.follow.followDiscoveryLog
import util.nullIfEmpty

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : CarouselItemBase(context, attrs) {

    /**
     * Kept so that replaceTopic can bind new topics to the same section later.
     */
    private var section: Section? = null

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private val headerContainer: View by view(R.id.carousel_header_container)
    private val childViewMargin: Int by lazyDimen(R.dimen.suggest_topic_margin_top)
    private val childViews = mutableListOf<FollowSuggestionView>()

    /**
     * When set, this value replaces the height from the parent's spec as the height limit in
     * onMeasure.
     */
    var maxHeight: Int? = null

    private val space: Int by lazyDimen(R.dimen.suggest_topic_vertical_space)
    /**
     * Topics in insertion order, keyed by remoteId, waiting to replace followed rows; a topic
     * whose remoteId repeats keeps only its last entry.
     */
    private val remainingTopicsToShow = linkedMapOf<String, SectionLinkItem<FeedItem>>()

    private fun replaceTopic(item: FollowSuggestionView) {
        // Takes the oldest queued topic; if the queue is empty it returns without animating, so
        // the followed row stays as it is.
        val key = remainingTopicsToShow.keys.firstOrNull()
        val newTopic = key?.let { remainingTopicsToShow.remove(key) } ?: return
        // Fades out over 300 ms after a 500 ms delay, then swaps the content and fades back in
        // with the same timing.
        item.animate()
            .alpha(0f)
            .setStartDelay(500L)
            .setDuration(300L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    val log = followDiscoveryLog
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "Replacing topic: [${item.item?.title}] -> [${newTopic.title}]\n" +
                            "Remaining reserve topics (${remainingTopicsToShow.size}): ${remainingTopicsToShow.map { "[${it.value.title}]" }}")
                    }
                    // Rebinding happens while the row is fully transparent, so the change of
                    // content is not visible.
                    item.bind(newTopic, section)
                    item.animate()
                        .alpha(1f)
                        .setDuration(300L)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .setListener(null)
                        .setStartDelay(500L)
                        .start()
                }
            }).start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        (1..NUM_TOPICS_TO_SHOW).forEach { i ->
            val child = FollowSuggestionView(context)
            childViews += child
            addView(child)
            // The first row is set off from the header by childViewMargin, and each later row uses
            // the smaller gap between rows.
            val marginTop = if (i == 1) childViewMargin else space
            (child.layoutParams as ViewGroup.MarginLayoutParams).let {
                it.setMargins(it.leftMargin, marginTop, it.rightMargin, it.bottomMargin)
                child.layoutParams = it
            }
            // Rows stay hidden until showTopics gives them a topic.
            child.isGone = true
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padding = paddingTop
        val paddingLeft = paddingLeft
        val widthMax = right - left - paddingRight
        var currentTop = padding

        // Each placeTop result is added to currentTop, so the rows stack directly below the
        // header.
        currentTop += CarouselItemBase.placeTop(headerContainer, currentTop, paddingLeft, widthMax, Gravity.CENTER)
        childViews.forEach {
            currentTop += CarouselItemBase.placeTop(it, currentTop, paddingLeft, widthMax, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val effectiveMaxHeight = maxHeight
        val padding = paddingTop + paddingBottom
        val widthSpec = View.MeasureSpec.getSize(widthMeasureSpec)
        // getSize of an AT_MOST spec built from maxHeight returns maxHeight itself; with maxHeight
        // 600 and padding 20, 580 px is available.
        val heightSpec = when (effectiveMaxHeight) {
            null -> View.MeasureSpec.getSize(heightMeasureSpec)
            else -> View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(effectiveMaxHeight, View.MeasureSpec.AT_MOST))
        } - padding
        var heightRemaining = heightSpec
        // The header is measured against the parent's specs and its height is taken out of the
        // budget first.
        headerContainer.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
        heightRemaining -= CarouselItemBase.heightOf(headerContainer)

        childViews.forEach { child ->
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childHeight = CarouselItemBase.heightOf(child)
            // Rows are placed greedily: with 150 px left and rows of 60 px, two fit and the third
            // is hidden. A later, shorter row can still fit after that.
            if (child.isVisible && heightRemaining >= childHeight) {
                heightRemaining -= childHeight
                child.item?.let { item ->
                    if (remainingTopicsToShow.remove(item.remoteId) != null) {
                        val log = followDiscoveryLog
                        if (log.isEnabled) {
                            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "Showing [${item.title}] in initial list")
                        }
                    }
                }
            } else {
                child.isGone = true
            }
        }
        // The measured height is the full available height rather than the height of the rows
        // shown.
        setMeasuredDimension(widthSpec, heightSpec + padding)
    }

    fun showTopics(section: Section, topicsList: FranchiseItem<FeedItem>) {
        this.section = section
        @Suppress("UNCHECKED_CAST")
        val allTopics = topicsList.items.filterIsInstance<SectionLinkItem<FeedItem>>()
        // Keeps topics whose section the user lacks or does not follow; if every topic is
        // followed, nullIfEmpty falls back to the whole list.
        val topicsToShow = allTopics
            .filter { it.sectionLink.remoteId.let { id -> FlipboardManager.instance.user.findSection(id).let { found -> found == null || !found.isFollowed() } } }
            .nullIfEmpty() ?: allTopics

        // Reached only when the franchise holds no section-link items at all.
        if (topicsToShow.isEmpty()) {
            val log = followDiscoveryLog
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "No topics to show\nOriginal list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
            }
            return
        }

        val log = followDiscoveryLog
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "${topicsToShow.size} topics to show: ${topicsToShow.map { "[${it.title}]" }}\n" +
                "Original list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
        }

        // Adds to the queue without clearing it, so entries left over from an earlier call remain.
        remainingTopicsToShow.putAll(topicsToShow.associateBy { it.remoteId })
        // zip stops at the shorter list: 4 topics fill 4 rows, and 15 topics fill all 10 rows
        // while the other 5 stay queued.
        childViews.zip(topicsToShow).forEach { (child, topic) ->
            child.isVisible = true
            child.bind(topic, section)
            child.onFollow = { replaceTopic(it) }
        }
    }

    companion object {
        private const val NUM_TOPICS_TO_SHOW = 10
    }
}
