package flipboard.gui.section

import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import flipboard.service.SectionFetcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lays a flip section's items out into pages ([Group]s). A section cover and each ad get a page of
 * their own; a franchise's members take its place; other items are dealt to page layouts (see
 * [SectionTemplates]) chosen per page for the best fit of the next items to the layout's areas,
 * avoiding the same layout twice in a row. Pages the reader has already reached keep their items
 * when more arrive; near the last page the next items are fetched.
 */
class SectionPaginator(
    private val section: Section,
    private val onGroups: (List<Group>) -> Unit,
    isActive: Boolean,
    private val getActivity: () -> FlipboardActivity?,
    private val isCoverStories: Boolean,
    private val usageTracker: SectionViewUsageTracker,
    private val navFrom: String
) {
    /** The layout facts of the page shown now. */
    class PageLayout(private val pagesSinceLastAd: Int) {
        /** Pages since the last ad page (all pages so far when there was none). */
        fun getLayoutIndex(): Int = pagesSinceLastAd
    }

    /** Reports the items of the page in view as displayed while the section is visible. */
    inner class ImpressionTracker {
        private var visible = false

        fun setVisible(visible: Boolean) {
            this.visible = visible
            if (visible) reportPage(currentPage)
        }

        fun reportPage(index: Int) {
            if (!visible) return
            val group = groups.getOrNull(index) ?: return
            for (item in group.items) {
                usageTracker.trackItemDisplayed(section, item, navFrom, group.pageType == Group.PageType.AD || item.flintAd != null)
            }
        }

        /** An item on the page was opened: it counts as read. */
        fun onItemClicked(item: FeedItem) {
            item.isRead = true
        }
    }

    private var groups: List<Group> = emptyList()
    private var widthPx = 0
    private var heightPx = 0
    private var currentPage = 0
    private var landedPage = 0
    private var active = isActive
    private var items: List<FeedItem> = emptyList()
    private var restoredPages: List<List<String>>? = null
    private val boundGroupIds = HashSet<String>()
    private val impressionTracker = ImpressionTracker()
    private val subscription: Disposable = section.itemsObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ newItems ->
            // A franchise is paged as its members, each knowing its group.
            items = newItems.flatMap { item ->
                if (item.type == FeedItem.TYPE_FRANCHISE) item.items.orEmpty().onEach { it.parentGroup = item } else listOf(item)
            }
            paginate()
        }, { it.printStackTrace() })

    fun getImpressionTracker(): ImpressionTracker = impressionTracker

    fun setActive(active: Boolean) {
        this.active = active
        impressionTracker.setVisible(active)
    }

    fun onSizeChanged(width: Int, height: Int) {
        if (width <= 0 || height <= 0 || (width == widthPx && height == heightPx)) return
        val rotated = (width > height) != (widthPx > heightPx)
        widthPx = width
        heightPx = height
        // A new shape needs new layouts for every page; a same-shaped resize keeps the pages.
        if (rotated) groups = emptyList()
        paginate()
    }

    fun setCurrentPage(index: Int) {
        currentPage = index
        if (index >= groups.size - 2 && canLoadMore() && !section.isFetching) {
            SectionFetcher.fetchMore(section, false)
        }
    }

    fun onPageLanded(index: Int) {
        landedPage = index
        if (active) impressionTracker.reportPage(index)
    }

    fun onGroupBound(group: Group) {
        group.id?.let { boundGroupIds += it }
    }

    /** Shows the pages again so the page of group [id] is bound anew. */
    fun refreshGroup(id: String) {
        if (id in boundGroupIds || groups.any { it.id == id }) onGroups(groups)
    }

    fun canLoadMore(): Boolean = !section.isEndOfFeed()

    fun hasNextPage(): Boolean = currentPage < groups.size - 1

    /** Where the items shown came from: the cache before the first fetch, else the network. */
    fun getContentSource(): String = if (section.lastUpdated == null) "cache" else "network"

    fun getPageLayout(): PageLayout {
        val lastAd = (currentPage - 1 downTo 0).firstOrNull { groups.getOrNull(it)?.pageType == Group.PageType.AD }
        return PageLayout(if (lastAd == null) currentPage else currentPage - lastAd - 1)
    }

    /** What flip tracking reports with a page change. */
    fun getTrackingInfo(): Map<String, Any?> = mapOf(
        "section_id" to section.remoteId,
        "page" to currentPage,
        "page_count" to groups.size,
        "layout" to groups.getOrNull(currentPage)?.template?.name,
        "cover_stories" to isCoverStories
    )

    fun canSaveState(): Boolean = groups.isNotEmpty()

    /** The item ids of every page, so the same pages come back after the screen is rebuilt. */
    fun saveState(): Bundle = Bundle().apply {
        putInt(STATE_PAGE, landedPage)
        putStringArrayList(STATE_PAGES, ArrayList(groups.map { group -> group.items.joinToString(ID_SEPARATOR) { it.id } }))
    }

    /** A fresh start (no [state]) fetches a section that has no items yet, as the vertical feed does. */
    fun restoreState(state: Bundle?) {
        if (state == null) {
            if (section.needsFetch()) SectionFetcher.fetch(section, false)
            return
        }
        currentPage = state.getInt(STATE_PAGE)
        landedPage = currentPage
        restoredPages = state.getStringArrayList(STATE_PAGES)?.map { it.split(ID_SEPARATOR) }
        paginate()
    }

    fun onDestroy() {
        subscription.dispose()
    }

    // ---- pagination ----------------------------------------------------------------------------------

    private fun templates(): List<SectionPageTemplate> {
        SectionTemplates.forcedTemplate?.let { return listOf(it) }
        val density = getActivity()?.resources?.displayMetrics?.density ?: 1f
        val candidates = SectionTemplates.forSize((widthPx / density).toInt(), (heightPx / density).toInt())
        return candidates.ifEmpty { SectionTemplates.all().filter { it.numberOfItems == 1 } }
    }

    private fun paginate() {
        if (widthPx <= 0 || heightPx <= 0) return
        val templates = templates()
        val single = templates.firstOrNull { it.numberOfItems == 1 } ?: return
        val byId = items.associateBy { it.id }
        val result = ArrayList<Group>()
        val used = HashSet<String>()

        // Pages the reader has reached, or that a saved state names, keep their items.
        val keep = groups.take(landedPage + 1)
        for (group in keep) {
            if (group.items.all { it.id in byId }) {
                result += group
                group.items.forEach { used += it.id }
            } else {
                break
            }
        }
        restoredPages?.let { saved ->
            for (ids in saved.drop(result.size)) {
                val pageItems = ids.mapNotNull { byId[it] }
                if (pageItems.size != ids.size || pageItems.any { it.id in used }) break
                val template = templates.firstOrNull { it.numberOfItems == pageItems.size } ?: break
                result += groupOf(template, pageItems)
                pageItems.forEach { used += it.id }
            }
            restoredPages = null
        }

        val remaining = items.filter { it.id !in used && isDisplayable(it) }.toMutableList()
        var lastTemplate = result.lastOrNull()?.template
        while (remaining.isNotEmpty()) {
            val first = remaining.first()
            if (first.isSectionCover || first.flintAd != null || first.isStoryBoard) {
                result += groupOf(single, listOf(first))
                remaining.removeAt(0)
                lastTemplate = single
                continue
            }
            val template = bestTemplate(templates, remaining, lastTemplate)
            val pageItems = remaining.take(template.numberOfItems)
            result += groupOf(template, pageItems)
            repeat(pageItems.size) { remaining.removeAt(0) }
            lastTemplate = template
        }
        groups = result
        onGroups(result)
    }

    private fun isDisplayable(item: FeedItem): Boolean =
        item.type != null && !item.isNativeAdx() || item.flintAd != null

    private fun groupOf(template: SectionPageTemplate, pageItems: List<FeedItem>): Group {
        val first = pageItems.first()
        val type = when {
            first.isSectionCover -> Group.PageType.COVER
            first.flintAd != null -> Group.PageType.AD
            else -> Group.PageType.REGULAR
        }
        return Group(template, pageItems, type, hideHeader = type == Group.PageType.AD)
    }

    /** The layout whose areas the next items fit best, per item, with a nudge to fill pages. */
    private fun bestTemplate(templates: List<SectionPageTemplate>, remaining: List<FeedItem>, last: SectionPageTemplate?): SectionPageTemplate {
        val portrait = heightPx >= widthPx
        var best: SectionPageTemplate? = null
        var bestScore = Int.MIN_VALUE
        for (template in templates) {
            val count = template.numberOfItems
            if (count > remaining.size) continue
            val candidates = remaining.take(count)
            if (candidates.any { it.isSectionCover || it.flintAd != null || it.isStoryBoard }) continue
            val areas = template.getAreas(portrait)
            var score = 0
            for (i in 0 until count) {
                score += Group.scoreArea(widthPx, heightPx, areas[i], section, candidates[i], portrait, null)
            }
            score = score / count + count * 5
            if (template === last && templates.size > 1) score -= 15
            if (score > bestScore) {
                bestScore = score
                best = template
            }
        }
        return best ?: templates.first { it.numberOfItems == 1 }
    }

    private companion object {
        const val STATE_PAGE = "paginator_page"
        const val STATE_PAGES = "paginator_pages"
        const val ID_SEPARATOR = "\u001f"
    }
}
