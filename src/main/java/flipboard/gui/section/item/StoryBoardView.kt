/*
 * Shows a group feed item as a horizontal carousel of pages over a shared panning background, and
 * reports views and impressions for it. bindItem builds the CarouselItem list from the item's
 * children and companion ads, then hands it to the CarouselView with this view as adapter.
 * getItemView creates one view per entry, and the page-change callbacks move the background and
 * switch which page is active. setActive starts or ends a viewing period with timing, impression
 * counting and an OMID session. setViewFlags and setListeners must be called before pages are
 * created or swiped, because the fields they fill are lateinit.
 */
package flipboard.gui.section.item

import io.reactivex.disposables.Disposable
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import cards.CardView
import flipboard.app.flipping.FlipUtil
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView as bind
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.nativead.ActivityUtil
import extensions.bindTo
import extensions.findActivity
import res.R
import utils.clip
import utils.hasOverlay
import flipboard.extensions.onMainThread
import verification.OmidSession
import java.util.concurrent.atomic.AtomicInteger

class StoryBoardView(context: Context) : FrameLayout(context), ItemView, CardView, CarouselView.Adapter<StoryBoardView.CarouselItem>,
    ViewPager.OnPageChangeListener {

    private val carouselView: CarouselView by bind(R.id.carouselView)
    private val panningBackgroundImageView: PanningImageView by bind(R.id.backgroundImageView)

    var feedItem: FeedItem? = null
    /**
     * Built once per bindItem; its positions are the page positions used by currentPage, the span
     * indices and onPageSelected.
     */
    private lateinit var carouselItems: List<CarouselItem>
    private var secondarySection: Section? = null
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Always 0: the index of single-page entries, ads and the first page of a span; only entries
     * with this index count as a new item view.
     */
    private val pageIndex = 0
    /**
     * List positions covered by a multi-page span, -1 until one is built; if several children span
     * pages, the last one built sets both.
     */
    private var firstSpanIndex = -1
    private var lastSpanIndex = -1
    /**
     * Page last reported by onPageSelected, -1 until its first call; page-level work is skipped
     * while negative.
     */
    private var currentPage = -1
    private var lastScrollPosition = 0
    /**
     * Elapsed-realtime start of the current viewing period, or -1 when inactive; viewed time is
     * only reported when positive.
     */
    private var lastViewStartMs = -1L
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var impressionSubscription: Disposable? = null
    private var omidSession: OmidSession? = null
    /**
     * Ad-impression events for this item's ad in one viewing period, reset on activation and
     * reported on deactivation.
     */
    private var impressionCount = AtomicInteger(0)
    /**
     * Distinct items whose display metric was sent this period; its size is reported as the
     * viewed-item count.
     */
    private var loggedItems: MutableList<FeedItem> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.story_board, this)
    }

    /**
     * Receiver indexes feedItem.items. Counts entries before the first one holding that child, or
     * the whole list if none does, which is where a companion ad is inserted.
     */
    private fun Int.countLeadingSameItems(list: List<CarouselItem>): Int {
        val ownerItem = feedItem?.items?.get(this)
        val newList = mutableListOf<CarouselItem>()

        for (it in list) {
            if (it.item == ownerItem) {
                break
            }

            newList += it
        }

        return newList.size
    }

    /**
     * Reads feedItem for parentGroup and the ad lookup, so feedItem must already be item.
     */
    private fun buildCarouselItems(item: FeedItem): List<CarouselItem> {
        val list = mutableListOf<CarouselItem>()

        // Non-ad groups lose hidden children, and item.items is replaced so later lookups see the
        // filtered list.
        if (item.flintAd == null) {
            var items = item.items?.filter {
                !FlipboardManager.instance.user.isItemHidden(it, false)
            }
            items = items ?: emptyList()
            if (items.isEmpty()) {
                // The group is never left empty: falls back to the first original child, hidden or
                // not, or a placeholder "status" item.
                items = listOf(item.items?.firstOrNull() ?: FeedItem("status"))
            }
            item.items = items
        }

        item.items?.forEach { carouselItem ->
            carouselItem.parentGroup = feedItem

            // A child spanning N pages yields N entries indexed 0..N-1; e.g. list [B] then A with
            // span 3 adds A0, A1, A2 at positions 1..3, so firstSpanIndex is 1 and lastSpanIndex
            // 3.
            if (carouselItem.multiPageSpan > 0) {
                var index = pageIndex
                var multiPageSpan = carouselItem.multiPageSpan
                while (multiPageSpan > 0) {
                    if (index == pageIndex) {
                        firstSpanIndex = list.size
                    }
                    lastSpanIndex = list.size
                    list += CarouselItem(carouselItem, index)
                    index++
                    multiPageSpan--
                }
            } else {
                list += CarouselItem(carouselItem, pageIndex)
            }
        }

        item.flintAd?.companion_ads?.forEach {
            // Negative indexes are skipped except -3, which appends the ad after all pages.
            if (it.index < 0 && it.index != -3) {
                return@forEach
            }

            it.companion_ad?.let { ad ->
                val adIndex = if (it.index >= 0) it.index.countLeadingSameItems(list) else list.size
                list.add(adIndex, CarouselItem(ad, pageIndex))
            }
        }

        return list
    }

    /**
     * How far the position lies outside the span, clipped to one page: with span 2..4, position
     * 1.5 gives 0.5, 5.0 gives -1, 3.0 gives 0. With no span (both -1) any position from 0 gives
     * -1.
     */
    private fun computePageFactor(pagePosition: Float): Float = when {
        pagePosition < firstSpanIndex -> (firstSpanIndex - pagePosition).clip(0F, 1F)
        pagePosition > lastSpanIndex -> (lastSpanIndex - pagePosition).clip(-1F, 0F)
        else -> 0F
    }

    /**
     * Only an item's first page records a view, so a multi-page span is counted once; ad entries
     * have no item and are skipped.
     */
    private fun recordPageView(page: Int) {
        val index = carouselItems[page].index
        val carouselItem = carouselItems[page].item
        if (carouselItem != null && index == pageIndex) {
            sectionViewUsageTracker?.trackItemViewed(section, carouselItem, "story_board")
            // An album sends each child's display metric instead of its own.
            if (carouselItem.isAlbum) {
                carouselItem.items?.forEach {
                    logImpression(it)
                }
            } else {
                logImpression(carouselItem)
            }
        }
    }

    /**
     * Items without a display metric send nothing and are not remembered.
     */
    private fun logImpression(item: FeedItem) {
        item.metricValues?.display?.let {
            AdTracker.trackMetricUrl(it, null, false, false)
            loggedItems.takeIf { !it.contains(item) }?.add(item)
        }
    }

    private fun logAdImpression(page: Int) {
        val ad = carouselItems[page].ad
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdTracker.trackEvent(ad.impressionValue, AdTracker.TrackingEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        }
    }

    private fun attachOmidSession() {
        feedItem?.flintAd?.vendor_verification_scripts?.also {
            omidSession = OmidSession.create(this, context, it)
        }
    }

    /* ItemView */
    override fun setActive(active: Boolean): Boolean {
        // Before any page is selected only the OMID steps below take effect.
        if (currentPage >= 0) {
            val view = carouselView.getViewAt(currentPage)
            if (active) {
                lastViewStartMs = SystemClock.elapsedRealtime()

                recordPageView(currentPage)
                if (view is OverlayItemView) {
                    panningBackgroundImageView.startPanning()
                }
                (view as? CarouselPage)?.setCarouselPageActive(true)
                impressionCount.set(0)
                // Counts only events for this exact ad instance; disposed on deactivation.
                impressionSubscription = (AdTracker.adImpressions.events().doOnNext {
                    if (it === feedItem?.flintAd) impressionCount.incrementAndGet()
                }).subscribe()
            } else if (feedItem != null) {
                // Reports the elapsed time, loggedItems.size and the impression count, sent as
                // null when it is zero.
                if (feedItem?.metricValues?.viewed != null && lastViewStartMs > 0) {
                    val impressions = impressionCount.get()
                    AdTracker.trackViewed(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - lastViewStartMs,
                            loggedItems.size, if (impressions == 0) null else impressions, false)
                }
                lastViewStartMs = -1
                if (view is OverlayItemView) {
                    panningBackgroundImageView.stopPanning()
                }
                (view as? CarouselPage)?.setCarouselPageActive(false)
                impressionSubscription?.dispose()
                impressionSubscription = null
                loggedItems.clear()
            }
        }
        if (active) {
            omidSession?.start()
            omidSession?.markVisible()
        } else {
            omidSession?.finish()
            // The finished session is replaced at once, so the next activation starts a fresh one.
            attachOmidSession()
        }
        return active
    }

    override fun getItem(): FeedItem? = feedItem

    /**
     * feedItem is set before buildCarouselItems, which reads it.
     */
    override fun bindItem(secondarySection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.secondarySection = secondarySection
        this.section = section

        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)

        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)

        // The last child's customizer can suppress the arrow hint, which only appears with more
        // than one page.
        val customizer = item.items?.lastOrNull()?.customizer
        val arrowHintDisabled = (customizer?.customizations)?.storyboardArrowHintDisabled == true

        if (carouselItems.size > 1) {
            if (!arrowHintDisabled) {
                carouselView.showArrowHint()
            }
        }

        carouselView.setContent(section, item)
        item.flintAd?.run {
            carouselView.markAsAd()
        }

        // The session is only started by setActive(true).
        attachOmidSession()
    }

    /**
     * Both subscriptions are tied to this view with bindTo and handled on the main thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        FlipUtil.events().filter { it.type == FlipUtil.Message.FLIP_STARTED }
            .onMainThread()
            .doOnNext { panningBackgroundImageView.stopPanning() }
            .bindTo(this)
            .subscribe()

        // Any event on the user's event bus makes the carousel refresh its page views.
        FlipboardManager.instance.user.eventBus.events()
            .onMainThread()
            .bindTo(this)
            .subscribe {
                carouselView.refreshViews(true)
            }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val delta = positionOffsetPixels - lastScrollPosition
        val pageFactor = computePageFactor(position + positionOffset)

        panningBackgroundImageView.stopPanning()

        // Shifts the background by the page factor in widths: 0.5 moves it half a width right, -1
        // a full width left.
        panningBackgroundImageView.translationX = measuredWidth * pageFactor

        if (pageFactor == 0F) { // inside the multi-page span
            // Zero offset means the pager rests on a page, so automatic panning resumes; while
            // dragging, the background follows by delta.
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(delta)
            }
        }

        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {
        // The first selection (currentPage -1) is only stored.
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val viewToDeactivate = carouselView.getViewAt(currentPage)
            val viewToActivate = carouselView.getViewAt(position)

            // Different underlying items (identity check): switch active pages, record a view,
            // send a swipe event and call the page-change callback. Same item on another page, as
            // within a span, only toggles overlay pages and records nothing.
            if (position != currentPage && carouselItems[currentPage].item !== carouselItems[position].item) {
                (viewToActivate as? CarouselPage)?.setCarouselPageActive(true)
                (viewToDeactivate as? CarouselPage)?.setCarouselPageActive(false)
                recordPageView(position)

                val usageEvent = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                usageEvent.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                usageEvent.set(UsageEvent.CommonEventData.page_num, position)
                usageEvent.submit()

                onHorizontalPageChange()
            } else if (position != currentPage) {
                (viewToDeactivate as? OverlayItemView)?.setCarouselPageActive(false)
                (viewToActivate as? OverlayItemView)?.setCarouselPageActive(true)
            }

            logAdImpression(position)
        }
        // Updated last because the branches above still need the previous page.
        currentPage = position
    }

    override fun onPageScrollStateChanged(state: Int) {
        // don't care
    }

    /* CarouselAdapter */
    override fun getItemView(carouselItem: CarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        // A new view is built for every entry; convertView is not reused.
        var result: View

        val item = carouselItem.item
        val index = carouselItem.index
        val ad = carouselItem.ad

        if (item != null) {
            // Checked again per page, since ad groups skip the hidden filter in
            // buildCarouselItems.
            if (FlipboardManager.instance.user.isItemHidden(item, false)) {
                val holder = FlaggedItemViewHolder(context, this, R.layout.flagged_album_item)
                val hiddenText = holder.view.findViewById<View>(R.id.item_status) as FLTextIntf
                hiddenText.setText(resources.getString(R.string.item_hidden))
                result = holder.view
                result.setOnClickListener(storyBoardClickListener)
            } else {
                when {
                    item.isMultiPage -> { // each page of a multi-page item gets its own overlay view
                        // Only the first page of a span sets the shared background image.
                        if (index == 0) {
                            panningBackgroundImageView.setImage(item.image)
                        }
                        val overlayItemView = OverlayItemView(context)
                        // Page content starts below the carousel header and fills the rest of the
                        // parent's measured height.
                        overlayItemView.setLayoutBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        overlayItemView.setIndex(index)
                        overlayItemView.bindItem(secondarySection, section, item)
                        result = overlayItemView
                    }
                    item.isImage && hasOverlay(item.overlayCustomizations) -> {
                        val overlayItemView = OverlayItemView(context)
                        overlayItemView.setLayoutBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        overlayItemView.setIndex(index)
                        overlayItemView.bindItem(secondarySection, section, item)
                        result = overlayItemView
                    }
                    else -> {
                        // Needs storyBoardViewFlags and storyBoardClickListener set beforehand.
                        val itemView = SectionPagerAdapter.createItemView(LayoutInflater.from(context), parent, section, null, item, false, storyBoardViewFlags, true, false, storyBoardClickListener, isStandalone = false, sectionViewUsageTracker = sectionViewUsageTracker)
                        itemView.bindItem(secondarySection, section, item)
                        result = itemView.view
                        result.setOnClickListener(storyBoardClickListener)

                        itemView.setActionListener(0) {

                            // The detail title comes from the author link, else the topic link,
                            // else null.
                            val sectionFeed = item.authorSectionLink ?: item.topicSectionLink
                            ActivityUtil.openItemDetail(findActivity(), itemView.view, section, item, "layout", sectionFeed?.title)
                        }
                        itemView.setOffset(carouselView.headerHeight)
                        result = itemView.view
                    }
                }
            }
        } else {
            // An entry without an item always holds an ad, since each constructor sets exactly one
            // of the two.
            val adItemView = View.inflate(context, R.layout.item_section_ad, null) as AdItemView
            adItemView.bindAd(section, AdTracker.AdHolder(ad!!, ad.getBestAssetToDisplay(this.width, this.height, false)))
            adItemView.bindItem(secondarySection, section, ad?.item)
            result = adItemView
        }
        return result
    }

    override fun getItemViewType(carouselItem: CarouselItem, position: Int): Int {
        return 0
    }

    /**
     * The story board takes no offset or action listener of its own; these hooks do nothing.
     */
    override fun setOffset(i: Int): Boolean {
        return false
    }

    override fun setActionListener(i: Int, onClickListener: OnClickListener) { }

    fun setViewFlags(storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = storyBoardViewFlags
    }

    /**
     * The action runs after each swipe to a page of a different item.
     */
    fun setListeners(tapListener: OnClickListener, action: () -> Unit) {
        storyBoardClickListener = tapListener
        onHorizontalPageChange = action
    }

    override fun getView(): StoryBoardView {
        return this
    }

    override fun isDismissable(): Boolean {
        return false
    }

    /**
     * Exactly one of item and ad is non-null; index is the page's position within its item's span,
     * 0 for single pages and ads.
     */
    class CarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var index = -1

        constructor(item: FeedItem, index: Int) {
            this.item = item
            this.ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            this.item = null
            this.ad = ad
            this.index = index
        }
    }
}
