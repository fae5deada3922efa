/*
 * Supplies a FlipView with one or two pages that are inflated once and reused, an optional cover
 * and a TOC page. The TOC page holds a TocContract grid, a header with the user's avatar, name and
 * magazine count, and a notifications badge. instantiateItem and destroyItem only attach and
 * detach these views. The header is rebound on user-change events and the badge on
 * unread-notification events, and its buttons open the profile, search and notifications
 * fragments.
 */
package app.ixleren

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.UnreadNotificationsUpdated
import flipboard.util.ImageManager
import onboarding.OnboardingUtil
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import extensions.bindTo
import toc.TocContract
import utils.StringUtils
import utils.toMainThread

class TocPagerAdapter(
    private val activity: FlipboardActivity,
    model: TabletTocActivity.TocViewModel,
    root: ViewGroup,
) : PagerAdapter() {
    // Remote config decides whether a cover page is shown in front of the TOC page.
    companion object {
        /**
         * Read from remote config on every access and never cached, so coverIndex, tocIndex and
         * getCount follow the fetched value; any value other than "no_cover" enables the cover.
         */
        private val isCoverEnabled: Boolean
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        /**
         * -1 matches no real position, so without a cover the when branches fall through to
         * tocIndex 0.
         */
        private val coverIndex: Int
            get() = if (isCoverEnabled) 0 else -1

        val tocIndex: Int
            get() = if (isCoverEnabled) 1 else 0
    }

    /**
     * Inflated with attachToRoot false so that only instantiateItem adds the pages to a container.
     */
    private val coverPage = activity.layoutInflater.inflate(LayoutRes.toc_cover_page, root, false) as CoverPage
    private val tocPage = activity.layoutInflater.inflate(LayoutRes.toc_page, root, false)

    private val avatarView = tocPage.findViewById<ImageView>(IdRes.toc_page_avatar)
    private val userNameView = tocPage.findViewById<FLTextView>(IdRes.toc_page_user_name)
    private val userInfoView = tocPage.findViewById<FLStaticTextView>(IdRes.toc_page_user_info)
    private val notificationsBadge = tocPage.findViewById<View>(IdRes.toc_page_notifications_badge)

    init {
        coverPage.setup()
        val presenter = TocContract(
            activity = activity,
            model = model,
            showAllTopics = false,
            inTabletToc = true,
            columnCount = 10
        )
        tocPage.findViewById<ViewGroup>(IdRes.toc_page_content).apply {
            addView(presenter.getView())
        }

        // Binds the current user immediately, then again on each user-change event, moved to the
        // main thread because bindUser touches views.
        bindUser(FlipboardManager.instance.user)
        OnboardingUtil.userChangedBus.events()
            .toMainThread().doOnNext { bindUser(FlipboardManager.instance.user) }
            .bindTo(root).subscribe()

        // The filter and cast narrow the settings bus to unread-notification events; the badge
        // reads the count from the current user, not from the event.
        AppSettings.eventBus
            .events()
            .filter { it is UnreadNotificationsUpdated }
            .map { it as UnreadNotificationsUpdated }
            .toMainThread().doOnNext(this::onUnreadNotificationsUpdated)
            .bindTo(root).subscribe()

        tocPage.findViewById<View>(IdRes.toc_page_profile)
            .setOnClickListener(this::onProfileClick)

        tocPage.findViewById<View>(IdRes.toc_page_search)
            .setOnClickListener(this::onSearchClick)

        tocPage.findViewById<View>(IdRes.toc_page_notifications)
            .setOnClickListener(this::onNotificationsClick)

        tocPage.findViewById<View>(IdRes.toc_page_action)
            .setOnClickListener { onPresenterClick(presenter, it) }
    }

    private fun onUnreadNotificationsUpdated(event: UnreadNotificationsUpdated) {
        // Example: an unread count of 3 shows the badge, while 0 or a negative count hides it with
        // GONE, freeing its space.
        notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadNotificationCount > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun onProfileClick(view: View) {
        openProfile()
    }

    private fun onSearchClick(view: View) {
        openSearch(null)
    }

    private fun onNotificationsClick(view: View) {
        openNotifications()
    }

    private fun onPresenterClick(presenter: TocContract, view: View) {
        presenter.onClick()
    }

    /**
     * Each open method builds a fresh fragment and shows it under its own fixed tag.
     */
    fun openProfile() {
        ProfileFragment().showIn(
            manager = activity,
            tag = "profile"
        )
    }

    fun openNotifications() {
        NotificationsFragment().showIn(
            manager = activity,
            tag = "notifications"
        )
    }

    fun openSearch(stayInApp: Bundle?) {
        SearchFragment.newInstance(stayInApp).showIn(
            manager = activity,
            tag = "search"
        )
    }

    fun bindUser(user: AppSettings) {
        if (!user.isAnonymous) {
            // A non-anonymous user must have this account; a null result throws
            // NullPointerException here.
            val account = user.getAccount("flipboard")!!

            if (account.icon == null) {
                avatarView.setImageResource(DrawableRes.avatar_placeholder)
            } else {
                ImageManager.with(activity)
                    .asBitmap()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(account.icon)
                    .into(avatarView)
            }

            userNameView.text = account.name

            val magazines = user.magazines
            if (magazines.isNotEmpty()) {
                val count = magazines.size

                // Example: one magazine picks magazine_count_one formatted with 1, while five pick
                // magazine_count_other formatted with 5.
                val message = if (count == 1) {
                    activity.resources.getString(StringRes.magazine_count_one)
                } else {
                    activity.resources.getString(StringRes.magazine_count_other)
                }

                userInfoView.text = StringUtils.format(message, count)
                userInfoView.visibility = View.VISIBLE
            } else {
                userInfoView.visibility = View.GONE
            }
        } else {
            activity.resources.also {
                userNameView.text = it.getString(StringRes.anonymous_user_name)
                userInfoView.text = it.getString(StringRes.anonymous_user_info)
                userInfoView.visibility = View.VISIBLE
            }

            avatarView.setImageResource(DrawableRes.avatar_placeholder)
        }
    }

    fun getNotificationsBadge(): View {
        return notificationsBadge
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Uses the same position mapping as instantiateItem; any other position throws IllegalArgumentException.
        val viewToAdd = when (position) {
            coverIndex -> coverPage
            tocIndex -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        container.removeView(viewToAdd)
    }

    override fun getCount(): Int {
        // Must agree with coverIndex and tocIndex: two pages give positions 0 and 1, one page
        // gives only 0.
        return if (isCoverEnabled) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewToAdd = when (position) {
            coverIndex -> coverPage
            tocIndex -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        // Adding a page that still has a parent throws IllegalStateException, so destroyItem must
        // detach it before it is instantiated again.
        container.addView(viewToAdd)
        // The view itself is returned as the page key, which isViewFromObject compares by equality.
        return viewToAdd
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
