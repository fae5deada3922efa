/*
 * Builds and maintains the flat list of PackageItem rows that a RecyclerView shows for one section
 * feed, and creates the view holder for each row's view type. Feed items enter through addItem,
 * which may hold back a section cover or the first curated items until a later item or
 * flushPending releases them. addItemWithHeaders then puts sponsor, cover or section headers in
 * front of the first row, and appendItems expands each item into card, group header or see-more
 * rows. Ads are spliced in later by placeAd, which asks findAdInsertIndex for a slot and may call
 * removeIndices to drop rows the ad manager no longer wants. The inner DividerDecoration reads the
 * same items list to reserve and paint divider gaps, so positions in items must always match
 * adapter positions.
 */
package app.cards

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.service.AdTracker as AdLoader
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.Logger
import app.feed.ui.BrandSafetyTargetingKeys
import app.feed.ui.discardAd
import app.feed.ui.getBrandSafetyItemCount
import app.feed.ui.isBrandSafetyEnabled
import app.feed.ui.shouldShowInspectorDebugView
import app.quaravan.QuaraVanSectionHolder
import mj.addIfNotNull
import utils.ViewUtils.resolveColor as getColorCompat
import ads.nativead.PackageActionHandler
import zh.getTopicColor

// Logs with the logger's tag, only when the logger is enabled
private inline fun Logger.logIfEnabled(message: () -> String) {
    if (isEnabled) {
        // The main logger logs under the bare shared tag; any other logger appends its own name,
        // so "curated package" lines can be filtered apart.
        Log.d(if (this === Logger.main) Logger.tag else "${Logger.tag}: $name", message())
    }
}

/**
 * Holds the row list `items` as the only source for positions, view types, divider gaps and ad
 * slots; minItemsBetweenAds, maxItems and brand-safety state are handed to PackageItemFactory for
 * each row it builds.
 */
class SectionFeedAdapter(
    private val context: Context,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val parentSection: Section?,
    private val topicHeaderLinks: List<ValidSectionLink>?,
    private val topicHeaderAction: QuaraVanSectionHolder.SavedState?,
    private val actionHandler: PackageActionHandler,
    private val adEventHandler: SectionView.AdListener2,
    private val feedConfig: NglFeedConfig?,
    private val isCuratedFeed: Boolean,
    private val minItemsBetweenAds: Int,
    private val maxItems: Int,
    private val sectionViewUsageTracker: SectionViewUsageTracker
) : RecyclerView.Adapter<PackageItemViewHolder>() {

    companion object {
        /**
         * Size used by insertItem when the inserted item carries no displaySize of its own.
         */
        val defaultSize: ValidItem.Size = ValidItem.Size.Large

        /**
         * Created with a name, so logIfEnabled prints it after the shared tag.
         */
        private val logger: Logger = Logger.create("curated package")

        /**
         * The ordinal of each entry is the int view type: getItemViewType returns it and
         * onCreateViewHolder and shouldCountTowardsItemCount turn it back with values()[viewType].
         * A new entry needs a holder branch in onCreateViewHolder and a case in
         * shouldCountTowardsItemCount.
         */
        enum class ViewType {
            DIVIDER,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,
            FEED_ACTIONS,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,
            RECOMMENDED_TOPICS_CARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD, //this is a hidden ad which was not filled
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            SEE_MORE
        }

        /**
         * Dividers, group headers, unfilled ads and see-more rows are layout helpers and are not
         * counted; every other type counts. The when is an exhaustive expression over the enum, so
         * a new entry will not compile until it is placed in one of the two groups, and an int
         * outside the enum's range throws from values().
         */
        fun shouldCountTowardsItemCount(viewType: Int): Boolean = when (ViewType.values()[viewType]) {
            ViewType.DIVIDER,
            ViewType.GROUP_HEADER,
            ViewType.AD_NO_AD,
            ViewType.SEE_MORE -> false

            ViewType.FEED_HEADER_MAGAZINE,
            ViewType.FEED_HEADER_PACKAGE,
            ViewType.FEED_HEADER_PACKAGE_CONDENSED,
            ViewType.FEED_HEADER_PROFILE,
            ViewType.FEED_HEADER_TOPIC,
            ViewType.FEED_HEADER_COMMUNITY,
            ViewType.FEED_HEADER_TODAY,
            ViewType.FEED_ACTIONS,
            ViewType.FRANCHISE_CAROUSEL,
            ViewType.FRANCHISE_SINGLE,
            ViewType.ITEM_HOME_CAROUSEL_COVER,
            ViewType.ITEM_INTRO,
            ViewType.ITEM_SECTION,
            ViewType.ITEM_SECTION_STORYBOARD,
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE,
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION,
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM,
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE,
            ViewType.AD_MRAID,
            ViewType.AD_VAST,
            ViewType.AD_CONSTRUCTED_NATIVE,
            ViewType.AD_CONSTRUCTED_NATIVE_DFP,
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
            ViewType.AD_SHADOW,
            ViewType.AD_MRAID_FULL_PAGE,
            ViewType.SPONSOR_HEADER,
            ViewType.HIDDEN_ITEM,
            ViewType.RECOMMENDED_TOPICS_CARD,
            ViewType.RECOMMENDED_MAGAZINES_CARD -> true
        }
    }

    /**
     * Public so the owning RecyclerView can attach it; as an inner class it reads this adapter's
     * items and itemSpacing directly.
     */
    val decoration = DividerDecoration()
    /**
     * Row list in adapter order: position i on screen is items[i], and every insert or removal
     * here needs the matching notify call.
     */
    private val items = mutableListOf<PackageItem>()
    /**
     * A section cover held back so that it lands at the top; released by the next non-cover item
     * in addItem or by flushPending.
     */
    private var pendingCover: SectionCoverItem<FeedItem>? = null
    /**
     * Up to three items of the first curated batch, waiting to be wrapped into one
     * CarouselPackageItem; they are not in items until wrapped or flushed.
     */
    private val pendingItems = mutableListOf<ValidItem<FeedItem>>()
    /**
     * True until the first curated batch is either wrapped into a carousel or abandoned;
     * clearItems sets it back.
     */
    private var isFirstBatch = true
    /**
     * Set in addItem when the held cover's main item has the same id as the item that follows it,
     * and passed into every row built by createItemHolder after that.
     */
    private var brandSafetyMatched = false

    /**
     * Index in items of the first plain (non-cover, non-franchise) row, or -1 before there is one;
     * appendItems numbers the ten rows starting here.
     */
    private var firstItemIndex = -1
    /**
     * Thickness of painted divider gaps and of the bottom offset; also subtracted from maxItems
     * for some view holders.
     */
    val itemSpacing = context.resources.getDimensionPixelSize(ai.f_2.W)

    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        // Top gap for rows inside a group, used in place of itemSpacing.
        private val horizontalPadding = context.resources.getDimensionPixelSize(ai.f_2.V)

        private val dividerPaint = Paint().apply {
            color = getColorCompat(context, ai.c_2.f)
        }

        // Rows that need a divider item get a real DividerPackageItem row instead of a painted
        // gap, so they never get one here; a gap below is painted only when this row allows it and
        // the next row needs a divider item. Example: a card at 4 that allows a divider below,
        // with items[5] needing a divider item, returns true.
        private fun hasDividerBelow(f: PackageItem, index: Int): Boolean {
            if (f.needsDividerItem()) {
                return false
            }
            if (!f.allowsDividerBelow()) {
                return false
            }
            return items.getOrNull(index + 1)?.needsDividerItem() == true
        }

        // The first row gets a gap above unless it is a CardMarker; any other row gets one only
        // when the row before it is one of the listed card, ad, replacement, topic header,
        // see-more or today-header types.
        private fun hasDividerAbove(f: PackageItem, index: Int): Boolean {
            if (f.needsDividerItem()) {
                return false
            }
            if (!f.allowsDividerAbove()) {
                return false
            }
            return when (val previous = items.getOrNull(index - 1)) {
                null -> f !is CardMarker
                is BasePackageItem,
                is CarouselCoverItem,
                is AdItemViewHolder<*>,
                is ItemReplacement,
                is FeedHeaderTopicItem,
                is SeeMoreViewHolderItem,
                is TodayHeaderItem -> true
                else -> false
            }
        }

        // Items inside a group use the narrower spacing
        private fun isTopLevel(f: PackageItem): Boolean = when (f) {
            is Franchisable -> !f.isInGroup
            else -> true
        }

        // Reserves exactly the space that onDraw paints, using the same two checks, so the painted
        // rectangles land in empty space and do not cover child views.
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // A child being removed or animated may have no adapter position; returning here keeps
            // items from being indexed with -1.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            val f = items[position]
            // Grouped rows get the narrower horizontalPadding above them, while the bottom gap
            // stays itemSpacing.
            val indentation = if (isTopLevel(f)) itemSpacing else horizontalPadding
            outRect.set(
                0,
                if (hasDividerAbove(f, position)) indentation else 0,
                0,
                if (hasDividerBelow(f, position)) itemSpacing else 0
            )
        }

        // Paints the gaps reserved in getItemOffsets across the full width of the list, checking
        // each attached child by its adapter position.
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount <= 0) {
                return
            }
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position != RecyclerView.NO_POSITION) {
                    val f = items[position]
                    val right: Float = parent.width.toFloat()
                    if (hasDividerAbove(f, position)) {
                        // The gap sits outside the child's top margin, so the margin is subtracted
                        // before drawing upward by the same height used in getItemOffsets.
                        val top = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                        val padding = if (isTopLevel(f)) itemSpacing else horizontalPadding
                        c.drawRect(0F, top - padding.toFloat(), right, top.toFloat(), dividerPaint)
                    }
                    if (hasDividerBelow(f, position)) {
                        // Likewise the bottom gap starts below the bottom margin and is
                        // itemSpacing tall.
                        val bottom = child.bottom + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                        c.drawRect(0F, bottom.toFloat(), right, bottom + itemSpacing.toFloat(), dividerPaint)
                    }
                }
            }
        }
    }

    /**
     * Resets every batching and numbering field together with the rows, so the next addItem sees
     * an empty list and builds headers, cover and numbering from scratch.
     */
    fun clearItems() {
        items.clear()
        pendingItems.clear()
        isFirstBatch = true
        pendingCover = null
        brandSafetyMatched = false
        firstItemIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers can iterate it while items keeps changing.
     */
    fun getItemsSnapshot() = items.toList()

    /**
     * Appends one ActionsItem at the current end for curated packages, or for shareable sections
     * in non-curated feeds; flushPending calls it after all pending rows are placed.
     */
    private fun addActionsItem() {
        val initialSize = items.size
        if (section.isCuratedPackage || (!isCuratedFeed && section.meta.canShare)) {
            addItemInternal(ActionsItem(section.actionsInfo))
            notifyItemInserted(initialSize)
            logger.logIfEnabled { "[${section.title}] + $initialSize (PackageActions)" }
        }
    }

    /**
     * Places one item and, when items is still empty, the rows that head the feed: sponsor header
     * first, then either a cover (merged or synthesized) or a section header, then the item. The
     * rows added are counted in size so that one notifyItemRangeInserted covers them all.
     */
    private fun addItemWithHeaders(item: ValidItem<FeedItem>) {
        var size = 0
        val initialSize = items.size
        // the sponsor header goes first
        if (initialSize == 0) {
            size += addSponsorHeader(section)
        }
        // A package intro is due only for the very first row and only when a feed config is
        // present.
        val shouldShowPackageIntro = initialSize == 0 && feedConfig != null
        // A cover section that starts with something other than its own cover needs a synthetic
        // cover in front.
        val shouldShowSectionCover = initialSize == 0 && section.isCoverSection && item !is SectionCoverItem<*>
        // Covers are only built for top-level sections; with a parentSection the else branch adds
        // the parent's section header instead.
        val added = if (parentSection == null && (shouldShowPackageIntro || shouldShowSectionCover)) {
            // curated package should have a cover if either one of
            // 1. a feed config is set
            // 2. the section shows a cover
            val headerImage = feedConfig?.headerImageURL?.let {
                ValidImage.create(largeURL = it)
            }
            val headerUser = feedConfig?.headerAuthorRemoteId
                ?.let { ValidSectionLink(it) }
            val headerAvatar = feedConfig?.headerAuthorAvatarURL?.let { ValidImage.create(mediumURL = it) }
            // The item is itself a cover, so it is merged with the feed config rather than
            // preceded by another cover.
            if (item is SectionCoverItem<*>) {
                // for a section cover item, the feed config values win over the item's own values
                val cover = item as SectionCoverItem<FeedItem>
                // Each feed config value that is set replaces the cover's own value; unset ones
                // fall back to the cover, field by field.
                cover.copy(
                    image = headerImage ?: cover.image,
                    description = feedConfig?.headerDescription ?: cover.description,
                    author = cover.author.copy(
                        authorDisplayName = feedConfig?.headerAuthorName ?: cover.authorDisplayName,
                        authorSectionLink = headerUser ?: cover.authorSectionLink,
                        authorImage = headerAvatar ?: cover.authorImage
                    )
                ).let {
                    // The count from this call becomes `added`, the result of the whole if
                    // expression.
                    appendItems(items, it)
                }
            } else {
                // otherwise synthesize a section cover in front of the item
                val authorDisplayName = feedConfig?.headerAuthorName ?: section.authorDisplayName
                // Synthetic cover built from the section's own title, description and author, with
                // feed config values taking priority where set.
                val packageCover = SectionCoverItem(
                    ItemCore(
                        "synthetic-section-cover",
                        null,
                        FeedItem().apply {
                            type = "synthetic-section-cover"
                            this.authorDisplayName = authorDisplayName
                        },
                        null,
                        false,
                        null,
                        null,
                        "default",
                        null,
                        null,
                        null,
                        false
                    ),
                    section.remoteId,
                    section.title.orEmpty(),
                    headerImage,
                    null,
                    feedConfig?.headerDescription ?: section.sectionInfo.description,
                    AuthorCore(
                        authorDisplayName,
                        headerUser
                            ?: section.authorUserId?.let { ValidSectionLink("flipboard/user%2F$it") },
                        headerAvatar ?: section.meta.authorImage?.toValidImage(),
                        section.meta.authorUsername
                    )
                )
                // The cover's row count goes into size here, while the item's count on the next
                // line becomes `added`.
                size += appendItems(items, packageCover)
                appendItems(items, item)
            }
        } else {
            // curated feeds don't show the section header
            if (initialSize == 0 && !isCuratedFeed) {
                // Non-curated feeds get a section header for the parent section when there is one,
                // otherwise for this section.
                size += addSectionHeader(parentSection ?: section)
            }
            appendItems(items, item)
        }
        size += added

        // Skips the notify when nothing was added, for example when createItemHolder returned null
        // for the item.
        if (size > 0) {
            notifyItemRangeInserted(initialSize, size)
        }
    }

    /**
     * Adds one row, first putting a DividerPackageItem between it and the last row when both need
     * a divider item. Example: last row and new row both need one, so items grows by two.
     */
    private fun addItemInternal(item: PackageItem) {
        // Two consecutive items that need a divider get a divider item between them.
        if (item.needsDividerItem()) {
            items.lastOrNull()?.let { previous ->
                if (previous.needsDividerItem()) {
                    items.add(DividerPackageItem())
                }
            }
        }
        items.add(item)
    }

    /**
     * Chooses the row type for an ad; the checks run in order and the first match wins. Invalid or
     * unfilled ads become hidden NoAdItem rows, video ads need both a video view and the matching
     * enabled flag, and MRAID ads need an mraidView.
     */
    private fun createAdHolder(adHolder: AdLoader.AdHolder): AdItemViewHolder<AdLoader.AdHolder> {
        val ad = adHolder.ad
        val adItem = ad.item
        val adVideoView = adHolder.videoView
        if (adItem == null || !ad.isValid() || ad.isNoAd()) {
            // if ad is 'no-ad' or is in 'error' state
            logger.logIfEnabled { "[${section.title}] ad is 'no-ad' or invalid" }
            return NoAdItem(adHolder)
        }

        if (adVideoView != null &&
            ((adItem.isVast() && AdManager.isVastEnabled()) ||
                    (ad.isDfpVideoAd() && AdManager.isDfpVideoEnabled()))
        ) {
            // A VAST ad without a video view, or with VAST turned off, falls through to the later
            // checks instead.
            return VideoViewAdItem(adHolder)
        }

        val isMraid = ad.is300x250Mraid() || ad.is300x600Mraid() || adItem.isMraidFullBleed
        if (isMraid && adHolder.mraidView != null) {
            return AdPackageItem(adHolder)
        }

        return when {
            adItem.isNativeAd() && adItem.dfpUnifiedNativeAd != null -> DfpAdItem(
                adHolder
            )
            adItem.isSponsoredStoryboard -> NativeAdItem3(adHolder)
            // Native ads with sub type "magazine" are not turned into NativeAdItem2 rows and fall
            // through to the VAST check or the fallback.
            adItem.isNativeAd() && ad.sub_type != "magazine" -> NativeAdItem2(adHolder)
            adItem.isVast() -> VastAdItem(adHolder)
            else -> {
                logger.logIfEnabled {
                    "[${section.title}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adItem.type} | content item type: ${adItem.refersTo?.type})"
                }
                // Any unmatched ad has its ad_type rewritten to "no-ad" on the Ad object itself
                // before a hidden row is returned.
                ad.ad_type = "no-ad"
                NoAdItem(adHolder)
            }
        }
    }

    /**
     * Builds the row for one item through PackageItemFactory, or returns null for a section cover
     * in a curated feed that is not a curated package; every caller skips a null result.
     */
    private fun createItemHolder(
        size: ValidItem.Size,
        item: ValidItem<FeedItem>,
        franchise: FranchiseItem<FeedItem>? = null,
        displayOrder: Int? = null
    ): PackageItem? {
        if (isCuratedFeed && !section.isCuratedPackage && item is SectionCoverItem<*>) {
            return null
        }
        return PackageItemFactory.create(
            size,
            item,
            section,
            parentSection,
            feedConfig,
            minItemsBetweenAds,
            maxItems,
            franchise,
            displayOrder,
            brandSafetyMatched
        )
    }

    /**
     * Finds where the next ad can go: walks rows from the last placed ad, adding each row's
     * adSpacingCount, and returns the index just after the first card where the count has reached
     * the section's ad spacing, the slot is not inside a group, lies beyond what the user has
     * seen, and passes the range check. Returns -1 when no row qualifies.
     */
    private fun findAdInsertIndex(
        lastShownItemIndex: Int,
        ad: Ad? = null
    ): Int {
        val tag = if (ad != null) "Placing Ad" else "Requesting Ad"
        val lastAdIndex = adManager.lastPlacedAdIndex
        val minItemsBeforeAd = adManager.getAdSpacing(section.remoteId)
        var currentBrandSafetyItems = 0
        // If lastAdIndex is negative, we pretend it is zero.
        val adInsertLowerBound = lastAdIndex.coerceAtLeast(0)
        for (index in adInsertLowerBound until itemCount) {
            val nextIndex = index + 1
            val item = items[index]
            // Every row adds to the count, but only card rows can be followed by an ad.
            currentBrandSafetyItems += item.adSpacingCount()
            if (item is BaseItemCard<*>) {
                if (currentBrandSafetyItems < minItemsBeforeAd) {
                    logger.logIfEnabled {
                        "[${section.title}] [$tag] found ad safe item at $index, current count: $currentBrandSafetyItems"
                    }
                } else {
                    val next = items.getOrNull(nextIndex)
                    // Both this row and the next are grouped, so an ad here would split the group;
                    // the walk goes on to later cards.
                    if (item is Franchisable && item.isInGroup && next is Franchisable && next.isInGroup) {
                        logger.logIfEnabled {
                            "[${section.title}] [$tag] found ad safe item at $index, cannot place ad at $nextIndex because it's inside a group"
                        }
                    } else if (nextIndex > lastShownItemIndex) {
                        // The insertion range check only applies to a real ad (ad != null) when
                        // brand safety and the inspector debug view are both on; ad requests skip
                        // it.
                        if (isBrandSafetyEnabled() &&
                            ad != null && ad.shouldShowInspectorDebugView() &&
                            !item.isInAdInsertionRange()
                        ) {
                            logger.logIfEnabled {
                                "[${section.title}] [$tag] found ad safe item at $index, cannot place ad at $nextIndex because it is outside of ad insertion range"
                            }
                        } else {
                            logger.logIfEnabled {
                                "[${section.title}] [$tag] found ad safe item at $index, current count: $currentBrandSafetyItems (now eligible to place ad at $nextIndex)"
                            }
                            return nextIndex
                        }
                    } else {
                        logger.logIfEnabled {
                            "[${section.title}] [$tag] found ad safe item at $index, cannot place ad at $nextIndex because user has seen up to $lastShownItemIndex"
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Expands one item into rows and returns how many were added. The field items is also written
     * by addItemInternal, so callers pass that same list. Non-single franchises become a gateway
     * card or carousel in curated packages, otherwise an optional group header, one card per
     * visible child and a see-more row; other items become one card.
     */
    private fun appendItems(items: MutableList<PackageItem>, item: ValidItem<FeedItem>): Int {
        var count = 0
        if (item is FranchiseItem<*> && !item.showAsSingleItem) {
            val franchise = item as FranchiseItem<FeedItem>
            if (section.isCuratedPackage) {
                // curated package should show franchise items as carousel
                val layoutStyle = item.core.legacyItem.customizer?.customizations?.franchise?.preferredLayoutStyle
                // Only section-link children are used for gateway rows; a franchise with none adds
                // nothing and returns 0.
                val gatewayItems = franchise.items.filterIsInstance<SectionLinkItem<FeedItem>>()
                if (gatewayItems.isNotEmpty()) {
                    // if only show 1 item, do not show carousel
                    // unless carousel is the preferred layout style
                    if (gatewayItems.size <= 1 && layoutStyle != "carousel") {
                        items.add(
                            FranchiseCard(
                                franchise,
                                gatewayItems.first()
                            )
                        )
                        return 1
                    } else {
                        items.add(FranchiseCarouselItem(franchise, gatewayItems))
                        return 1
                    }
                } else {
                    return 0
                }
            } else {
                if (!franchise.title.isNullOrBlank()) {
                    logger.logIfEnabled { "[${section.title}] + ${items.size} (GroupHeader: ${franchise.title})" }
                    items.add(GroupHeaderItem(franchise, getTopicColor(item.legacyItem)))
                    count++
                }
                var currentDisplayOrder = 1
                val numbered = franchise.numbered
                // Hidden children are skipped and do not take up a display number.
                franchise.items.forEachIndexed { franchiseIndex, franchising ->
                    if (section.isHidden(franchising.legacyItem)) {
                        return@forEachIndexed
                    }

                    // Size fallback is the child's own size, then the franchise's, then Large for
                    // index 0 and Small after. The index counts hidden children too, so if the
                    // first child is hidden the next one defaults to Small.
                    val size = franchising.displaySize
                        ?: item.displaySize
                        ?: if (franchiseIndex == 0) ValidItem.Size.Large else ValidItem.Size.Small

                    // Numbers follow only the rows actually created, so a child that produces no
                    // row leaves no gap in the numbering.
                    val displayOrder = if (numbered) currentDisplayOrder else null
                    createItemHolder(size, franchising, franchise, displayOrder)?.let { packageItem ->
                        logger.logIfEnabled {
                            "[${section.title}] + ${items.size} (${packageItem.javaClass.simpleName}${
                                if (packageItem is BaseItemCard<*>) ": ${packageItem.item.type}" else ""
                            })"
                        }
                        addItemInternal(packageItem)
                        // only count towards items shown
                        count++
                        currentDisplayOrder++
                    }
                }

                if (franchise.sectionLink != null) {
                    // a franchise with a section link gets a see more item
                    SeeMoreViewHolderItem(franchise).also {
                        items.add(it)
                        count++
                    }
                }
            }
        } else {
            // Only plain, non-cover items set the numbering start; franchise rows never do.
            if (firstItemIndex == -1 && item !is SectionCoverItem<*>) {
                firstItemIndex = items.size
            }

            val shouldNumber = feedConfig?.numberFirst10Items ?: false
            // Example: firstItemIndex 2; rows added while items.size is 2 to 11 get numbers 1 to
            // 10, and from size 12 on they are not numbered.
            val isNumberableItem = firstItemIndex != -1 && items.size < firstItemIndex + 10
            val displayOrder = if (shouldNumber && isNumberableItem) items.size + 1 - firstItemIndex else null

            // With numbering on, the item's own displaySize is ignored: numbered rows are Large
            // and later rows Small.
            val size = if (shouldNumber) {
                if (isNumberableItem) ValidItem.Size.Large else ValidItem.Size.Small
            } else {
                item.displaySize ?: ValidItem.Size.Undefined
            }

            createItemHolder(size, item, displayOrder = displayOrder)?.let { packageItem ->
                logger.logIfEnabled {
                    "[${section.title}] + ${items.size} (${packageItem.javaClass.simpleName}${
                        if (packageItem is BaseItemCard<*>) ": ${packageItem.item.type}" else ""
                    })"
                }
                addItemInternal(packageItem)
                count++
            }
        }
        return count
    }

    /**
     * Adds a profile, topic or community header row and returns 1, or adds nothing and returns 0
     * for any other section. The topic header takes its following state from the adapter's
     * parentSection, not from the section argument.
     */
    private fun addSectionHeader(section: Section): Int {
        if (section.isProfile) {
            logger.logIfEnabled { "[${section.title}] + ${items.size} (ProfileFeedHeader)" }
            addItemInternal(ProfileHeaderItem())
        } else if (section.isTopic) {
            logger.logIfEnabled { "[${section.title}] + ${items.size} (TopicFeedHeader)" }
            addItemInternal(
                TopicHeaderItem(
                    parentSection,
                    topicHeaderLinks,
                    parentSection?.isFollowing == true
                )
            )
        } else if (section.isCommunity) {
            logger.logIfEnabled { "[${section.title}] + ${items.size} (CommunityFeedHeader)" }
            addItemInternal(CommunityHeaderItem())
        } else {
            return 0
        }
        return 1
    }

    /**
     * Adds a sponsor header and returns 1 only when the section has a sponsored author with a
     * non-blank display name; otherwise returns 0. The !! below relies on the takeUnless check.
     */
    private fun addSponsorHeader(section: Section): Int = section
        .meta
        .sponsoredAuthor
        ?.takeUnless { it.authorDisplayName.isNullOrBlank() }
        ?.let { sponsorAuthor ->
            logger.logIfEnabled { "[${section.title}] + ${items.size} (SponsorHeader)" }
            addItemInternal(
                SponsorHeaderItem(
                    sponsorAuthor.authorDisplayName!!,
                    sponsorAuthor.authorImage?.toValidImage()
                )
            )
            1
        }
        ?: 0

    /**
     * Position of the first card whose item has this id, or of a carousel cover that contains it;
     * -1 when no row matches.
     */
    fun findItemPosition(itemId: String): Int =
        items.indexOfFirst {
            (it is BaseItemCard<*> && it.item.id == itemId) ||
                    (it is CarouselCoverItem && it.items.any { item -> item.id == itemId })
        }

    /**
     * Gathers brand-safety targeting data from cards around the next ad slot. Starting one row
     * before findAdInsertIndex(index), it takes each ad-relevant card with the next such card,
     * merges tags, keywords, adjacent topics and source URLs of both, and returns once
     * getBrandSafetyItemCount cards are counted; null if the list ends first.
     */
    fun getBrandSafetyRange(index: Int): BrandSafetyTargetingKeys? {
        var count = 0
        val tags = LinkedHashSet<String>()
        val keywords = LinkedHashSet<String>()
        val adjacentTopics = LinkedHashSet<String>()
        val excludedIds = LinkedHashSet<String>()
        val brandSafetyMinItems = getBrandSafetyItemCount()
        var referringURL: String? = null
        var urlIsClean: Boolean? = null

        // No ad is passed, so the insertion range check in findAdInsertIndex is skipped here.
        val nextIndex = findAdInsertIndex(index)
        logger.logIfEnabled { " >>> Brand Safety: Next Ad insert index starts at $nextIndex" }

        // Example: a slot at 7 starts the scan at 6, the card just above it; a -1 result starts it
        // at 0.
        val startingPoint = (nextIndex - 1).coerceAtLeast(0)
        for (i in startingPoint until itemCount) {
            val card = items[i]
            if (card is AdsBaseCard) {
                var nextCardIndex = i
                var next: PackageItem?
                do {
                    nextCardIndex++
                    next = items.getOrNull(nextCardIndex)
                } while (next != null && next !is AdsBaseCard)
                // skip the card when both it and the next card are inside a group
                if (!(card is Franchisable && card.isInGroup && next is Franchisable && next.isInGroup)) {
                    // Each counted card is marked as checked, and its items feed all four sets.
                    count++
                    card.setBrandSafetyChecked(true)
                    card.forEachValidItem(3) { validItem ->
                        tags.addAll(validItem.legacyItem.brandSafetyTags)
                        keywords.addAll(validItem.legacyItem.brandSafetyKeywords)
                        adjacentTopics.addAll(validItem.legacyItem.brandSafetyAdjacentTopics)
                        // Only the first source URL found becomes referringURL; urlIsClean is set
                        // from that item's tags containing "b:clean" and stays null when the item
                        // has no tags.
                        if (validItem.legacyItem.sourceURL != null && referringURL == null) {
                            referringURL = validItem.legacyItem.sourceURL
                            if (validItem.legacyItem.brandSafetyTags.isNotEmpty()) {
                                urlIsClean = validItem.legacyItem.brandSafetyTags.contains("b:clean")
                            }
                        }
                        excludedIds.addIfNotNull(validItem.legacyItem.sourceURL)
                        logger.logIfEnabled {
                            " >>> Brand Safety item at $i: [${validItem.legacyItem.strippedTitle}], " +
                                    "tags ${validItem.legacyItem.brandSafetyTags}, " +
                                    "keywords ${validItem.legacyItem.brandSafetyKeywords}, " +
                                    "adjacent topics ${validItem.legacyItem.brandSafetyAdjacentTopics}, " +
                                    "content url ${validItem.legacyItem.sourceURL}"
                        }
                    }
                    // The following card's data is merged too, but it never sets referringURL; its
                    // log line is written only on the pass where count equals the threshold.
                    next?.forEachValidItem(3) { validItem ->
                        tags.addAll(validItem.legacyItem.brandSafetyTags)
                        keywords.addAll(validItem.legacyItem.brandSafetyKeywords)
                        adjacentTopics.addAll(validItem.legacyItem.brandSafetyAdjacentTopics)
                        excludedIds.addIfNotNull(validItem.legacyItem.sourceURL)
                        if (count == brandSafetyMinItems) {
                            logger.logIfEnabled {
                                " >>> Brand Safety item at ${i + 1}: [${validItem.legacyItem.strippedTitle}], " +
                                        "tags ${validItem.legacyItem.brandSafetyTags}, " +
                                        "keywords ${validItem.legacyItem.brandSafetyKeywords}, " +
                                        "adjacent topics ${validItem.legacyItem.brandSafetyAdjacentTopics}, " +
                                        "content url ${validItem.legacyItem.sourceURL}"
                            }
                        }
                    }
                }
            }

            // Checked after every row, whether or not it was an ad-relevant card, so the scan
            // stops at the first row where the threshold is reached.
            if (count >= brandSafetyMinItems) {
                logger.logIfEnabled { " >>> Brand Safety: Next Ad insert index ends at ${i + 1}" }
                return BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, excludedIds, referringURL, urlIsClean)
            }
        }

        return null
    }

    /**
     * Returns the item of the first card, or the first item of a carousel cover, among the rows
     * fully on screen; null when there is none.
     */
    fun getFirstVisibleItem(): ValidItem<FeedItem>? {
        if (itemCount > 0) {
            // The layout manager reports -1 when no row is fully visible; clamping turns that into
            // row 0.
            val first =
                layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            val last =
                layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
            items.subList(first, last + 1).forEach { item ->
                when (item) {
                    is BaseItemCard<*> -> return item.item
                    is CarouselCoverItem -> return item.items
                        .firstOrNull()
                    else -> {}
                }
            }
        }
        return null
    }

    /** Height in pixels of the header rows (CardMarker) now laid out at the top of the feed. */
    fun getHeaderHeight(): Int = (0 until layoutManager.childCount)
        .mapNotNull { layoutManager.getChildAt(it) }
        .filter { items.getOrNull(layoutManager.getPosition(it)) is CardMarker }
        .sumOf { it.height }

    /**
     * Rows on screen, widened by extraVisibilityBuffer on both sides and clamped to the list. The
     * result is a subList view backed by items, so it should be copied before items changes again.
     */
    fun getVisibleItems(extraVisibilityBuffer: Int = 0): List<PackageItem> {
        return if (itemCount == 0) {
            emptyList()
        } else {
            val first = (layoutManager.findFirstVisibleItemPosition() - extraVisibilityBuffer)
                .coerceIn(0, itemCount - 1)
            val last = (layoutManager.findLastVisibleItemPosition() + extraVisibilityBuffer)
                .coerceIn(0, itemCount - 1)
            items.subList(first, last + 1)
        }
    }

    /**
     * Releases everything held back: the cover first so it ends up on top, then any curated items
     * not yet wrapped, each placed with headers.
     */
    fun flushPending() {
        pendingCover?.let { addItemWithHeaders(it) }
        pendingCover = null
        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { addItemWithHeaders(it) }
            pendingItems.clear()
        }
        // in case the section is empty, try to add header
        if (items.size == 0 && !isCuratedFeed) {
            if (addSectionHeader(parentSection ?: section) > 0) {
                notifyItemInserted(0)
            }
        }
        addActionsItem()
    }

    /**
     * Entry point for each loaded item. Hidden items and unwanted covers are dropped, the first
     * curated batch is collected for a carousel, a cover section's cover is held back, and every
     * other item is placed right away after any held cover.
     */
    fun addItem(item: ValidItem<FeedItem>) {
        if (section.isHidden(item.legacyItem)) {
            return
        }

        if (isCuratedFeed && !section.isCuratedPackage && item is SectionCoverItem<*>) {
            return
        }

        // if we have not shown 3 items we could wrap into a package and it is the first batch, accumulate until we have some
        if (isCuratedFeed && isFirstBatch && pendingItems.size < 3) {
            pendingItems.add(item)
            // Only the item just added is checked, since any earlier item that failed this check
            // would already have ended the batch.
            if (CarouselPackageItem.isCoverEligible(item)) {
                // if we now have 3 items that we can wrap, add it as a package
                if (pendingItems.size == 3) {
                    val initialSize = items.size
                    // A copy is wrapped because pendingItems is cleared right after.
                    addItemInternal(CarouselPackageItem(pendingItems.toList()))
                    notifyItemInserted(initialSize)
                    isFirstBatch = false
                    pendingItems.clear()
                }
            } else {
                // when the current item can't be wrapped, abort wrap attempt and handle the pendings individually
                pendingItems.forEach { addItemWithHeaders(it) }
                pendingItems.clear()
                isFirstBatch = false
            }
        } else {
            // A later cover replaces an earlier one still held back.
            if (section.isCoverSection && item is SectionCoverItem<*>) {
                // section cover should be at the top always, hold on to it
                pendingCover = item as SectionCoverItem<FeedItem>
            } else {
                // process any pending first.
                pendingCover?.let { cover ->
                    brandSafetyMatched = cover.legacyItem.mainItem?.id == item.id
                    addItemWithHeaders(cover)
                }
                pendingCover = null
                addItemWithHeaders(item)
            }
        }
    }

    /**
     * Inserts one row at a given index without headers, divider rows or numbering; nothing happens
     * when createItemHolder returns null, and the index must be between 0 and the row count.
     */
    fun insertItem(item: ValidItem<FeedItem>, index: Int) {
        val size = item.displaySize
        createItemHolder(
            size = size ?: defaultSize,
            item = item,
            franchise = null,
            displayOrder = null
        )?.let {
            items.add(index, it)
            notifyItemInserted(index)
            logger.info("Successfully inserted an item at $index.")
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The enum ordinal is the int RecyclerView uses to pick and reuse holders.
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    /**
     * Swaps every card whose item equals newItem, or is now hidden, for an ItemReplacement that
     * keeps the original card and the given index. Positions do not change, so notifyItemChanged
     * is enough.
     */
    fun replaceItemsForItem(index: Int, newItem: FeedItem? = null) {
        items.forEachIndexed { i, f ->
            if (f is BaseItemCard<*>) {
                val legacyItem = f.item.legacyItem
                if (legacyItem == newItem || section.isHidden(legacyItem)) {
                    items[i] = ItemReplacement(f, index)
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Undoes replaceItemsForItem for rows whose items are no longer hidden, and only when the
     * section allows unhiding.
     */
    fun restoreItems() {
        if (section.isUnhidingEnabled) {
            items.forEachIndexed { i, f ->
                if (f is ItemReplacement) {
                    val old = f.originalItem
                    if (!section.isHidden(old.item.legacyItem)) {
                        items[i] = old
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Binds the row, then asks for more content when a card sits within five items of the end of
     * the section's loaded items.
     */
    override fun onBindViewHolder(holder: PackageItemViewHolder, position: Int) {
        val f = items[position]

        holder.bind(f, section)

        val droid = f as? BaseItemCard<*>
        if (droid != null) {
            droid.item?.let {
                if (it.positionInFeed != null) {
                    // Example: with 20 section items, a card at positionInFeed 14 gives 19, which
                    // reaches 19, so loadMore is called; it is called again for each such bind.
                    val topRow = it.positionInFeed!!.toInt() + 5
                    if (topRow >= section.items.size - 1) {
                        actionHandler.loadMore()
                    }
                }
            }
        }
    }

    /**
     * Maps the ordinal back to a ViewType and builds the matching holder; grouped types pass the
     * enum on so one factory can pick the layout for each size.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemViewHolder {
        return when (ViewType.values()[viewType]) {
            ViewType.DIVIDER -> DividerViewHolder(parent)
            ViewType.HIDDEN_ITEM -> HiddenItemHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderHolder(
                parent,
                actionHandler
            )
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder2(
                parent,
                actionHandler
            )
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> PackageHeaderViewHolder(
                parent,
                actionHandler
            )
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderHolder(
                parent,
                topicHeaderAction,
                actionHandler
            )
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TODAY -> TodayHeaderViewHolder(parent)
            ViewType.FEED_ACTIONS -> EndOfFeedViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> GatewayItemViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            ViewType.RECOMMENDED_TOPICS_CARD -> RecommendedTopicsViewHolder(
                context,
                parent,
                maxItems - itemSpacing
            )
            ViewType.RECOMMENDED_MAGAZINES_CARD -> MagazineCarouselViewHolder.create(
                parent,
                sectionViewUsageTracker,
                actionHandler
            )
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> SectionCoverViewHolder(
                parent,
                parentSection,
                section,
                actionHandler
            )
            ViewType.ITEM_INTRO -> IntroViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION -> SectionLinkViewHolder(
                section,
                parent,
                actionHandler
            )
            ViewType.ITEM_SECTION_STORYBOARD -> SectionStoryboardViewHolder(
                parent,
                section,
                actionHandler
            )
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE -> GenericPackageViewHolder.create(
                section,
                ViewType.values()[viewType],
                parent,
                actionHandler
            )
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION -> StatusViewHolder.create(
                section,
                ViewType.values()[viewType],
                parent,
                actionHandler
            )
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM -> VideoViewHolder.create(
                section,
                ViewType.values()[viewType],
                parent,
                actionHandler
            )
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(
                section,
                ViewType.values()[viewType],
                parent,
                actionHandler
            )
            ViewType.AD_MRAID -> AdViewHolder2.create(
                parent,
                adManager
            )
            ViewType.AD_MRAID_FULL_PAGE -> AdViewHolder2.createForFullPage(
                parent,
                adManager,
                true
            )
            ViewType.AD_VAST -> VideoAdViewHolder.create(
                parent,
                adManager,
                section
            )
            ViewType.AD_CONSTRUCTED_NATIVE -> AdViewHolder.create(
                parent,
                adEventHandler,
                false,
                maxItems - itemSpacing
            )
            // Storyboard native ads reuse the section storyboard holder.
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> SectionStoryboardViewHolder(
                parent,
                section,
                actionHandler
            )
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> AdViewHolder.create(
                parent,
                adEventHandler,
                true,
                maxItems - itemSpacing
            )
            ViewType.AD_SHADOW -> AdViewHolder3(parent)
            // Unfilled ads get a GONE view, so their row takes no space while keeping its position
            // in items.
            ViewType.AD_NO_AD -> NoAdViewHolder(
                View(parent.context).apply {
                    visibility = View.GONE
                }
            )
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    /**
     * Places one loaded ad: checks there are enough rows, finds a slot, builds the ad row, adds
     * dividers where both neighbours need them, appends any companion ad right after, and finally
     * removes ad rows the ad manager returns. If no slot is found the ad is not placed, and the
     * brand-safety drop callback may run.
     */
    fun placeAd(
        adHolder: AdLoader.AdHolder,
        adIndex: Int,
        lastShownItemIndex: Int,
        floatingViewCoordinator: FloatingViewCoordinator,
        notifyBrandSafetyAdDropped: () -> Unit,
    ) {
        val lastAdIndex = adManager.lastPlacedAdIndex
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        var adCount = 0
        val size = items.size

        val ad = adHolder.ad
        logger.logIfEnabled {
            "[${section.title}] trying to place ad (lastPlacedAdIndex = $lastAdIndex, " +
                    "lastShownItemIndex = $lastShownItemIndex, " +
                    "minItemsBeforeShown = $minItemsBeforeShown, " +
                    "size = $size)"
        }

        // not enough items in the feed to place this ad
        if (lastAdIndex + minItemsBeforeShown > size) {
            logger.logIfEnabled { "[${section.title}] not enough items in feed to place ad" }
            return
        }

        val adInsertIndex = findAdInsertIndex(lastShownItemIndex, ad)
        if (adInsertIndex == -1) {
            if (isBrandSafetyEnabled() && ad.shouldShowInspectorDebugView()) {
                logger.logIfEnabled {
                    "Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range"
                }
                notifyBrandSafetyAdDropped()
            }
        } else {
            // next holds the row just above the slot and previous the row now at the slot, which
            // will end up below the ad.
            val next = items[adInsertIndex - 1]
            val previous = items.getOrNull(adInsertIndex)
            val adItem = ad.item

            // Example: last ad at 4 and slot at 7 add up the spacing counts of rows 4, 5 and 6.
            for (index in lastAdIndex.coerceAtLeast(0) until adInsertIndex) {
                adCount += items[index].adSpacingCount()
            }

            // initialize Item View Holder for the first part of the ad.
            var packageAdItem: AdItemViewHolder<AdLoader.AdHolder> = createAdHolder(adHolder)
            packageAdItem.setItemsSinceLastAd(adCount - minItemsBeforeShown)
            adManager.onAdPlaced()

            var insertIndex = adInsertIndex
            // if both the item before and the ad need a divider, add a divider item between them
            if (next.needsDividerItem() && packageAdItem.needsDividerItem()) {
                items.add(insertIndex, DividerPackageItem())
                notifyItemInserted(insertIndex)
                // increment to the added divider
                insertIndex++
            }
            items.add(insertIndex, packageAdItem)
            notifyItemInserted(insertIndex)

            logger.logIfEnabled {
                "[${section.title}] + $insertIndex (${packageAdItem.javaClass.simpleName} - " +
                        "ad type: ${ad.ad_type} / ${ad.sub_type} | " +
                        "item type: ${adItem?.type} | " +
                        "content item type: ${adItem?.refersTo?.type})"
            }
            // Index of the row right after the ad, where a companion ad or trailing divider goes.
            var topRow = insertIndex + 1

            // initialize Item View Holder for the second part (companion ad) of the ad.
            val companionAdHolder = ad.dfp_companion_ad
            if (companionAdHolder != null) {
                // packageAdItem now holds the companion, so the trailing divider check below looks
                // at the companion rather than the first ad.
                packageAdItem = createAdHolder(companionAdHolder)
                items.add(topRow, packageAdItem)
                logger.logIfEnabled {
                    "[${section.title}] + $topRow (${packageAdItem.javaClass.simpleName} - " +
                            "ad type: ${companionAdHolder.ad.ad_type} / ${companionAdHolder.ad.sub_type} | " +
                            "item type: ${companionAdHolder.ad.item?.type} | " +
                            "content item type: ${companionAdHolder.ad.item?.refersTo?.type})"
                }
                notifyItemInserted(topRow)
                topRow++
            }

            if (packageAdItem.needsDividerItem() && previous != null && previous.needsDividerItem()) {
                items.add(topRow, DividerPackageItem())
                notifyItemInserted(topRow)
            }

            // remove the ads that the ad manager no longer wants shown
            val indicesToRemove = adManager.getAdPositionsToRemove(maxOf(adIndex, topRow))
            if (indicesToRemove.isNotEmpty()) {
                // Rows are looked up before any removal, while the indices still point at them.
                val sponsoredStoryViewHolders = indicesToRemove.map { items[it] }
                sponsoredStoryViewHolders.forEach {
                    if (it is AdItemViewHolder<*>) {
                        // Ad rows have their floating view removed and their ad discarded before
                        // the rows go.
                        floatingViewCoordinator.removeFloatingView(it.adHolder.ad.position)
                        discardAd(it.adHolder)
                    }
                }
                removeIndices(indicesToRemove)
            }
        }
    }

    /**
     * Removes rows from the highest index down, so earlier removals do not shift indices still
     * waiting; indices past the end are skipped. When the row before a removed row is a
     * DividerPackageItem, that divider is removed as well.
     */
    fun removeIndices(indices: Set<Int>) {
        for (index in indices.sortedDescending()) {
            if (index < items.size) {
                val previousIndex = index - 1
                val previous = items.getOrNull(previousIndex)
                val previousDivider = items.getOrNull(previousIndex)
                if (previous != null && previous !is DividerPackageItem && previousDivider is DividerPackageItem) {
                    items.removeAt(previousIndex)
                    logger.logIfEnabled { "[${section.title}] - $previousIndex (removing DividerItem)" }
                    notifyItemRemoved(previousIndex)
                }
                val currentItem = items.removeAt(index)
                logger.logIfEnabled {
                    "[${section.title}] - $index (removing ${currentItem.javaClass.simpleName})"
                }
                notifyItemRemoved(index)
                // remove the divider that preceded the removed item
                if (previous != null && previous is DividerPackageItem) {
                    items.removeAt(previousIndex)
                    logger.logIfEnabled { "[${section.title}] - $previousIndex (removing DividerItem)" }
                    notifyItemRemoved(previousIndex)
                }
            }
        }
    }

    /**
     * Holder for hidden, unfilled ad rows; it has nothing to show, so binding does nothing.
     */
    class NoAdViewHolder(view: View) : PackageItemViewHolder(view) {
        override fun bind(packageItem: PackageItem, section: Section) {
            // nothing to bind
        }
    }
}
