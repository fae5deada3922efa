/*
 * Shows one flippable page of a section feed as a custom ViewGroup. Each item view of a Group is
 * placed into a fractional area of the group's page template, under an optional header toolbar and
 * above a separator overlay. Holders arrive one at a time through addItemViewHolder and get their
 * items in bindItems. onMeasure and onLayout then size and place them from each area's x, y, width
 * and height, picking portrait by comparing the width with the usable height. configureHeader
 * builds or reuses a toolbar and wires its menu, follow and personalize controls. Visibility
 * callbacks drive impression, ad and usage tracking, while buses subscribed on attach swap muted
 * items for message views and back.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import ads.nativead.logNonFatal
import ads.nativead.NavigationHelper
import extensions.PageVisibilityTracker
import ads.nativead.formatHashtag as asHashtag
import extensions.bindTo
import extensions.findActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippableView
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.MessageItemView
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.model.VendorVerification
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.AppSettings as User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DebugLog
import flipboard.util.FlipboardUtil
import flipboard.util.ImageManager as ImageLoader
import helpers.RecordedViewContainer
import utils.DrawableUtils.createColorFilter as colorFilterOf
import utils.ViewUtils.resolveColor as getColorCompat
import utils.ViewUtils.resolveColor as getThemeColor
import extensions.observeOnMain
import extensions.subscribeOnIo
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import layouts.SectionAppearance
import observers.SimpleObserver
import verification.OmidSession as OpenMeasurementSession
import pages.Page
import res.R
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * group supplies the items and the page template, parentSection feeds the context bar and item
 * binding, impressionTracker may be null (layout impressions are then skipped), and navFrom is
 * passed on to follow and profile actions.
 */
@SuppressLint("ViewConstructor")
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val impressionTracker: SectionViewUsageTracker?,
    private val navFrom: String) : ViewGroup(context), Page, FlippableView, PageVisibilityTracker.Listener {
    /**
     * Shared manager instance; several methods also read the same singleton directly instead of
     * this field.
     */
    val mgr: FlipboardManager = FlipboardManager.instance
    var layouts: DebugLog = DebugLog.getLogger("layouts")
    var headerView: SectionHeaderView? = null
    /**
     * Index i of items pairs with index i of itemViewHolders and with area i of the template in
     * measuring, layout, padding and binding.
     */
    val items: List<FeedItem> = group.items
    /**
     * Ordered holders, one per template area, capped at template.numberOfItems by
     * addItemViewHolder. A slot can be swapped in place for a MessageItemView holder and back.
     */
    private val itemViewHolders: MutableList<SectionViewHolder> = ArrayList()
    /**
     * Maps each replaced original holder to the message holder now in its slot, so
     * showHiddenItemsFromDomain can restore it.
     */
    private val hiddenViewHolders: HashMap<SectionViewHolder, MessageItemView> = HashMap()
    val template: SectionPageTemplate = group.template
    /**
     * Set in configureHeader from the last group item; menuListener uses it to choose the
     * navigation source label.
     */
    private var sectionCover: Boolean = false
    /**
     * Recomputed on every onMeasure as width < usable height, so it follows the page's measured
     * shape rather than the device orientation.
     */
    private var portrait: Boolean = false
    private var titleHidden: Boolean = false
    var alwaysHideSeperator: Boolean = false
    /**
     * True after a dark or explicit colour background is set; configureHeader then picks the dark,
     * inverted toolbar.
     */
    private var headerBackgroundSet: Boolean = false
    /**
     * Written near the end of configureHeader; until then updateFollowButton always takes the
     * personalize path.
     */
    private var followButtonEnabled: Boolean = false
    /**
     * Set only by showSectionCoverHeader; configureHeader then shows the cover header and builds
     * no toolbar.
     */
    private var sectionHeaderOnly: Boolean = false
    private var magazineMode: Boolean = false
    private var profileMode: Boolean = false
    var imagePage: Boolean = false
    var videoPage: Boolean = false
    var audioPage: Boolean = false
    var sectionTilePage: Boolean = false
    private var headerOnly: Boolean = false
    /**
     * When true, areas at y = 0 start at the very top under the header, and their measured height
     * grows by the header's height.
     */
    var fullBleed: Boolean = false
    var fullMargin: Boolean = false
    /**
     * Cleared by both background setters; while it stays true, configureHeader may apply the
     * header_background drawable.
     */
    private var defaultHeaderBackground = true
    var scrubber: SectionScrubber? = null
    private val debugPaint: Paint? = null
    /**
     * Added first in init, so it is child 0 until holders and header are added after it.
     */
    private var contentView: PageSeparatorView
    /**
     * Receives onActiveChanged from setPageActive; this view is its listener.
     */
    private val lifecycleHelper: PageVisibilityTracker = PageVisibilityTracker(this)
    /**
     * Counts ad bus events for the last item's ad while the page is visible; it is reset in
     * onPageVisible and reported in onPageHidden.
     */
    private val impressionCount = AtomicInteger(0)
    private var dataSubscription: Disposable? = null
    /**
     * Filled only by a user-initiated setPageActive when isPageboxUsable; list items are flattened
     * into the items they refer to.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Created by submitOpenMeasurement only when the group carries verification data, started in
     * onPageVisible and finished in onPageHidden.
     */
    private var openMeasurementSession: OpenMeasurementSession? = null

    init {
        // ViewGroups skip their own drawing by default; clearing the flag lets this view draw its
        // background colour.
        setWillNotDraw(false)
        this.contentView = PageSeparatorView(context)
        addView(this.contentView)

        // headerView stays null when the group hides its header, and every header path checks for
        // that.
        if (!group.hideHeader) {
            val header = View.inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Makes the framework call getChildDrawingOrder so the header and separators draw above
        // the items.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Swaps every holder whose item equals the given item for a message view with the given text.
     * The swap happens both in itemViewHolders and at the same child index, so layout still uses
     * the same template area. The original holder is kept as a key in hiddenViewHolders for
     * restoring.
     */
    private fun replaceWithMessage(item: FeedItem, messageId: Int) {
        for (i in itemViewHolders.indices) {
            val holder = itemViewHolders[i]
            val holderItem = holder.item
            if (holderItem != null && holderItem == item) {
                val messageHolder = MessageItemView(context, this, R.layout.item_message)
                val message = messageHolder.view.findViewById<View>(R.id.message_text) as FLTextIntf
                message.setText(resources.getString(messageId))
                itemViewHolders.remove(holder)
                itemViewHolders.add(i, messageHolder)
                // The child index is read before removeView so the message view takes the removed
                // view's position among the children.
                val index = indexOfChild(holder.view)
                removeView(holder.view)
                addView(messageHolder.view, index)
                hiddenViewHolders[holder] = messageHolder
            }
        }
    }

    /**
     * Reports each holder and item pair as a "layout" impression, flagging ads by whether the
     * holder is an AdItemView. A sponsored storyboard is reported as the item it refers to when
     * that is present. It runs on the IO scheduler from setPageActive.
     */
    private fun trackLayoutItems(itemsToTrackUsage: List<Pair<SectionViewHolder, FeedItem>>) {
        for ((holder, feedItem) in itemsToTrackUsage) {
            var feedItem: FeedItem = feedItem
            if (feedItem.isSponsoredStoryboard) {
                val refersTo = feedItem.refersTo
                if (refersTo != null) {
                    feedItem = refersTo
                }
            }
            impressionTracker?.trackItemDisplayed(section, feedItem, "layout", holder is AdItemView)
        }
    }

    /** Measure the item views, first with commonImageWidth = 0,
     * then, if there are any images next to each other, measure again.
     */
    private fun measureItemViews(widthSpec: Int, heightSpec: Int, itemViewHolders: List<SectionViewHolder>, commonImageWidth: Int) {
        // Only the second pass has a non-zero width; it remeasures just the full-width image-right
        // posts with the shared image width.
        val recalc = commonImageWidth != 0
        val itemLayoutsCount = itemViewHolders.size
        for (itemViewHolderIndex in 0 until itemLayoutsCount) {
            val holder = itemViewHolders[itemViewHolderIndex]
            val area = template.getAreas(portrait)[itemViewHolderIndex]
            val item = items[itemViewHolderIndex]

            if (recalc && !isFullWidthImageRight(item, area, holder.view)) {
                continue
            }

            // Sizes come from area fractions. For example, widthSpec 1080 with area x 0.5 and
            // width 0.6 gives width 648 and x 540, and the constraint below cuts it to 1080 - 540
            // = 540.
            val width = (widthSpec * area.getWidth(portrait)).toInt()
            var height = (heightSpec * area.getHeight(portrait)).toInt()
            // This is the height bound used to clip y; under full bleed the header's height is
            // added here too, so a top area can extend beneath the header.
            var headerHeight = heightSpec
            val header = headerView

            if (fullBleed && area.getY(portrait) == 0f && header != null && header.visibility != View.GONE) {
                height += header.measuredHeight
                headerHeight += header.measuredHeight
            }

            val x = (widthSpec * area.getX(portrait)).toInt()
            val y = (heightSpec * area.getY(portrait)).toInt()
            val constrainedWidth = min(widthSpec - x, width)
            val constrainedHeight = min(headerHeight - y, height)
            // Message views get their text shrunk to the height they will actually have.
            if (holder is MessageItemView) {
                val titleView = holder.view.findViewById<View>(R.id.message_text)
                if (titleView != null) {
                    adjustTextSize(titleView as TextView, constrainedHeight)
                }
            }
            // In the recalc pass only views passing isFullWidthImageRight reach this line, and
            // that check requires a PostItemView.
            if (recalc) { (holder as PostItemView).commonImageWidth = commonImageWidth }

            holder.view.measure(
                    View.MeasureSpec.makeMeasureSpec(constrainedWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(constrainedHeight, View.MeasureSpec.EXACTLY))
        }
    }

    /**
     * Acts only on the hidden-item text. It switches to the small pixel size when the text area
     * (height minus vertical margins) is under twice the minimum text height. For example, height
     * 100 with margins of 10 and 10 leaves 80, and a minimum of 48 gives 96 > 80, so the text
     * shrinks.
     */
    private fun adjustTextSize(view: TextView, height: Int) {
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        val textHeight = height - lp.topMargin - lp.bottomMargin
        val min = findActivity().resources.getDimensionPixelSize(R.dimen.message_min_text_height)
        if (view.text == resources.getText(R.string.hidden_item_text) && min * 2 > textHeight) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    findActivity().resources.getDimensionPixelSize(R.dimen.message_small_text_size).toFloat())
        }
    }

    /**
     * Handles only the section navigation item and returns false for all others, so other
     * listeners on the toolbar can claim them.
     */
    private val menuListener = Toolbar.OnMenuItemClickListener { menuItem ->
        if (menuItem.itemId == R.id.menu_section_nav) {
            NavigationHelper.openSectionNavigation(findActivity(),
                    section, if (sectionCover) "magazine_header" else "layout_nav_bar")
            true
        } else {
            false
        }
    }

    /**
     * True for a PostItemView with its image on the right in a full-width area, on a page with
     * more than one item, in a section that is not numbered. The width check calls getWidth()
     * without the portrait flag.
     */
    private fun isFullWidthImageRight(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean =
            item != null && view is PostItemView && area.getWidth() == 1f &&
                    items.size > 1 && !section.meta.numbered &&
                    (view as PostItemView).imageLayout == flipboard.gui.section.item.TabletItemView.ImageLayout.IMAGE_RIGHT


    /**
     * Submits a pagebox display event only when the group has a pagebox with hints. The item count
     * covers only displayable items and is set only when the pagebox has an item list.
     */
    private fun submitPageboxUsage() {
        val pagebox = group.pagebox
        if (pagebox != null) {
            val pageboxHints = pagebox.pageboxHints
            if (pageboxHints != null) {
                val usage = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                        .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                        .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                val items = pagebox.items
                if (items != null) {
                    usage.set(UsageEvent.CommonEventData.number_items, FlipboardUtil.filterDisplayableItems(items).size)
                }
                usage.submit()
            }
        }

    }


    private fun showHiddenItemsFromDomain(domain: String) {
        // Matches are collected first because removing from hiddenViewHolders while iterating its
        // keys would throw a ConcurrentModificationException.
        val itemsFromDomain = ArrayList<SectionViewHolder>()

        // Find all hidden items from this domain
        for (viewHolder in hiddenViewHolders.keys) {
            val itemDomain = viewHolder.item.sourceDomain
            if (itemDomain == domain) {
                itemsFromDomain.add(viewHolder)
            }
        }

        // Show them all
        for (viewHolder in itemsFromDomain) {
            val view = hiddenViewHolders.remove(viewHolder) ?: continue

            // Swap them out
            val index = itemViewHolders.indexOf(view)
            itemViewHolders.add(index, viewHolder)
            itemViewHolders.remove(view)

            val indexOfChild = indexOfChild(view.view)
            removeView(view.view)
            addView(viewHolder.view, indexOfChild)
        }
    }

    /**
     * Ends in one of two states. Either the follow button is bound and personalize is hidden, or
     * the follow button is gone and personalize is set up for topics and for sections that support
     * personalization but are not yet personalized. The user's stored section with the same
     * remoteId, when found, replaces the passed one.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        var section: Section = section
        if (followButtonEnabled) {
            val manager = FlipboardManager.instance
            // The follow path needs followButtonEnabled plus one of these: the user prefers the
            // follow button, the section is not a topic, or it lacks follow button support.
            if (manager.user.prefersFollowButton || !section.isTopic || !section.supportsFollowButton) {
                if (toolbar != null) {
                    val authoritativeSection = manager.user.findSection(section.remoteId)
                    if (authoritativeSection != null) {
                        section = authoritativeSection
                    }
                    toolbar.bindFollowButton(section, navFrom)
                }
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(R.id.menu_personalize, false)
                return
            }
        }

        toolbar?.setFollowButtonVisibility(View.GONE)
        val authoritativeSection = FlipboardManager.instance.user.findSection(section.remoteId)
        if (authoritativeSection != null) {
            section = authoritativeSection
        }
        if (section.isTopic || (section.supportsPersonalization && !section.isPersonalized)) {
            toolbar?.setupPersonalizeButton(section)
            // The personalize menu entry is shown only for topics, even when the button is set up
            // for a personalizable section.
            toolbar?.setMenuItemVisible(R.id.menu_personalize, section.isTopic)
        } else {
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisible(R.id.menu_personalize, false)
        }
    }

    private fun getReportUserVisibility(): Boolean {
        // The report-user menu item is shown only on a user profile section that has a profile
        // author.
        return section.isUserProfile && section.profileAuthor != null
    }

    /**
     * Also sets alwaysHideSeperator, so the toolbar built later by configureHeader has no divider;
     * titleHidden also keeps the title of that later toolbar hidden.
     */
    fun hideTitleView() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Like the other header modes, this only sets flags read by configureHeader, so it has to be
     * called before that method to affect the toolbar.
     */
    fun showProfileHeader() {
        hideTitleView()
        headerOnly = true
        profileMode = true
        alwaysHideSeperator = true
        fullBleed = false
        setBackgroundForHeader(false)
    }

    /**
     * Returns its argument. A dark page marks headerBackgroundSet, which later selects the dark
     * toolbar and light title text.
     */
    fun setBackgroundForHeader(isDarkPage: Boolean): Boolean {
        headerBackgroundSet = isDarkPage
        defaultHeaderBackground = false
        val context = getContext()
        setBackgroundColor(if (isDarkPage) getColorCompat(context, R.color.page_background_dark) else getThemeColor(context, R.attr.pageBackground))
        return isDarkPage
    }

    /**
     * Magazine mode makes configureHeader show the magazine header and the view-profile menu item.
     */
    fun showSectionTileHeader() {
        hideTitleView()
        headerOnly = true
        magazineMode = true
        alwaysHideSeperator = true
        fullBleed = false
        setBackgroundForHeader(false)
    }

    /**
     * Makes configureHeader show the section cover header and skip the toolbar entirely.
     */
    fun showSectionCoverHeader() {
        hideTitleView()
        headerOnly = true
        sectionHeaderOnly = true
        fullBleed = false
        setBackgroundForHeader(false)
    }


    /**
     * Phone and tablet use different rules. On tablets the outer edges of the page get
     * bottomPadding and inner sides get topPaddingLeftRight, which also serves as top and bottom
     * padding.
     */
    fun setItemPadding(topPaddingLeftRight: Int, bottomPadding: Int) {
        // Orientation here comes from the configuration, not from the measured portrait field.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val size = itemViewHolders.size
        val items = items
        if (FlipboardManager.instance.isPhone()) {
            // On phones, padding changes only on pages with more than one item, and the media
            // check reads the first item.
            if (items.size > 1 && size > 0) {
                for (i in 0 until size) {
                    val item = items[0]
                    var paddingLeft: Int
                    var paddingRight: Int
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(portrait)[i]
                        val target = itemViewHolders[i].view
                        paddingLeft = target.paddingLeft
                        val paddingTop = target.paddingTop
                        paddingRight = target.paddingRight
                        val paddingBottom = target.paddingBottom
                        val defaultPadding = resources.getDimensionPixelSize(R.dimen.item_padding)
                        if (area.getX(portrait) > 0) {
                            paddingLeft = defaultPadding
                        }
                        // The 0.99 threshold tolerates float sums just below 1. An area at x 0.5
                        // and width 0.5 gets default left padding and keeps its right padding.
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) {
                            paddingRight = defaultPadding
                        }
                        target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                    }
                }
            }
        } else {
            if (size > 0) {
                var paddingLeftRight: Int
                for (i in 0 until size) {
                    val target = itemViewHolders[i].view
                    val area = template.getAreas(portrait)[i]
                    val feedItem = items[i]
                    // Untyped or image items get no padding.
                    if (FlipboardManager.instance.isPhone() && (feedItem.type == null || feedItem.isImage)) {
                        target.setPadding(0, 0, 0, 0)
                    } else if (!area.getFullBleedLandscape() && !area.getFullBleedPortrait()) {
                        if (feedItem.isVideo && FlipboardManager.instance.isPhone()
                                || feedItem.isSection
                                || feedItem.isAudio) {
                            target.setPadding(0, 0, 0, 0)
                        } else {
                            // Example: an area at x 0 with width 0.5 gets the edge value on the
                            // left and the inner value on the right.
                            paddingLeftRight =
                                    if (area.getX(portrait) == 0f) bottomPadding else topPaddingLeftRight
                            val rightPadding =
                                    if (area.getX(portrait) + area.getWidth(portrait) == 1f) bottomPadding else topPaddingLeftRight
                            target.setPadding(paddingLeftRight, topPaddingLeftRight, rightPadding,
                                    topPaddingLeftRight)
                        }
                    } else if (feedItem.type == null || feedItem.isImage) {
                        target.setPadding(0, 0, 0, 0)
                    }
                }
            }

            // Under full bleed, a first item that is typed but not a post loses all padding.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost) {
                val target = itemViewHolders[0].view
                target.setPadding(0, 0, 0, 0)
            }

            // fullMargin keeps only the first view's top padding.
            if (fullMargin) {
                val target = itemViewHolders[0].view
                target.setPadding(0, target.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Each call replaces the session when verification data exists. It is called after binding and
     * again after onPageHidden finishes the previous session, so every visible period gets a fresh
     * session.
     */
    fun submitOpenMeasurement() {
        val verificationList : List<VendorVerification>? = group.openMeasurementVerification
        if (verificationList != null) {
            openMeasurementSession = OpenMeasurementSession.create(this, context, verificationList)
        }
    }

    /**
     * The parent must be a FlippingContainer, or the cast throws ClassCastException. The scrubber
     * overlay is drawn over the page using the container's flip state.
     */
    override fun drawForFlip(canvas: Canvas, pageIndex: Int) {
        draw(canvas)
        val container = parent as FlippingContainer
        scrubber?.drawOverlay(canvas, container.flipState)
    }

    /**
     * The view shows a single page, so paging members are fixed stubs.
     */
    override fun setNextViewIndex(i: Int) { /* no-op */ }

    override val view: SectionPageView
        get() = this

    override var currentPage: Int
        get() = 0 /* no-op */
        set(value) { /* no-op */ }

    override val pageCount: Int
        get() = 0 /* no-op */

    /**
     * Always forwards activation to the visibility tracker, but tracking runs only for
     * user-initiated activation. Returns userInitiated.
     */
    override fun setPageActive(userInitiated: Boolean): Boolean {
        lifecycleHelper.onActiveChanged(userInitiated)
        if (userInitiated && isPageboxUsable) {
            itemsOnPage = ArrayList(items.size)
            for (feedItem in items) {
                // A "list" item is replaced by the items that refer to it, and a list with none
                // adds nothing.
                if (feedItem.isType("list")) {
                    val itemsInList = feedItem.referredByItems ?: continue
                    itemsOnPage.addAll(itemsInList)
                } else {
                    itemsOnPage.add(feedItem)
                }
            }

            // zip stops at the shorter list. With 3 holders and items [list(r1, r2), b, c], the
            // pairs are (h0, r1), (h1, r2) and (h2, b).
            Observable.just(itemViewHolders.zip(itemsOnPage))
                    .subscribeOnIo()
                    .doOnNext { trackLayoutItems(it) }
                    .subscribe(SimpleObserver())

            // Collect the display metric of each item, falling back to the item it refers to
            val pushMetrics = ArrayList<String>()
            for (it in itemsOnPage) {
                // The display metric falls back to the referred item's metric, and items with
                // neither are skipped.
                val display = it.metricValues?.display ?: it.refersTo?.metricValues?.display
                if (display != null) {
                    pushMetrics.add(display)
                }
            }

            // Submit push metrics
            pushMetrics.forEach { AdTracker.trackUrl(it, null, false, false) }
        }
        // Pagebox usage depends on group.isPageboxUsed, not on isPageboxUsable.
        if (userInitiated && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return userInitiated
    }

    /**
     * Ad pages skip the viewed report. Other pages report the franchise ad's viewed metric with
     * the position, the flattened item count and the impressions counted while visible. Cleanup
     * then ends the bus subscription, finishes the session, destroys the native ad and prepares a
     * new session.
     */
    override fun onPageHidden(currentPosition: Long) {
        if (group.pageType != Group.PageType.AD) {
            val flintAd = group.franchiseMeta?.flintAdHolder?.flintAd
            val metricValues = flintAd?.metricValues
            if (metricValues?.viewed != null) {
                AdTracker.trackViewed(metricValues.viewed, currentPosition, itemsOnPage.size, impressionCount.get(), false)
            }
        }

        dataSubscription?.dispose()
        dataSubscription = null
        openMeasurementSession?.finish()

        // The native ad object is destroyed on every hide.
        val item = group.franchiseMeta?.flintAdHolder?.flintAd?.item
        val ad = item?.dfpNativeCustomTemplateAd
        ad?.destroy()
        submitOpenMeasurement()
    }

    /**
     * Restarts the impression count and counts bus events whose ad is the same instance (===) as
     * the last item's ad. An impression is tracked only when the franchise ad carries a native
     * template ad.
     */
    override fun onPageVisible() {
        impressionCount.set(0)

        dataSubscription = AdTracker.adEventBus.events()
                .doOnNext { ad ->
                    if (ad === group.items.lastOrNull()?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }
                .subscribe()

        val flintAd = group.franchiseMeta?.flintAdHolder?.flintAd
        if (flintAd != null && flintAd.item.dfpNativeCustomTemplateAd != null) {
            AdTracker.trackImpression(flintAd.impressionValue,
                    AdTracker.MetricType.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, this)
        }

        // These calls do nothing when no session was created for lack of verification data.
        openMeasurementSession?.start()
        openMeasurementSession?.recordImpression()
    }

    /**
     * Each subscription passes through bindTo(this). Follow, title and report-user updates are
     * moved to the main thread, while item and source messages are handled without a scheduler
     * switch.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val user = FlipboardManager.instance.user
        user.itemMessageBus.events().bindTo(this).subscribe { itemMessage -> onItemMessage(this, itemMessage) }
        user.sourceEventBus.events().bindTo(this).subscribe { event -> onSourceUnmuted(this, event) }

        User.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }
                .bindTo(this)
                .observeOnMain()
                .doOnNext { onFollowingChanged(this, it) }
                .subscribe(SimpleObserver())

        section.itemEventBus.events()
                .bindTo(this)
                .filter { it is Section.SectionItemEvent.FetchEnded }
                .observeOnMain()
                .subscribe { refreshTitle(this, it) }

        Section.sectionEventsBus.events()
                .bindTo(this)
                .filter {
                    it.section == section &&
                            it is Section.SectionEvent.MetaModified
                }
                .observeOnMain()
                .subscribe { updateReportUserVisibility(this, it) }

    }

    /**
     * A single hidden item is replaced directly. A section-wide hide replaces every group item
     * that the section now reports as muted.
     */
    private fun onItemMessage(view: SectionPageView, itemMessage: User.ItemMessage) {
        if (itemMessage is User.ItemHiddenMessage) {
            view.replaceWithMessage(itemMessage.item, itemMessage.messageRes)
        } else if (itemMessage is User.SectionItemsHiddenMessage) {
            for (item in view.group.items) {
                if (view.section.isItemMuted(item)) {
                    view.replaceWithMessage(item, itemMessage.messageRes)
                }
            }
        }
    }

    /**
     * Only UNMUTED_SOURCE events carrying a source domain restore views.
     */
    private fun onSourceUnmuted(view: SectionPageView, event: User.SourceEvent) {
        if (event.type === User.SourceEventType.UNMUTED_SOURCE) {
            var itemDomain = event.item.sourceDomain
            if (itemDomain != null) {
                view.showHiddenItemsFromDomain(itemDomain)
            }
        }
    }

    /**
     * Compares by remoteId, so a change on any copy of this section updates the button.
     */
    private fun onFollowingChanged(view: SectionPageView, event: FollowingChanged) {
        if (view.section.remoteId == event.section.remoteId) {
            view.updateFollowButton(view.headerView?.toolbar, view.section)
        }
    }

    /**
     * Sets the title only when it is visible and differs, then refreshes the follow state after
     * the fetch.
     */
    private fun refreshTitle(view: SectionPageView, e: Section.SectionItemEvent) {
        val toolbar : FLToolbar? = view.headerView?.toolbar
        val title = toolbar?.titleView?.findViewById<TextView>(R.id.header_title)
        if (title != null && title.visibility == View.VISIBLE && title.text != view.section.title) {
            title.text = view.section.title
        }
        view.updateFollowButton(headerView?.toolbar, view.section)
    }

    private fun updateReportUserVisibility(view: SectionPageView, d: Section.SectionEvent) {
        view.headerView?.toolbar?.setMenuItemVisible(R.id.menu_report_user, view.getReportUserVisibility())
    }

    /* ViewGroup overrides  */

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Items are placed by area fractions of the width and of the height left after the
        // scrubber and header. For example, height 1920, scrubber 120 and header 200 leave 1600,
        // so y 0.5 gives a top of 200 + 800 = 1000.
        val layoutWidth = r - l
        val layoutHeight = b - t
        var layoutHeightMinusScrubber = layoutHeight
        if (scrubber != null) {
            layoutHeightMinusScrubber -= scrubber!!.getMeasuredChildHeight()
        }

        val header = headerView
        val headerDrawHeight = if (header == null || header.visibility == View.GONE) 0 else header.measuredHeight
        val constrainedLayoutHeight = layoutHeightMinusScrubber - headerDrawHeight
        var top: Int
        for (i in itemViewHolders.indices) {
            val item = itemViewHolders[i]
            val view = item.view
            val area = template.getAreas(portrait)[i]

            val left = (layoutWidth * area.getX(portrait)).toInt()

            // Full-bleed top areas start at 0 beneath the header, matching the extra height given
            // in measureItemViews.
            top = if (fullBleed && area.getY(portrait) == 0f) {
                0
            } else {
                headerDrawHeight + (constrainedLayoutHeight * area.getY(portrait)).toInt()
            }

            // Right and bottom come from the measured sizes, which were already clipped to the
            // page.
            val right = left + view.measuredWidth
            val bottom = top + view.measuredHeight
            view.layout(left, top, right, bottom)
        }

        if (header != null && header.visibility != View.GONE) {
            header.layout(0, 0, layoutWidth, header.measuredHeight)
        }

        val z = contentView
        // The separator view is laid out at the origin with its measured full-page size.
        z.layout(0, 0, z.measuredWidth, z.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        var maxSectionHeight = heightSize
        if (scrubber != null) {
            // The scrubber is measured only once; afterwards its existing measurement is reused.
            if (scrubber!!.getMeasuredHeight() == 0) {
                scrubber!!.measure(widthMeasureSpec, heightMeasureSpec)
            }
            maxSectionHeight -= scrubber!!.getMeasuredChildHeight()
        }

        var headerHeight = 0
        val header = headerView
        if (header != null && header.visibility != View.GONE) {
            // The header height is unconstrained, so it takes whatever height its content needs.
            header.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED))
            headerHeight = header.measuredHeight
        }

        maxSectionHeight -= headerHeight
        // Example: 1080 x 1920 with a 200 header leaves 1720, and 1080 < 1720 gives portrait.
        portrait = widthSize < maxSectionHeight

        measureItemViews(widthSize, maxSectionHeight, itemViewHolders, 0)

        var imgCount = 0
        var averageImgWidth = 0
        for (i in itemViewHolders.indices) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            if (isFullWidthImageRight(item, area, view)) {
                averageImgWidth += (view as PostItemView).commonImageWidth
                imgCount += 1
            }
        }

        // With two or more matching posts, their image widths are averaged (300 and 340 give 320)
        // and only those posts are remeasured, so the images line up. A single match keeps its own
        // width.
        if (imgCount > 1) {
            averageImgWidth /= imgCount
            measureItemViews(widthSize, maxSectionHeight, itemViewHolders, averageImgWidth)
        }

        val z = contentView
        z.setSubViewsOrientation(portrait)
        // The separator view covers the full page size, header included.
        z.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY))

        setMeasuredDimension(widthSize, heightSize)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Debug scores are drawn only when a paint exists and the "layouts" logger is enabled.
        if (debugPaint != null && layouts.isEnabled) {
            drawDebugScores(canvas, debugPaint)
        }
    }

    // The header is drawn last, the separators just below it
    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        // Example after bringChildToFront with 3 items, children [sep, i1, i2, i3, header] and
        // count 5: i1 draws at 0, i2 at 1, i3 at 2, sep at 3 and header at 4.
        val v = getChildAt(i)
        return when {
            v is SectionHeaderView -> childCount - 1
            v !is PageSeparatorView -> i - 1
            !group.hideHeader -> childCount - 2
            else -> childCount - 1
        }
    }

    /**
     * Holders beyond template.numberOfItems are dropped, with a warning only when debug logging is
     * on. sectionTilePage and fullBleed have to be set before the final add, which reads them.
     */
    fun addItemViewHolder(viewHolder: SectionViewHolder) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (DebugLog.main.isEnabled) {
                Log.w(DebugLog.defaultTag(), "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        // Once every slot is filled, the separator gets the page data, or is hidden on tile pages.
        // The header moves to the end of the child list so it stays above the items.
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                contentView.setPageData(template, items, itemViewHolders, fullBleed)
            } else {
                contentView.visibility = View.GONE
            }
            val header = headerView
            if (header != null) {
                bringChildToFront(header)
            }
        }
    }

    /**
     * Like a dark background, this marks headerBackgroundSet, so configureHeader uses the dark
     * toolbar.
     */
    fun setHeaderBackground(color: Int) {
        headerBackgroundSet = true
        defaultHeaderBackground = false
        setBackgroundColor(color)
    }

    /**
     * Subclasses can override this to stop the user-initiated item tracking in setPageActive.
     */
    open val isPageboxUsable: Boolean
        get() = true

    /**
     * Does nothing without a header. It chooses among three paths: the cover header, the magazine,
     * profile or franchise headers, or the plain header with an optional context bar.
     * updateBackground decides whether a toolbar is built at all, and the context bar and cover
     * paths leave the toolbar untouched.
     */
    fun configureHeader(
            mastheadClickListener: View.OnClickListener,
            menuItemClickListener: Toolbar.OnMenuItemClickListener?,
            onUpClickListener: View.OnClickListener,
            updateToolbarShadow: Boolean,
            showFollowButton: Boolean,
            toolbarCache: RecordedViewContainer?,
            layoutList: List<ValidSectionLink>?,
            appearance: SectionAppearance.Style?,
            newLayout: ((ValidSectionLink) -> Unit)?) {
        val view = headerView ?: return
        // && binds tighter than ||, so this reads alwaysHideSeperator || (!fullBleed &&
        // imagePage).
        var hideSeparator = alwaysHideSeperator || !fullBleed && imagePage
        // removeContextView picks the dark toolbar and light text colours.
        var removeContextView = headerBackgroundSet || fullBleed && !headerOnly
        val updateBackground: Boolean

        if (!sectionHeaderOnly) {
            if (magazineMode) {
                view.showMagazineHeader(section)
                updateBackground = true
            } else if (profileMode){
                view.showProfileHeader(section)
                removeContextView = true
                updateBackground = true
            } else {
                // A non-blank franchise masthead overrides the plain header and always hides the
                // separator.
                if (!group.franchiseMeta?.masthead.isNullOrBlank()) {
                    view.showFranchiseHeader(section, group.franchiseMeta)
                    removeContextView = false
                    updateBackground = true
                    hideSeparator = true
                } else {
                    if (removeContextView && !headerOnly && defaultHeaderBackground) {
                        view.setBackgroundResource(R.drawable.header_background)
                    }

                    // The context bar appears only under a topic parent when a layout list is
                    // given.
                    if (layoutList != null && parentSection != null && parentSection.isTopic) {
                        // Context bar showing the parent title, followed by the current link title if it differs
                        val parentTitle = parentSection.title
                        val currentSectionLink = layoutList.firstOrNull { it.remoteId == section.remoteId }
                        val linkTitle = currentSectionLink?.title
                        // Example: parent "Travel" with link title "Food" gives "Travel:\nFood". A
                        // missing or equal link title gives just the parent title, which is then
                        // formatted as a hashtag.
                        var newContext: CharSequence? =
                                if (linkTitle != null && linkTitle != parentTitle) "$parentTitle:\n$linkTitle" else parentTitle
                        if (parentSection.isTopic) {
                            newContext = newContext?.asHashtag()
                        }
                        val contextColor = if (removeContextView) getColorCompat(context, R.color.context_bar_text_light)
                                else getThemeColor(context, R.attr.textPrimary)
                        view.showContextBar(newContext, contextColor, onUpClickListener) {
                            SectionPicker(findActivity(), section, parentSection, layoutList, newLayout).show()
                        }
                        updateBackground = false
                    } else {
                        updateBackground = true
                    }
                }
            }
        } else {
            view.showSectionCoverHeader(section, parentSection, navFrom, layoutList, appearance, newLayout)
            updateBackground = false
        }

        if (updateBackground) {
            val user = FlipboardManager.instance.user
            // Reuse a cached toolbar of the same style if one is available
            var cachedToolbar : FLToolbar? = null

            // Takes the first cached toolbar whose inverted state matches the dark choice and
            // removes it from the cache, so the same toolbar cannot be handed out twice.
            if (toolbarCache != null) {
                for (v in toolbarCache.views) {
                    if (v is FLToolbar && v.isInverted == removeContextView) {
                        cachedToolbar = v
                        toolbarCache.views.remove(v)
                        break
                    }
                }
            }

            if (cachedToolbar != null && cachedToolbar.parent != null) {
                logNonFatal(IllegalStateException("Somehow the toolbar already had a parent"),
                        "Type of parent is : " + cachedToolbar.parent!!::class)
            }

            val toolbar: FLToolbar
            // A cached toolbar that still has a parent is logged above and then replaced by a
            // freshly inflated one.
            if (cachedToolbar == null || cachedToolbar.parent != null) {
                val layoutId = if (removeContextView) R.layout.toolbar_dark else R.layout.toolbar_light
                toolbar = LayoutInflater.from(context)
                        .inflate(layoutId, this, false) as FLToolbar
                if (menuItemClickListener != null) {
                    toolbar.addMenuItemClickListener(menuItemClickListener)
                }

                if (user.isLoggedIn) {
                    toolbar.inflateMenu(R.menu.section_menu)
                    toolbar.setMenuItemVisible(R.id.menu_layout, !section.isLayoutLocked)
                    val composeEnabled = FlipboardManager.instance.isComposeEnabled
                    toolbar.setMenuItemVisible(R.id.menu_compose, composeEnabled)
                    toolbar.setMenuItemVisible(R.id.menu_report_user, getReportUserVisibility())
                    toolbar.setMenuItemVisible(R.id.menu_settings, false)

                    // Menu items for the web links of this section, keyed by their title
                    val linkMapping = ArrayMap<Int, String>()
                    for (webLink in user.getWebLinks(section.sourceId)) {
                        toolbar.addMenuItem(0, webLink.title)
                        linkMapping[webLink.title.hashCode()] = webLink.url
                    }
                    if (!linkMapping.isEmpty()) {
                        toolbar.addMenuItemClickListener { menuItem ->
                            val title = menuItem.title
                            if (title != null && linkMapping.containsKey(title.hashCode())) {
                                // Opening the link requires the view's context to be an Activity.
                                FlipboardUtil.openUrl(context as Activity, linkMapping[title.hashCode()], false)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }

                toolbar.setCustomTitleView(R.layout.toolbar_title)

                toolbar.bindSection(section)

                toolbar.setMenuItemVisible(R.id.menu_follow, section.canFollow && !section.isPrivate)
                toolbar.setMenuItemTitle(R.id.menu_follow,
                        context.getString(if (section.isMagazine) R.string.follow_magazine_with_name else R.string.follow_with_name, section.title))

                toolbar.setUpNavigationOptions(true, updateToolbarShadow, null)

                if (user.isLoggedIn && section.meta.ecommerceCheckoutURL == null) {
                    toolbar.setMenuItemVisible(R.id.menu_checkout, false)
                }

                // The text size entry shows the current density only when no shadow update is
                // requested and the option is not globally hidden.
                if (!updateToolbarShadow && !FlipboardManager.instance.hidesTextSizeOption) {
                    val textSizeDescription = SettingsDensityActivity.densityDescription(section.contentDensity, true)
                    val sectionFormatText = mgr.appContext.getString(R.string.text_size) + ": " + textSizeDescription
                    toolbar.setMenuItemTitle(R.id.menu_text_size, sectionFormatText)
                } else {
                    toolbar.setMenuItemVisible(R.id.menu_text_size, false)
                }
            } else {
                // A cached toolbar skips menu construction; only the steps below are reapplied to
                // it.
                toolbar = cachedToolbar
            }

            if (profileMode) {
                toolbar.showProfileActions(section, navFrom)
            } else {
                toolbar.hideProfileActions()
            }

            // A cover item as the last group item enables the edit-cover and contribute entries.
            sectionCover = group.items.lastOrNull()?.isSectionCover ?: false
            val sectionOwnedByUser = section.isEditable && section.isOwnedBy(mgr.user)
            val showNavForMenuDisplay = section.isGroup || profileMode || section.canFollow || section.isTopic
            // The navigation item is always shown as an action for editable sections the user
            // owns.
            toolbar.setMenuItemVisibilityAndAction(R.id.menu_section_nav, showNavForMenuDisplay,
                    if (sectionOwnedByUser) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            val navItem = toolbar.menu.findItem(R.id.menu_section_nav)
            // A menu item with an action view does not fire the toolbar's item click listener when
            // that view is tapped, so the tap is routed to menuListener by hand.
            navItem?.actionView?.setOnClickListener {
                menuListener.onMenuItemClick(navItem)
            }
            toolbar.addMenuItemClickListener(menuListener)

            toolbar.setMenuItemVisible(R.id.menu_edit_cover, sectionCover && sectionOwnedByUser)
            val canContribute = !sectionOwnedByUser && mgr.user.canContribute(section)
            toolbar.setMenuItemVisible(R.id.menu_contribute, sectionCover && canContribute)
            // Share is kept in the overflow for owned group sections and shown as an action
            // otherwise.
            toolbar.setMenuItemVisibilityAndAction(R.id.menu_share, section.canShare(user),
                    if (sectionOwnedByUser && section.isGroup) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.setMenuItemVisible(R.id.menu_view_profile, magazineMode && section.meta.profileSectionLink != null)

            toolbar.titleView?.apply {
                visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!updateToolbarShadow) {
                    setOnClickListener(mastheadClickListener)

                    val title = findViewById<View>(R.id.header_title) as FLTextIntf
                    val meta = section.meta
                    // The light logo goes on the dark toolbar and the dark logo on the light one.
                    val masthead: Image? = if (removeContextView) {
                        meta.mastheadLogoLight
                    } else {
                        meta.mastheadLogoDark
                    }

                    // A valid logo replaces the text title; otherwise the title text is coloured
                    // to match the toolbar.
                    if (masthead != null && masthead.hasValidUrl()) {
                        val mastheadLogo: FLMediaView = findViewById(R.id.header_title_image)
                        mastheadLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.with(context)
                                .load(masthead)
                                .fit()
                                .into(mastheadLogo)
                        mastheadLogo.visibility = View.VISIBLE
                        title.setVisibility(View.GONE)
                    } else {
                        title.setText(section.title)
                        title.setTextColor(if (removeContextView) getColorCompat(context, R.color.title_text_light)
                                else getThemeColor(context, R.attr.textPrimary))
                    }

                    val iconView: ImageView = findViewById(R.id.header_drop_arrow)

                    // Multi-section pages show a tinted drop arrow that forwards taps to the title
                    // view's own click, and so to mastheadClickListener.
                    if (section.isSingleSection) {
                        iconView.visibility = View.GONE
                    } else {
                        val color = if (removeContextView) Color.WHITE else getThemeColor(context, R.attr.iconTint)
                        iconView.setColorFilter(colorFilterOf(color))
                        iconView.setOnClickListener { performClick() }
                    }
                }
            }

            toolbar.dividerEnabled = !hideSeparator

            val groupItems: List<FeedItem>? = group.items
            val lastItem = groupItems?.lastOrNull()
            val lastItemIsCover = lastItem != null && lastItem.isSectionCover

            // The follow button is allowed only when requested, when header actions are shown (no
            // shadow update, magazine mode or a cover page) and when the section is followable. It
            // has to be set before updateFollowButton, which reads it.
            val showHeaderActions = !updateToolbarShadow || magazineMode || lastItemIsCover
            followButtonEnabled = showFollowButton && showHeaderActions && section.isFollowableBy(user)
            updateFollowButton(toolbar, section)

            // The toolbar is attached to the header only after it is fully configured.
            view.toolbar = toolbar
        }
    }

    /**
     * Binds each item to the holder at the same index and hands pagebox holders the group's
     * pagebox. Surplus items are logged with a JSON dump, and surplus holders stay unbound.
     */
    fun bindItems() {
        val itemCount = items.size
        val itemViewHolderCount = itemViewHolders.size
        if (itemCount > 0) {
            for (i in 0 until itemCount) {
                val item = items[i]
                if (i < itemViewHolderCount) {
                    val holder = itemViewHolders[i]
                    holder.bindItem(parentSection, section, item)
                    if (holder is PageboxItemView) {
                        val pageContainingItem = group.pagebox
                        holder.setPagebox(pageContainingItem)
                    }
                } else {
                    // We should have exactly the same number of itemViewHolders as items, or else the group/template is malformed
                    logNonFatal(IllegalStateException("SectionPage: number of " +
                            "itemViewHolders mismatch with number of items"),
                            JsonUtils.toJson(items) + "\n\n" +
                                    "number of items = $itemCount\n" +
                                    "number of itemViewHolders = $itemViewHolderCount")
                }
            }
        }
        // Ordinary pages get default inner and edge padding; image, video and audio pages use
        // media padding for both.
        if (!imagePage && !videoPage && !audioPage) {
            setItemPadding(resources.getDimensionPixelSize(R.dimen.item_padding_default),
                    resources.getDimensionPixelSize(R.dimen.item_padding_edge))
        } else {
            setItemPadding(resources.getDimensionPixelSize(R.dimen.item_padding_media),
                    resources.getDimensionPixelSize(R.dimen.item_padding_media))
        }
        // The session is created after binding and padding.
        submitOpenMeasurement()
    }

    /**
     * Writes each area's score and reason 50px right of the item view, at its vertical middle. It
     * stops when there are fewer holders than areas, and the height excludes the debug bottom
     * offset.
     */
    protected open fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }

        val maxWidth = canvas.width
        val maxHeight = canvas.height - resources.getDimensionPixelSize(R.dimen.debug_bottom_offset)
        var i = 0
        for (area in template.getAreas(portrait)) {
            if (i >= itemViewHolders.size) { break }
            val itemLayout = itemViewHolders[i].view
            val why = StringBuilder()
            val score = Group.scoreArea(
                    maxWidth,
                    maxHeight,
                    area,
                    section,
                    items[i],
                    portrait,
                    why)
            canvas.drawText("Score: $score why: $why",
                    (itemLayout.x + 50),
                    (itemLayout.y + itemLayout.height / 2),
                    textPaint)
            ++i
        }
    }

}
