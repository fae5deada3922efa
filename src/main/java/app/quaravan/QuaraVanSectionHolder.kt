/*
 * Shows a topic space: a bar of subsection tabs with an optional topic header above a container
 * that holds one section's content at a time, plus a loading spinner until the feed list is known.
 * onCreate starts a fetch or waits for one, and the resulting list of sections reaches
 * onFeedSectionsUpdated through a BehaviorSubject. That method either shows the base section or
 * binds the tabs and loads the first tab's section. loadSection swaps the content for a
 * SectionView list or a SectionPresenter flip view wrapped in pull-to-refresh. The
 * ContinueReadingHost members forward to that content, and SavedState is one slot shared by every
 * content and the tab bar.
 */
package app.quaravan

import res.ColorRes2
import res.DimenRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import ads.nativead.BindingExtensions
import ads.nativead.logNonFatal
import ads.nativead.SectionViewModel
import app.cards.SectionView
import app.experiments2.NglExperiment
import app.feed.ui.ContinueReadingHost
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshView
import flipboard.gui.section.SectionPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoBasePackageItem
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ViewUtil
import utils.ViewUtils
import events.EditionChangedEvent
import usage.UsageEventFactory
import io.reactivex.subjects.BehaviorSubject
import topicheader.TopicHeaderView

/**
 * Most ContinueReadingHost calls go to whichever content loadSection built last, so they do
 * nothing until the first section is loaded.
 */
class QuaraVanSectionHolder(
    private val activity: FlipboardActivity,
    private val sectionModel: SectionViewModel,
    private val baseSection: Section,
    private val navFrom: String,
    private val initialSubsection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val filter: UsageEvent.Filter? = null,
    private val showHeader: Boolean,
    private val hasSubsections: Boolean,
    private val refreshOffset: Int,
    private val updatesTopBar: Boolean,
    private val pageCallback: ((Boolean) -> Unit)? = null
) : ContinueReadingHost {

    /**
     * Root inflated without a parent; the caller attaches it, and the spinner inside it is removed
     * once loading ends.
     */
    @SuppressLint("InflateParams")
    val contentView: ViewGroup
    private val sectionContainer: ViewGroup
    private val subsectionsBar: TopicSpaceSubsectionsBar
    private val loadingSpinner: ProgressBar

    /**
     * Current content host, replaced and destroyed on every change of section in loadSection.
     */
    private var content: ContinueReadingHost? = null
    /**
     * Section now shown; loadSection compares against it to choose between rebuilding and
     * refreshing.
     */
    private var currentSection: Section? = null
    /**
     * Last visibility passed to setEmptyState, replayed on each new content so a swapped-in
     * section matches what the user sees.
     */
    private var userVisible = false
    /**
     * Vertical offset of the subsections bar, kept between minus the bar height and 0 by
     * scrollListener.
     */
    private var headerTranslation = 0f
    /**
     * One holder handed to the tab bar and to every SectionView or SectionPresenter, so they all
     * read and write the same Parcelable.
     */
    private val subsectionState = SavedState()

    /**
     * Read once at construction, so isLoading keeps the same value for the life of this holder.
     */
    private val quaraVanEnabled = NglExperiment.isNglEnabled()

    init {
        contentView = LayoutInflater.from(activity).inflate(LayoutRes.topic_space_content, null) as ViewGroup
        sectionContainer = contentView.findViewById(IdRes.topic_space_section_container)
        subsectionsBar = contentView.findViewById(IdRes.topic_space_subsections_bar)
        loadingSpinner = contentView.findViewById(IdRes.topic_space_loading)
        // The underline shows only when there are no subsections; with subsections the bar gets an
        // extra top margin instead.
        subsectionsBar.setShowUnderline(!hasSubsections)
        if (hasSubsections) {
            val margins = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            margins.topMargin = activity.resources.getDimensionPixelSize(DimenRes.subsections_bar_top_margin)
            subsectionsBar.layoutParams = margins
        }
        loadingSpinner.indeterminateDrawable.setColorFilter(
            ViewUtils.resolveColor(activity, ColorRes2.loading_indicator),
            PorterDuff.Mode.SRC_IN
        )
        // The header slot is visible only with subsections and when the base section enables a
        // header.
        subsectionsBar.setHeaderViewVisible(hasSubsections && baseSection.isHeaderEnabled)
        // The header area above the tabs carries the topic's own header (title, followers, follow, menu).
        if (baseSection.isTopic) {
            subsectionsBar.headerView.addView(TopicHeaderView(activity).also { it.bindSection(baseSection, null, navFrom, null, null, null) })
        }
    }

    /**
     * Listens to page changes of the current SectionPresenter's flip view. A non-user change back
     * to page 0 reports false to pageCallback. Past page 0 the activity gets the presenter's
     * flipView, which is null when the content is a SectionView. Page 0 clears it.
     */
    private fun onPageSelected(position: Int, userDriven: Boolean) {
        if (!userDriven && position == 0) {
            pageCallback?.invoke(false)
        }
        if (position > 0) {
            activity.setActiveFlipView((content as? SectionPresenter)?.flipView)
        } else {
            activity.setActiveFlipView(null)
        }
    }

    /**
     * Added only to SectionView content, and only while the bar or header is visible.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Moves the bar up by the scrolled distance, capped at its height. With a 120 px bar: dy
        // 50 gives -50, another dy 100 gives -150, which is clamped to -120, and dy -30 then gives
        // -90.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scroll listener added only if the view has a subsections bar
            headerTranslation = (headerTranslation - dy).coerceIn(
                -subsectionsBar.height.toFloat(),
                0f
            )
            subsectionsBar.translationY = headerTranslation
        }
    }

    /**
     * Shows a section in the container. isBase passes baseSection to the new content and resets
     * the bar; fromSubtab swaps navFrom for "subtab"; useSectionView picks a list over a flip
     * view; links are handed to the content. Asking again for the section already shown only
     * refreshes it.
     */
    private fun loadSection(
        section: Section,
        isBase: Boolean,
        fromSubtab: Boolean,
        useSectionView: Boolean,
        bundle: Bundle?,
        links: List<ValidSectionLink>?
    ) {
        if (currentSection != section) {
            currentSection = section
            // The old content is emptied and destroyed before the new one is built, so two hosts
            // never stay attached.
            sectionContainer.removeAllViews()
            content?.setEmptyState(false, false)
            content?.onDestroy()
            // Links followed from inside the content open as SectionView when this is true or when
            // the target section uses a vertical layout.
            val disableCards = NglExperiment.isNglEnabled()
            val remoteId = "subtab"

            val contentView: View
            val contentHost: ContinueReadingHost

            if (useSectionView) {
                // Put the bar back in place and stop following the previous list's scrolling
                if (isBase && (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible)) {
                    (content as? SectionView)?.removeScrollListener(scrollListener)

                    // The bar slides back to 0 over 200 ms so the new list starts with the bar
                    // fully shown.
                    headerTranslation = 0f
                    subsectionsBar.animate()
                        .translationY(headerTranslation)
                        .setDuration(200)
                        .start()
                }

                // The bar's current height is passed in, so it should be measured before this
                // runs; onFeedSectionsUpdated waits for layout for that reason.
                val sectionView = SectionView(
                    activity,
                    sectionModel,
                    section,
                    if (!fromSubtab) navFrom else remoteId,
                    showHeader,
                    hasSubsections,
                    subsectionsBar.height,
                    { link ->
                        val nextSection = FlipboardManager.instance.user.getSectionByLink(link)
                        // The section being left is dropped from sectionModel.sections before the
                        // linked one is loaded in its place.
                        sectionModel.sections.remove(section)
                        loadSection(
                            nextSection,
                            true,
                            true,
                            disableCards || nextSection.isVerticalLayout,
                            null,
                            links
                        )
                    },
                    baseSection.takeIf { isBase },
                    links,
                    subsectionState,
                    initialSubsection,
                    feedItem,
                    filter = filter
                )
                sectionView.onCreate(null)
                // Add a scroll listener if the bar is visible (may be empty)
                if (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible) {
                    // The listener is added after onCreate, so the bar follows only this list's
                    // scrolling.
                    sectionView.addScrollListener(scrollListener)
                }
                contentView = sectionView.containerView
                contentHost = sectionView
            } else {
                // Detach the previous flip view's listeners before building the new presenter
                (content as? SectionPresenter)?.flipView?.let {
                    // Bound function references are removed here; the same references are added at
                    // the new flipView below.
                    it.removeFlipProgressListener(::onFlipProgressChanged)
                    it.removePageSelectedListener(::onPageSelected)
                }
                // Flip-view content: the callback loads linked sections the same way as the
                // SectionView branch, but without removing anything from sectionModel.sections.
                val sectionPresenter = SectionPresenter(
                    if (!fromSubtab) navFrom else remoteId,
                    baseSection.takeIf { isBase },
                    initialSubsection,
                    feedItem,
                    filter,
                    true,
                    section,
                    links,
                    subsectionState,
                    { link ->
                        val next = FlipboardManager.instance.user.getSectionByLink(link)
                        loadSection(
                            next,
                            true,
                            true,
                            disableCards || next.isVerticalLayout,
                            null,
                            links
                        )
                    },
                    !hasSubsections && !FlipboardManager.instance.user.isCoverHidden,
                    FlipboardManager.instance.isTablet && !section.isSingleColumn,
                    showHeader,
                    hasSubsections || isBase,
                    hasSubsections,
                    false,
                    getActivity = { activity }

                )


                sectionPresenter.flipView?.addFlipProgressListener(::onFlipProgressChanged)
                sectionPresenter.flipView?.addPageSelectedListener(::onPageSelected)
                // Touches on pages after the first are not passed to parent views.
                sectionPresenter.flipView?.setBlockParentTouchesAfterFirstPage(true)
                // Only this branch passes the bundle on, so a restored state reaches flip-view
                // content but not SectionView content.
                sectionPresenter.onCreate(bundle)
                if (updatesTopBar) {
                    activity.setActiveFlipView(sectionPresenter.flipView.takeIf { updatesTopBar })
                }
                // The refresh indicator appears between refreshOffset and refreshOffset plus
                // pull_to_refresh_offset.
                val pullToRefreshView = PullToRefreshView(activity).also {
                    it.setProgressViewOffset(
                        false,
                        refreshOffset,
                        refreshOffset + activity.resources.getDimensionPixelOffset(DimenRes.pull_to_refresh_offset)
                    )
                    it.setColorSchemeResources(ColorRes2.loading_indicator)
                    // A pull logs a section reload usage event with target pull_down. If
                    // updateFeed returns false, the spinner is stopped here, since no load events
                    // will arrive to stop it.
                    it.setOnRefreshListener {
                        val refreshEvent = UsageEventFactory.create(
                            UsageEvent.EventCategory.section,
                            UsageEvent.EventAction.reload,
                            section
                        )
                        refreshEvent.set(
                            UsageEvent.CommonEventData.target_id,
                            UsageEvent.TargetId.pull_down
                        )
                        refreshEvent.submit()
                        if (!VideoBasePackageItem.updateFeed(section, false, section.isVerticalLayout)) {
                            it.setRefreshing(false)
                        }
                    }
                    it.addView(sectionPresenter.contentView)
                }
                // Load-more events are ignored, so paging at the end of the feed does not show the
                // pull-to-refresh spinner.
                val to = BindingExtensions.bindTo(
                    section.itemEventBus.events(),
                    pullToRefreshView
                )
                    .filter { !it.isLoadMore }
                // Runs on the main thread: LoadStarted turns the spinner on, and LoadFinished or
                // Error turns it off.
                ViewUtils.observeOnMain(to)
                    .doOnNext {
                        when (it) {
                            is Section.SectionItemEvent.LoadStarted -> pullToRefreshView.setRefreshing(true)

                            is Section.SectionItemEvent.LoadFinished,
                            is Section.SectionItemEvent.Error -> pullToRefreshView.setRefreshing(false)

                            else -> {}
                        }
                    }
                    .subscribe(EditionChangedEvent())
                contentView = pullToRefreshView
                contentHost = sectionPresenter
            }
            // Bound to the new content view. Each Error shows a short snackbar, and when the event
            // carries a throwable it is also logged as non-fatal.
            val to = BindingExtensions.bindTo(
                section.itemEventBus.events(),
                contentView
            )
            val errors = to.filter { it is Section.SectionItemEvent.Error }.map { it as Section.SectionItemEvent.Error }
            errors.doOnNext {
                ViewUtil.showSnackbar(contentView, activity, StringRes.feed_processing_error, Snackbar.LENGTH_SHORT)
                it.error?.let { logNonFatal(it, "Error occurred during feed processing") }
            }.subscribe(EditionChangedEvent())
            sectionContainer.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // New content starts with the visibility last given to setEmptyState, without
            // animation.
            contentHost.setEmptyState(userVisible, false)

            content = contentHost
        } else if (!isSnackbarShown) {
            // Same section again: it is refreshed only when the content reports no snackbar; with
            // no content, isSnackbarShown is true, so nothing happens.
            refresh()
        }
    }

    /**
     * Used when there are no tabs. The tab bar is hidden, and the header stays only for a vertical
     * base section that enables one.
     */
    private fun showDefaultSection(bundle: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        subsectionsBar.setHeaderViewVisible(baseSection.isHeaderEnabled && baseSection.isVerticalLayout)
        // isBase is false here, so the content gets no baseSection and the bar is not reset.
        loadSection(baseSection, false, false, baseSection.isVerticalLayout, bundle, null)
    }

    /**
     * Reports to pageCallback whether a flip is under way.
     */
    private fun onFlipProgressChanged(
        position: Float,
        pagePosition: Int,
        pixelOffset: Int
    ) {
        // Values within 0.001 of an end snap to it: 0.0004 becomes 0 and 0.9995 becomes 1.
        val flippingProgress = when {
            position.toDouble() < 0.001 -> 0F
            position.toDouble() > 0.999 -> 1F
            else -> position
        }

        // With a zero pixel offset, anything short of 1 counts as flipping, so 0.4 gives true and
        // 0.9995 gives false. On page 0 with an offset, anything above 0 counts, so 0.4 gives
        // true.
        if (pixelOffset == 0) {
            val isFlipping = flippingProgress != 1F
            pageCallback?.invoke(isFlipping)
        } else if (pagePosition == 0) {
            val isFlipping = flippingProgress != 0F
            pageCallback?.invoke(isFlipping)
        }
    }

    /**
     * Picks what to show from the feed list that arrives through contentBus.
     */
    private fun onFeedSectionsUpdated(bundle: Bundle?, feeds: List<Section>) {
        val rootSection = feeds.getOrNull(0)
        // Tabs come from the first sidebar group of the first section whose render hints include
        // type "tabs"; an empty list gives null.
        val tabGroup = rootSection?.sidebarGroups?.firstOrNull { group ->
            group.renderHints.any { it.type == "tabs" }
        }

        // Items that do not convert to a ValidSectionLink are dropped, so a group with only
        // invalid items falls back to the default section.
        val subsectionLinks = tabGroup?.items?.mapNotNull {
            it.toValidSectionLink()
        }

        if (subsectionLinks.isNullOrEmpty()) {
            showDefaultSection(bundle)
        } else {
            // The first tab is always the one loaded first.
            val initialLink = subsectionLinks[0]
            // isLoading only reports quaraVanEnabled, so this branch follows that flag, not the
            // state of any fetch.
            if (isLoading) {
                if (hasSubsections) {
                    // Selecting a tab loads its section as a SectionView from "subtab", without
                    // links.
                    subsectionsBar.bindSubsections(
                        subsectionLinks,
                        initialLink.remoteId,
                        subsectionState
                    ) {
                        val next = FlipboardManager.instance.user.getSectionByLink(it)
                        loadSection(next, true, true, true, null, null)
                    }
                    // If the bar is already laid out with no layout pending, its height is known
                    // and the first tab loads now.
                    if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                        val initialSection = FlipboardManager.instance.user.getSectionByLink(initialLink)
                        loadSection(initialSection, true, false, true, null, null)
                    } else {
                        subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                // Removed before loading, so the listener runs once even if the
                                // bar lays out again.
                                view.removeOnLayoutChangeListener(this)
                                val initialSection = FlipboardManager.instance.user.getSectionByLink(initialLink)
                                loadSection(initialSection, true, false, true, null, null)
                            }
                        })
                    }
                } else {
                    // Without subsections the tab bar stays hidden, and the links go to the
                    // content instead.
                    subsectionsBar.setSubsectionBarVisible(false)
                    val initialSection = FlipboardManager.instance.user.getSectionByLink(initialLink)
                    loadSection(initialSection, true, false, true, null, subsectionLinks)
                }
            } else {
                // Flag off: the bar and header are hidden and the first tab loads as flip-view
                // content that receives the links.
                subsectionsBar.setSubsectionBarVisible(false)
                subsectionsBar.setHeaderViewVisible(false)
                val initialSection = FlipboardManager.instance.user.getSectionByLink(initialLink)
                loadSection(initialSection, true, false, false, null, subsectionLinks)
            }
        }
    }

    /**
     * Called from doFinally in onCreate, so it runs once the feed stream completes, fails or is
     * disposed with the activity.
     */
    private fun hideLoading() {
        loadingSpinner.visibility = View.GONE
        contentView.removeView(loadingSpinner)
    }

    override val savedArguments: Bundle? get() {
        return content?.savedArguments
    }

    /**
     * With no content yet, this reports true, which keeps loadSection from refreshing.
     */
    override val isSnackbarShown: Boolean get() {
        return content?.isSnackbarShown ?: true
    }

    override val isLoading: Boolean get() {
        return quaraVanEnabled
    }

    override val section: Section? get() {
        return currentSection
    }

    override fun scrollToPosition(position: Int) {
        content?.scrollToPosition(position)
    }

    override val feedItems: List<FeedItem?>? get() {
        return content?.feedItems
    }

    override fun refresh() {
        content?.refresh()
    }

    /**
     * The value is stored before forwarding so later content picks it up in loadSection.
     */
    override fun setEmptyState(visible: Boolean, animate: Boolean) {
        userVisible = visible
        content?.setEmptyState(visible, animate)
    }

    override fun onUndoClicked() {
        content?.onUndoClicked()
    }

    /**
     * Needs the activity's lifecycle: the list stream is bound to it, and each list emitted calls
     * onFeedSectionsUpdated.
     */
    override fun onCreate(bundle: Bundle?) {
        // Serialized because fetches may call onNext from other threads; as a BehaviorSubject it
        // also replays the last list to a late subscriber.
        val contentBus = BehaviorSubject.create<List<Section>>().toSerialized()
        val sections = BindingExtensions.bindToActivity(contentBus, activity)
        ViewUtils.observeOnMain(sections).
        doOnNext { onFeedSectionsUpdated(bundle, it) }
            .doFinally { hideLoading() }
            .subscribe(EditionChangedEvent())

        // On a fresh start, a true result from updateFeeds means a fetch is running. The feed list
        // then arrives through contentBus and picks the section. Otherwise the base section is
        // shown at once, unless another fetch of it is under way before its meta came.
        if (bundle == null) {
            // contentBus is given to updateFeeds as the subject that receives the updated feed
            // list.
            if (VideoBasePackageItem.updateFeeds(
                    listOf(baseSection),
                    false,
                    baseSection.isVerticalLayout,
                    0,
                    updateFeedSubject = contentBus,
                    activity = activity
                )
            ) {
                // Loading section just now; wait for subsection update instead
                return
            }
            // A fetch of the same section already under way (the foreground refresh of cover
            // stories) brings the meta that picks the layout: its end stands for this one. The
            // end is listened to before isFetching is read again, so one in between is not missed.
            if (baseSection.meta() == null) {
                // Subscribes to the first FetchEnded before isFetching is read. It then pushes the
                // base section and completes the bus, which also hides the spinner.
                val ended = baseSection.itemEventBus.events()
                    .filter { it is Section.SectionItemEvent.FetchEnded }
                    .firstElement()
                    .subscribe { contentBus.onNext(listOf(baseSection)); contentBus.onComplete() }
                if (baseSection.isFetching) return
                // No fetch running, so the waiting subscription is dropped and the default section
                // is shown now.
                ended.dispose()
            }
        } else {
            // already showing something
            loadingSpinner.visibility = View.GONE
        }
        // Reached on a restore, or when no fetch needs waiting for; the bundle is passed on to the
        // content.
        showDefaultSection(bundle)
    }

    /**
     * Only the current content is destroyed; this holder's own views stay in place.
     */
    override fun onDestroy() {
        content?.onDestroy()
    }


    /**
     * A mutable box, so that every holder of the same instance sees a Parcelable that any one of
     * them replaces.
     */
    class SavedState {
        var savedState: Parcelable? = null
    }
}
