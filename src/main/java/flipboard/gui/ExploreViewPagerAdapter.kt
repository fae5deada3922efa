/*
 * Backs a ViewPager with one list page per content guide tab. setContentGuideSections turns config
 * folders into three index-aligned lists of titles, item lists and group ids, then calls
 * notifyDataSetChanged. instantiateItem and getItemPosition read those lists by page position.
 * Each page is an inflated explore_tab view whose ExploreTabViewHolder sits in the view's tag, and
 * the view goes back to viewRecycler in destroyItem. The adapter of page 0 is kept so the carousel
 * auto-scroll calls can reach it; they do nothing while that page is not instantiated.
 */
package flipboard.gui

import ai.IdRes
import ai.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import mj.CollectionUtil
import mj.ViewRecycler

internal class ExploreViewPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * tabTitles, tabSections and tabGroupIds share indices and are only replaced together, in
     * setContentGuideSections.
     */
    private var tabTitles = listOf<String>()
    private var tabSections = listOf<List<ContentDrawerListItem>>()
    private var tabGroupIds = listOf<String>()
    /**
     * Adapter of the page at position 0 while that page exists; destroyItem clears it.
     */
    private var firstAdapter: ExploreTabAdapter? = null
    private val viewRecycler: ViewRecycler<Any> = ViewRecycler(1, 3)

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        val itemViewHolder = view.tag as ExploreTabViewHolder
        // Clearing items makes getItemPosition stop matching this view to any tab.
        itemViewHolder.items = null
        viewRecycler.recycle(ExploreTabViewHolder::class, obj)
        // The reference is dropped only if this view held page 0, so the auto-scroll calls cannot
        // reach a detached list.
        if (itemViewHolder.listView.adapter === firstAdapter) {
            firstAdapter = null
        }
    }

    override fun getCount(): Int {
        return tabSections.size
    }

    override fun getItemPosition(obj: Any): Int {
        val itemViewHolder = (obj as View).tag as ExploreTabViewHolder
        val items = itemViewHolder.items
        // Matches by identity, not equality. setContentGuideSections builds new lists on every
        // call, so afterwards each existing page returns POSITION_NONE and the pager destroys and
        // instantiates it again.
        tabSections.forEachIndexed { index, tabSectionItems ->
            if (tabSectionItems === items)
                return index
        }

        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Reuses a recycled page view when one is available; otherwise it inflates explore_tab and
        // stores a new holder in the tag, which the casts here, in destroyItem and in
        // getItemPosition rely on.
        val view = viewRecycler.obtain(ExploreTabViewHolder::class, View::class.java) as View? ?: run {
            val view = LayoutInflater.from(activity).inflate(LayoutRes.explore_tab, container, false)
            val itemViewHolder = ExploreTabViewHolder(view)
            view.tag = itemViewHolder
            view
        }

        val itemViewHolder = view.tag as ExploreTabViewHolder
        // A fresh adapter is made on every instantiation, even for a recycled view.
        val itemAdapter = ExploreTabAdapter(activity, null, tabGroupIds[position])
        itemViewHolder.listView.adapter = itemAdapter
        if (position == 0) {
            firstAdapter = itemAdapter
        }
        val itemValues = tabSections[position]
        // The holder keeps the same list instance given to the adapter, so getItemPosition can
        // find it in tabSections.
        itemViewHolder.items = itemValues
        itemAdapter.items = itemValues
        container.addView(view)
        return view
    }

    /**
     * Returns the page position of a group id, or -1 when no tab has it; positions line up because
     * group ids are added alongside titles.
     */
    fun indexOfGroup(groupId: String): Int {
        for (i in tabGroupIds.indices) {
            if (tabGroupIds[i] == groupId) {
                return i
            }
        }

        return -1
    }

    override fun getPageTitle(position: Int): String {
        return tabTitles[position].toUpperCase()
    }

    fun startAutoScroll() = firstAdapter?.carouselPager?.startAutoScroll(2000L)

    fun stopAutoScroll() = firstAdapter?.carouselPager?.stopAutoScroll()

    fun setContentGuideSections(configContentGuideSections: List<ConfigFolder>) {
        val finalContentGuideSections = ArrayList<List<ContentDrawerListItem>>()
        val finalTitles = ArrayList<String>()
        val items = ArrayList<ContentDrawerListItem>()
        val groupIds = ArrayList<String>();

        // Folders are handled in order; only folders that add a title also add an item list and a
        // group id, which keeps the three lists aligned.
        for (folder in configContentGuideSections) {
            val isExploreSpotlight = folder.isGroup("exploreSpotlight")
            if (isExploreSpotlight) {
                // only sections with a brick go into the carousel
                val carousels = ArrayList<ConfigSection>()
                // A spotlight folder with null sections is skipped.
                for (section in folder.sections ?: continue) {
                    if (section.brick != null) {
                        carousels.add(section)
                    }
                }

                if (carousels.isNotEmpty()) {
                    val carouselListItem = CarouselCard().apply { sections = carousels }
                    // The carousel goes to the front of the shared items list, which is the 'new'
                    // tab's content, so it lands on that tab whether the spotlight folder comes
                    // before or after it; without a 'new' folder it is never shown.
                    items.add(0, carouselListItem)
                }
            } else if (folder.isGroup("new")) {
                // A 'new' folder must have a title, sections and a groupid, since the !! calls
                // throw on null. Its list is registered before it is filled, and later additions
                // still show because the same instance is held.
                finalTitles.add(folder.title!!)
                finalContentGuideSections.add(items)
                items.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                items.addAll(buildListItems(folder.sections!!))

                groupIds.add(folder.groupid!!);
            } else if (folder.isGroup("simplifiedui")) {
                // skip simplified ui
                continue
            } else if (CollectionUtil.isNotEmpty(folder.sections)) {
                // A missing or empty title shows as "...".
                val title = if (folder.title.isNullOrEmpty()) "..." else folder.title!!
                finalTitles.add(title)
                finalContentGuideSections.add(buildListItems(folder.sections!!))

                groupIds.add(folder.groupid!!);
            }
        }

        tabTitles = finalTitles
        tabSections = finalContentGuideSections
        tabGroupIds = groupIds;
        notifyDataSetChanged()
    }

    private fun buildListItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = ArrayList<ContentDrawerListItem>()

        // groupBy keeps subheads in first-appearance order, and null and empty subheads are
        // separate keys. The copy is mutable so entries can be taken out as each category is
        // placed.
        val subheadToSections = sections.groupBy { it.subhead }.toMutableMap()
        // Sections with an empty subhead appear only if they have a brick; they go first, merged
        // into rows by pairBricks on a mutable copy.
        subheadToSections.remove("")?.let { unheadedSections ->
            unheadedSections.filter { it.brick != null }
                    .takeIf(List<ConfigSection>::isNotEmpty)
                    ?.let { bricks -> items.addAll(pairBricks(bricks.toMutableList())) }
        }

        // These two subheads, when present, come next in this fixed order under uppercased
        // headers; only sections with a remoteid are kept, and the header is added only when some
        // remain.
        val mainCategories = arrayOf("Sections", "Publishers")
        mainCategories.forEach { mainCategory ->
            subheadToSections.remove(mainCategory)?.let { mainSections ->
                mainSections.filter { it.remoteid != null }
                        .takeIf(List<ConfigSection>::isNotEmpty)
                        ?.let {
                            items.add(ContentDrawerListItemHeader(mainCategory.toUpperCase(), null))
                            items.addAll(it)
                        }
            }
        }

        // Other subheads follow in first-appearance order, filtered to sections with a remoteid; a
        // null or empty subhead keeps its sections but gets no header.
        val remainingCategories = subheadToSections
                .mapValues { it.value.mapNotNull { section -> section.takeIf { it.remoteid != null } } }
        remainingCategories.forEach { (subhead, filteredSections) ->
            if (!filteredSections.isNullOrEmpty()) {
                if (!subhead.isNullOrEmpty())
                    items.add(ContentDrawerListItemHeader(subhead.toUpperCase(), null))

                items.addAll(filteredSections)
            }
        }

        return items
    }

    companion object BrickRowBuilder {
        /**
         * Merges runs of brick sections into multi-column rows in place and returns the same list,
         * which must be mutable because of the cast at the end. With perRow values 2,2,2 the first
         * two become one DualBrick row and the third a DualBrick with no child; with 3,3,3,3 the
         * first three form one TripleBrick and the fourth stands alone.
         */
        private fun <T: ContentDrawerListItem> pairBricks(listItems: List<T>): List<T> {
            val itemsToRemove = mutableListOf<T>()
            var lastSubhead: String? = null

            var i = 0
            while (i < listItems.size) {
                val listItem = listItems[i]
                val nextItem = if (i+1 < listItems.size) listItems[i+1] else null

                // Combine pairs of bricks into one element in the list.
                if (listItem.itemType == 4) {
                    val section = listItem as ConfigSection
                    val brick = section.brick

                    // A missing brick maps to -1, so, like any perRow other than 2 or 3, it leaves
                    // the section's brick unchanged.
                    when (brick?.perRow ?: -1) {
                        2 -> {
                            val dualBrick = DualBrick()
                            dualBrick.setBrick(section.brick)
                            if (nextItem != null && nextItem.itemType == 4) {
                                val itemsrow = (nextItem as ConfigSection).brick
                                if (itemsrow != null && itemsrow.perRow == 2) {
                                    dualBrick.childBrick = itemsrow
                                    itemsrow.section = nextItem
                                    itemsToRemove.add(nextItem)
                                    // Skips the absorbed section so it is not handled again; it is
                                    // removed after the loop.
                                    i++
                                }
                            }

                            // set section's brick as dualBrick, which has only the first
                            // section's brick specfied, even if we have two bricks joined
                            // above.
                            section.brick = dualBrick
                        }

                        3 -> {
                            val tripleBrick = TripleBrick()
                            tripleBrick.setBrick(section.brick)
                            if (nextItem != null && nextItem.itemType == 4) {
                                val itemsrow = (nextItem as ConfigSection).brick
                                if (itemsrow != null && itemsrow.perRow == 3) {
                                    tripleBrick.secondColumn = itemsrow
                                    itemsrow.section = nextItem
                                    itemsToRemove.add(nextItem)
                                    i++
                                }
                            }

                            // Uses i after the possible advance above. If the second column was
                            // not taken, this is the same rejected item and fails the same test,
                            // so a third column is only taken after a second.
                            val nextNextItem = if (i+1 < listItems.size) listItems[i+1] else null
                            if (nextNextItem != null && nextNextItem.itemType == 4) {
                                val itemsrow = (nextNextItem as ConfigSection).brick
                                if (itemsrow != null && itemsrow.perRow == 3) {
                                    tripleBrick.thirdColumn = itemsrow
                                    itemsrow.section = nextNextItem
                                    itemsToRemove.add(nextNextItem)
                                    i++
                                }
                            }

                            section.brick = tripleBrick
                        }

                    }

                    // A section whose subhead equals the previous handled section's loses it, so
                    // only the first of a run keeps the subhead; absorbed sections are skipped and
                    // keep theirs.
                    if (lastSubhead == section.subhead)
                        section.subhead = null
                    else
                        lastSubhead = section.subhead
                }

                // groups can hold bricks as well
                if (listItem.itemType == 3 && listItem.children != null) {
                    // Recurses into a group's children, which are changed in place, so the
                    // returned list is not needed; the children list must be mutable as well.
                    pairBricks(listItem.children!!)
                }
                i++
            }

            (listItems as MutableCollection<T>).removeAll(itemsToRemove)
            return listItems
        }
    }

    override fun isViewFromObject(view: View, obj: Any) =
            view === obj

    /**
     * items is the list the page currently shows, or null once the view is recycled.
     */
    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(IdRes.explore_tab_list_view)

        var items: List<ContentDrawerListItem>? = null
    }
}
