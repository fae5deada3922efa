/*
 * Builds the bottom-navigation screen: one inflated layout holds a ViewFlipper of page views and a
 * row of tab views, and each Page pairs a presenter with its tab. Pages are keyed 0 to 4 and added
 * to both views in map order, so a key is also the flipper child index; slot 3 holds the TV page
 * or the notifications page depending on ThanksSupport.canShowThanks(). Tab clicks, navigateTo and
 * back presses all go through selectPage, which tracks currentPage and writes the index back to
 * the model. Unread-notification updates toggle a dot on one tab.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import core.R
import ads.nativead.ThanksSupport
import flipboard.activities.BaseActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.notifications.NotificationsView
import app.feed.ui.ProfileView
import search.SearchPresenter
import toc.TocContract
import rows.TvPresenter

internal class BottomNavController(
    activity: BaseActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    homeCarouselPresenter: HomeCarouselPresenter,
    savedInstanceState: Bundle?,
) {
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity)
        .inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper =
        contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavContainer: ViewGroup =
        contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val tocPresenter = TocContract(activity, model, true)
    /**
     * SearchPresenter takes viewFlipper, so this must stay declared after it, since Kotlin runs
     * property initializers top to bottom.
     */
    private val searchPresenter = SearchPresenter(activity, viewFlipper, savedInstanceState)

    /**
     * Lazy so that only whichever of the notifications and TV presenters lands in slot 3 gets
     * constructed.
     */
    private val notificationsPresenter by lazy { NotificationsView(activity) }
    private val tvPresenter by lazy { TvPresenter(activity) }
    private val profilePresenter = ProfileView(activity)

    private val homePage = Page(
        pageKey = "home",
        presenter = homeCarouselPresenter,
        bottomNavViewHolder = BottomNavViewHolder(
            activity,
            bottomNavContainer,
            iconRes = R.drawable.bottom_nav_item_home_icon_selector,
            contentDescRes = R.string.page_activity_home_content_description,
        ),
    )
    private val tocPage = Page(
        pageKey = "toc",
        presenter = tocPresenter,
        bottomNavViewHolder = BottomNavViewHolder(
            activity,
            bottomNavContainer,
            iconRes = R.drawable.bottom_nav_item_bookmark_icon_selector,
            contentDescRes = R.string.page_activity_toc_content_description,
        ),
    )
    private val searchPage = Page(
        pageKey = "search",
        presenter = searchPresenter,
        bottomNavViewHolder = BottomNavViewHolder(
            activity,
            bottomNavContainer,
            iconRes = R.drawable.bottom_nav_item_search_icon_selector,
            contentDescRes = R.string.page_activity_search_content_description,
        ),
    )
    private val notificationsPage by lazy {
        Page(
            pageKey = "notifications",
            presenter = notificationsPresenter,
            bottomNavViewHolder = BottomNavViewHolder(
                activity,
                bottomNavContainer,
                iconRes = R.drawable.bottom_nav_item_notification_icon_selector,
                contentDescRes = R.string.page_activity_notification_content_description,
            ),
        )
    }
    private val tvPage by lazy {
        Page(
            pageKey = "flipboard_tv_home",
            presenter = tvPresenter,
            bottomNavViewHolder = BottomNavViewHolder(
                activity, bottomNavContainer,
                iconRes = R.drawable.bottom_nav_item_show_icon_selector,
                contentDescRes = R.string.page_activity_tv_content_description
            ),
        )
    }
    private val profilePage = Page(
        pageKey = "profile",
        presenter = profilePresenter,
        bottomNavViewHolder = BottomNavViewHolder(
            activity,
            bottomNavContainer,
            iconRes = R.drawable.bottom_nav_item_profile_icon_selector,
            contentDescRes = R.string.page_activity_profile_content_description,
        ),
    )

    /**
     * Declared before pages because building that map reads it to choose slot 3.
     */
    private val tvEnabled = ThanksSupport.canShowThanks()

    /**
     * mapOf keeps insertion order, so init adds views in key order and flipper child n is the page
     * with key n; with tvEnabled true, key 3 and child 3 are both the TV page.
     */
    private val pages: Map<Int, Page> = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to if (tvEnabled) tvPage else notificationsPage,
        4 to profilePage,
    )
    /**
     * Only a placeholder: init always calls selectPage with initialLaunch true, which replaces it
     * with the model's target page.
     */
    private var currentPage: Page = pages.values.first()

    private class Page(
        val pageKey: String,
        val presenter: PagePresenter,
        val bottomNavViewHolder: BottomNavViewHolder,
    )

    /**
     * Inflates one tab without attaching it; the controller's init adds itemView to the container
     * after wiring its click listener. The 0.32 alpha set in init matches setSelectedState(false).
     */
    private class BottomNavViewHolder(
        context: Context,
        parent: ViewGroup,
        iconRes: Int,
        contentDescRes: Int,
    ) {
        val itemView: View = LayoutInflater.from(context)
            .inflate(R.layout.bottom_nav_view, parent, false)
        private val icon: ImageView = itemView.findViewById(R.id.bottom_nav_view_icon)
        private val dot: View = itemView.findViewById(R.id.bottom_nav_view_dot)
        private val bottomLine: View = itemView.findViewById(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconRes)
            icon.alpha = 0.32f
            icon.contentDescription = context.getString(contentDescRes)
        }

        fun setSelectedState(selected: Boolean) {
            icon.isSelected = selected
            icon.alpha = if (selected) 1.0f else 0.32f
            // INVISIBLE keeps the line's layout space reserved, unlike the dot, which is removed
            // with GONE.
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dot.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    init {
        // Each listener captures its own page and key, so a click passes the index matching its
        // flipper child.
        pages.forEach { (index, page) ->
            viewFlipper.addView(page.presenter.getView())
            page.bottomNavViewHolder.itemView.apply {
                setOnClickListener { onTabClicked(page, index, it) }
            }.also { bottomNavContainer.addView(it) }
        }
        // An index outside 0 to 4 throws here during construction, whereas navigateTo ignores it.
        val targetPageIndex = model.targetPageIndex
        selectPage(
            targetPageIndex,
            pages[targetPageIndex] ?: throw IllegalArgumentException("Invalid page index: $targetPageIndex"),
            true, null, null,
        )

        NotificationCountObserver.observe(activity) {
            onNotificationsCountChanged(it)
        }
    }

    private fun onTabClicked(page: Page, index: Int, view: View) {
        // Logs only when switching tabs, with the new page key as method and the old one as
        // nav_from; reselecting logs nothing.
        if (page != currentPage) {
            val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general,
            ).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                set(UsageEvent.CommonEventData.method, page.pageKey)
                set(UsageEvent.CommonEventData.nav_from, currentPage.pageKey)
            }
            usageEvent.submit(true)
        }
        selectPage(index, page, false, null, null)
    }

    private fun onNotificationsCountChanged(unreadCount: Int) {
        // With the TV tab in slot 3, the dot is shown on the profile tab instead
        val index = if (tvEnabled) 4 else 3
        pages[index]?.apply { bottomNavViewHolder.setDotVisible(unreadCount > 0) }
    }

    /**
     * On a switch, the old tab is deselected and told onPageUnselected, then the new page is
     * selected, its index stored in the model for init to read, and the flipper moved to index. On
     * first launch the old page is the never-selected placeholder, so onPageUnselected is skipped,
     * and initialLaunch forces this path even when the target is home. Choosing the current page
     * again calls resumePage with the extras instead.
     */
    private fun selectPage(index: Int, page: Page, initialLaunch: Boolean, extras: Bundle?, navFrom: String?) {
        if (initialLaunch || page != currentPage) {
            currentPage.run {
                bottomNavViewHolder.setSelectedState(false)
                if (!initialLaunch) {
                    presenter.onPageUnselected()
                }
            }
            currentPage = page
            model.targetPageIndex = index
            currentPage.run {
                bottomNavViewHolder.setSelectedState(true)
                presenter.onPageSelected(extras, navFrom ?: "bottom_nav")
                viewFlipper.displayedChild = index
            }
        } else {
            resumePage(currentPage, extras)
        }
    }

    /**
     * Null unless the carousel page is current; section below works the same way.
     */
    val feedItems: List<FeedItem>?
        get() = (currentPage.presenter as? HomeCarouselPresenter)?.feedItems()

    /**
     * TvPresenter has no branch, so the TV tab reports the unknown name.
     */
    val analyticsPageName: String?
        get() = when (val presenter = currentPage.presenter) {
            is HomeCarouselPresenter -> presenter.pageName()
            is TocContract -> TOC_PAGE_NAME_BOTTOM_NAV
            is SearchPresenter -> SEARCH_PAGE_NAME_BOTTOM_NAV
            is NotificationsView -> NOTIFICATION_PAGE_NAME_BOTTOM_NAV
            is ProfileView -> PROFILE_PAGE_NAME_BOTTOM_NAV
            else -> UNKNOWN_PAGE_NAME_BOTTOM_NAV
        }

    val section: Section?
        get() = (currentPage.presenter as? HomeCarouselPresenter)?.currentSection()

    fun onBackPressed(): Boolean {
        // If a non-carousel page is currently showing, pressing back returns to the carousel page.
        // return true to consume the event
        var handled = true
        (currentPage.presenter as? HomeCarouselPresenter)?.run {
            handled = handleBackPress()
        } ?: pages[0]?.run {
            selectPage(0, this, false, null, null)
        }
        return handled
    }

    private fun resumePage(page: Page, extras: Bundle?) {
        // Runs when the current tab is chosen again: the carousel reuses its back-press handling,
        // list pages scroll to top, search gets the extras and profile refreshes; the TV page does
        // nothing.
        when (page.presenter) {
            is HomeCarouselPresenter -> page.presenter.handleBackPress()
            is TocContract -> page.presenter.scrollToTop()
            is SearchPresenter -> page.presenter.onReselected(extras)
            is NotificationsView -> page.presenter.scrollToTop()
            is ProfileView -> page.presenter.refresh()
        }
    }

    fun refreshNotifications() {
        // The guard also keeps the lazy notifications presenter from being created when slot 3
        // holds the TV page.
        if (!tvEnabled) {
            notificationsPresenter.disposeSubscription()
        }
    }

    /**
     * Unknown indices are ignored; if pageIndex is already current, extras go to resumePage.
     */
    fun navigateTo(pageIndex: Int, extras: Bundle?, navFrom: String?) {
        pages[pageIndex]?.let { selectPage(pageIndex, it, false, extras, navFrom) }
    }

    fun showEducation(tryShowEdu: (View) -> Boolean) = tryShowEdu(profilePage.bottomNavViewHolder.itemView)

    /**
     * Fixed analytics names for non-carousel pages; the carousel supplies its own through
     * pageName().
     */
    companion object {
        private const val TOC_PAGE_NAME_BOTTOM_NAV = "bottom_nav_page_toc"
        private const val SEARCH_PAGE_NAME_BOTTOM_NAV = "bottom_nav_page_search"
        private const val NOTIFICATION_PAGE_NAME_BOTTOM_NAV = "bottom_nav_page_notifications"
        private const val PROFILE_PAGE_NAME_BOTTOM_NAV = "bottom_nav_page_profile"
        private const val UNKNOWN_PAGE_NAME_BOTTOM_NAV = "bottom_nav_page_unknown"
    }
}
