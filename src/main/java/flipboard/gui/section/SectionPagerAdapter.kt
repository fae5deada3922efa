package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import app.quaravan.QuaraVanSectionHolder
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.R
import flipboard.gui.section.item.CarouselVideoCard
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.HomeCarouselItemView
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.MagazineRecommendationCard
import flipboard.gui.section.item.MagazineTileItemView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMe
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.OverlayItemView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.TabletItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.gui.section.item.VideoItemView2
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import utils.hasOverlay

/**
 * The pages of a flip section for a [flipboard.flip.FlipView]: one [SectionPageView] per [Group],
 * filled with an item view per item (see [createItemView]) and its header configured, each held in
 * a [FlippingContainer]. Taps on items go to [onItemClick]; the header's menu to [menuListener].
 */
class SectionPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val previousSection: Section?,
    private val sectionLinks: List<ValidSectionLink>?,
    @Suppress("unused") private val subsectionState: QuaraVanSectionHolder.SavedState?,
    private val onLinkClick: ((ValidSectionLink) -> Unit)?,
    private val onItemClick: View.OnClickListener,
    private val menuListener: Toolbar.OnMenuItemClickListener,
    private val onRefreshClick: (View) -> Unit,
    private val headerClickListener: View.OnClickListener,
    private val onPageShown: () -> Unit,
    private val navFrom: String,
    private val showCover: Boolean,
    private val showHeader: Boolean,
    private val useCarousel: Boolean,
    private val usageTracker: SectionViewUsageTracker,
    private val isCoverStories: Boolean,
    private val onGroupBound: (Group) -> Unit
) : PagerAdapter() {

    /** Options item views are made with. */
    data class ItemViewFlags(
        val isFullBleed: Boolean = false,
        val isOneUp: Boolean = false,
        val isInCarousel: Boolean = false
    )

    private var groups: List<Group> = emptyList()

    /**
     * With showCover false, cover pages are dropped unless the incoming list has only one group,
     * so a section whose only page is its cover still shows it. For example, [cover, A, B] becomes
     * [A, B], while [cover] stays [cover]. The filtered list then goes through RateMe.withRatePage
     * before it is stored.
     */
    fun setGroups(groups: List<Group>) {
        // A section opened on its first content page leaves out the cover page.
        this.groups = RateMe.withRatePage(if (showCover) groups else groups.filter { it.pageType != Group.PageType.COVER || groups.size == 1 })
        /**
         * The pager then asks getItemPosition about each live page and rebuilds those whose group
         * is no longer in the list.
         */
        notifyDataSetChanged()
    }

    fun getGroups(): List<Group> = groups

    override fun getCount(): Int = groups.size

    /**
     * Each call builds a new page and new item views for the group at position; nothing is
     * recycled from destroyed pages.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        val page = SectionPageView(activity, group, section, previousSection, usageTracker, navFrom)
        // These two flags can differ. A two-area template holding a single item gives isFullBleed
        // false and isOneUp true, while a one-area template gives both as true.
        val flags = ItemViewFlags(isFullBleed = group.template.numberOfItems == 1, isOneUp = group.items.size == 1, isInCarousel = useCarousel)
        for (item in group.items) {
            // Here the item view is made for a phone (isTablet false), is clickable and is not a
            // detail view, so onItemClick goes to the view and to its first action.
            val itemView = createItemView(LayoutInflater.from(activity), page, section, previousSection, item, false, flags, true, false, onItemClick)
            page.addItemViewHolder(itemView)
        }
        // This runs only after every holder is added, so the page binds its complete set of items
        // at once.
        page.bindItems()
        // The paginator marks ad pages with hideHeader, so ad pages never get a header, even when
        // showHeader is true.
        if (showHeader && !group.hideHeader) {
            page.configureHeader(
                headerClickListener,
                menuListener,
                View.OnClickListener { onUpClick(it) },
                false,
                true,
                null,
                sectionLinks,
                null,
                onLinkClick
            )
        }
        val flipPage = FlippingContainer(activity, page)
        // The group tag is what getItemPosition reads later to find this page's index after the
        // groups change.
        flipPage.tag = group
        container.addView(flipPage)
        // The callback runs once the page is attached, which lets the owner record that the group
        // has been bound.
        onGroupBound(group)
        // The returned key is the view itself, so isViewFromObject can compare by identity.
        return flipPage
    }

    private fun onUpClick(view: View) {
        // If previousSection is null, this matches a link whose remoteId is null, if there is one.
        val link = sectionLinks?.firstOrNull { it.remoteId == previousSection?.remoteId }
        when {
            // Up opens the link of the previous section only when such a link exists and a link
            // handler was given; otherwise it falls back to a back press.
            link != null && onLinkClick != null -> onLinkClick.invoke(link)
            else -> activity.onBackPressed()
        }
    }

    /**
     * The pager calls this repeatedly for the same page, so the identity check below makes
     * deactivation, activation and onPageShown happen once per change of page.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        // Items that are not a FlippingContainer holding a SectionPageView are ignored and leave
        // primary unchanged.
        val page = (item as? FlippingContainer)?.page as? SectionPageView ?: return
        if (primary !== page) {
            primary?.setPageActive(false)
            primary = page
            page.setPageActive(true)
            onPageShown()
        }
    }

    private var primary: SectionPageView? = null

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        // Clearing primary means a later page never calls setPageActive(false) on a destroyed
        // view. It also means a rebuilt page at the same position is treated as newly shown.
        if ((item as? FlippingContainer)?.page === primary) primary = null
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    /**
     * A page whose group is still in the list keeps its view at the group's new index. Missing
     * tags or groups return POSITION_NONE, which makes the pager destroy the page and create it
     * again. The lookup uses Group equality through indexOf.
     */
    override fun getItemPosition(item: Any): Int {
        val group = (item as? View)?.tag as? Group ?: return POSITION_NONE
        val index = groups.indexOf(group)
        return if (index >= 0) index else POSITION_NONE
    }

    companion object {
        /**
         * This reads the section's own flag, not the adapter's isCoverStories constructor value.
         */
        private fun isCoverStories(section: Section): Boolean = section.isCoverStories

        /**
         * The view for [item] on a page or in a storyboard: storyboards, looping videos, native
         * and MRAID ads and images with overlays get their own views, everything else the article
         * card. [onClick] goes to the view (with the item as its tag) and to its first action.
         */
        @JvmStatic
        @JvmOverloads
        @Suppress("UNUSED_PARAMETER")
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            parentSection: Section?,
            item: FeedItem,
            isTablet: Boolean,
            flags: ItemViewFlags,
            clickable: Boolean,
            isDetail: Boolean,
            onClick: View.OnClickListener?,
            isStandalone: Boolean = false,
            sectionViewUsageTracker: SectionViewUsageTracker? = null
        ): ItemView {
            val context: Context = inflater.context
            // The first matching branch wins, so order matters. For example, a video item whose
            // parent group is a storyboard gets StoryboardItemView, because that check comes
            // before the carousel and isVideo branches. A storyboard item wins over everything.
            val itemView: ItemView = when {
                item.isStoryBoard -> StoryBoardView(context).apply {
                    setViewFlags(flags)
                    this.sectionViewUsageTracker = sectionViewUsageTracker
                    // A storyboard gets onClick even when clickable is false. The check below
                    // covers only the outer view.
                    if (onClick != null) setListeners(onClick) {}
                }
                !item.customizerVideoUrl.isNullOrEmpty() -> VideoItemView(context)
                item.isNativeAd() -> NativeAdItemView(context, true)
                item.isMraidAd() -> MraidAdItemView(context)
                item.isImage && hasOverlay(item.overlayCustomizations) -> OverlayItemView(context)
                // RateMe.onShown runs each time this view is created, not each time it comes into
                // view.
                item.type == RateMe.TYPE -> (inflater.inflate(R.layout.rate_me_item, parent, false) as RateMeItemView).also { RateMe.onShown() }
                // Inside a storyboard, a section item whose feedType is "magazine" gets the
                // magazine tile. Other section items there get the storyboard cover.
                item.parentGroup?.isStoryBoard == true && item.isSection && item.section?.feedType == "magazine" ->
                    inflater.inflate(R.layout.magazine_tile_item, parent, false) as MagazineTileItemView
                item.parentGroup?.isStoryBoard == true && item.isSection -> StoryboardCoverItemView(context)
                item.parentGroup?.isStoryBoard == true -> StoryboardItemView(context)
                item.isGroup && item.groupRenderHints?.type == "recommendedMagazines" ->
                    MagazineRecommendationCard(context).apply { this.sectionViewUsageTracker = sectionViewUsageTracker }
                flags.isInCarousel && item.isVideo -> CarouselVideoCard(context).apply { this.sectionViewUsageTracker = sectionViewUsageTracker }
                flags.isInCarousel && item.isSection -> HeroItemView(context).apply { homeCarouselCover = isCoverStories(section) }
                flags.isInCarousel -> HomeCarouselItemView(context).apply { setHomeCarouselCover(isCoverStories(section)) }
                item.isVideo -> VideoItemView2(context)
                item.isStatus() -> inflater.inflate(R.layout.status_item, parent, false) as StatusItemView
                item.isSection -> inflater.inflate(R.layout.section_link_item, parent, false) as SectionLinkItemView
                // The number is the item's 1-based place in its parent group, so the third item
                // shows 3. An item missing from that list, or a parent group without items, shows
                // 1.
                item.parentGroup?.groupRenderHints?.numbered == true ->
                    (inflater.inflate(R.layout.post_item_enumerated, parent, false) as PostItemEnumeratedView)
                        .apply { setNumber((item.parentGroup?.items?.indexOf(item) ?: 0) + 1) }
                else -> TabletItemView(context).apply { setOneUp(flags.isOneUp) }
            }.let { view ->
                if (item.similarItems.isNullOrEmpty() || flags.isInCarousel) view
                else SimilarItemsView(context).apply {
                    this.sectionViewUsageTracker = sectionViewUsageTracker
                    // When an item has similar items and is not in a carousel, it is wrapped, and
                    // the wrapper is what gets returned.
                    setChildView(view)
                }
            }
            // For a wrapped item this is the SimilarItemsView's view, so the tag and click
            // listener land on the wrapper rather than the inner card.
            val view = itemView.getView()
            // Click handlers can read the FeedItem back from the view's tag.
            view.tag = item
            if (clickable && onClick != null) {
                view.setOnClickListener(onClick)
                // Action 0 gets the same listener, so the first action behaves like tapping the
                // card.
                itemView.setActionListener(0, onClick)
            }
            return itemView
        }
    }
}
