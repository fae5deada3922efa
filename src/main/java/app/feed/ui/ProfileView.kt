/*
 * Builds the signed-in user's profile page: a header with action buttons, a bar of five count
 * metrics, and a ViewFlipper that switches between a magazine grid and a storyboard grid. The
 * metric counts start from values cached in SharedPreferences. loadProfileMetrics, run on each
 * page enter and after sign-in, replaces them from the server and writes them back to the cache.
 * While attached, the view listens to user-change and event-bus streams to reload magazines,
 * update counts and remove the signed-out overlay. selectTab keeps selectedTab, the create button,
 * the selected metric and the flipper's visible child in step.
 */
package app.feed.ui

import ads.nativead.BindingExtensions
import ads.nativead.ShareHelper
import ads.nativead.ThanksSupport
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.viewhistory.ViewHistoryHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MetricBar
import flipboard.gui.PagePresenter
import flipboard.gui.bindView as bind
import flipboard.gui.lazyString as bindString
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.board.ProfileTab
import flipboard.gui.section.SectionLauncher
import flipboard.history.ViewHistoryActivity
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AccountsChangedEvent
import flipboard.service.FlipboardManager
import flipboard.service.LocalCountsChangedEvent
import flipboard.service.MagazineAddedEvent
import flipboard.service.MagazineUpdatedEvent
import flipboard.service.MagazinesChangedEvent
import flipboard.service.NotificationsChangedEvent
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.service.SectionsChangedEvent
import flipboard.service.AppSettings as User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LinkOpener
import flipboard.util.SignInUtil
import followers.FollowersPresenter
import grid.MagazineGridItem
import grid.MagazineGridPresenter
import grid.StoryboardGridPresenter
import rx.ObserverAdapter
import onboarding.UserChangeTracker
import utils.StringUtils
import utils.ViewUtils

/**
 * onShareProfile runs only after a share sheet is actually started, which needs the user to have a
 * "flipboard" account.
 */
class ProfileView(
    context: Context,
    private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), PagePresenter {
    // Hands the page host this view itself as the page.
    override fun getView(): ProfileView
        = this
    val profileHeaderView: ProfileHeaderView by bind(R.id.header)

    private val headerViewHistoryButton: View by bind(R.id.header_view_history_button)
    private val headerSettingsButton: View by bind(R.id.header_settings_button)
    private val headerFindFriendsButton: View by bind(R.id.header_find_friends_button)
    private val headerShareProfileButton: View by bind(R.id.header_share_profile_button)
    private val headerNotificationsButton: View by bind(R.id.header_notifications_button)
    private val headerNotificationsDotView: View by bind(R.id.header_notifications_dot_view)
    private val metricBar: MetricBar by bind(R.id.metric_bar)
    private val viewFlipper: ViewFlipper by bind(R.id.view_flipper)
    // Format string that updateProfileMetrics fills with the "follower" metric value for the
    // header.
    private val followersCountFormat by bindString(R.string.followers_count_format)

    private val createMagazineFab: FloatingActionButton by bind(R.id.create_magazine_fab)
    // Shown when signed out
    private var shareProfileOverlay: View? = null

    // Starts as MAGAZINES; init then calls selectTab with force so the flipper, button and metric
    // bar match this value.
    private var selectedTab = ProfileTab.MAGAZINES

    // Cache of the last fetched counts under the local_*_count keys: updateProfileMetrics writes
    // it, and init and LocalCountsChangedEvent read it.
    private val prefs: SharedPreferences = PreferenceStore.main()

    // Both grids are assigned once in init and used by refresh, selectTab callers and the load
    // methods.
    private val magazineGrid: MagazineGridPresenter
    private val storyboardGrid: StoryboardGridPresenter

    init {
        // The header, metric bar, flipper and button fields are read after this call, so their ids
        // are in the hierarchy by then.
        LayoutInflater.from(context).inflate(R.layout.profile_view, this)

        profileHeaderView.onProfileClickListener = {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }

        // userServiceName is null when the user has no "flipboard" account; the followers sheet
        // still opens with it.
        profileHeaderView.onFollowersClickListener = {
            val sheet = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            val userId = user.uid
            val userServiceName: String? = user.getAccount("flipboard")?.name
            sheet.setContentView(FollowersPresenter(context, userId, userServiceName).view)
            sheet.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener {
            FLPreferenceActivity.launch(context)
        }
        headerFindFriendsButton.setOnClickListener {
            // Finds the hosting activity from this view rather than using the context directly.
            LinkOpener.openFindFriends(BindingExtensions.findActivity(this), FlipboardManager.instance.user.uid, "profile")
        }
        headerShareProfileButton.setOnClickListener {
            // Without a "flipboard" account the tap does nothing, and onShareProfile is not called
            // either.
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            if (account != null) {
                val section: Section = Section(account)
                ShareHelper.shareSection(BindingExtensions.findActivity(this), section, "profile", null, R.string.share_profile_title)
                onShareProfile()
            }
        }
        // The notifications button and its dot are both tied to canShowThanks; when it is false
        // the button is hidden here, and the dot is never updated later.
        if (ThanksSupport.canShowThanks()) {
            headerNotificationsButton.setOnClickListener {
                LinkOpener.openNotifications(context, "profile")
            }
        } else {
            headerNotificationsButton.visibility = View.GONE
        }

        val metrics = listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos")
        )
        // The lambda is evaluated per metric type: for a logged-in user it is true only for
        // magazineCount and packageCount, and for a logged-out user it is false for all five.
        metricBar.setMetrics(metrics) { type ->
            !FlipboardManager.instance.user.isLoggedOut && type != "articles" && type != "favorite" && type != "videos"
        }
        // Seeds the bar from cached counts so numbers show before any fetch; a missing key reads
        // as 0.
        metricBar.updateCount("favorite", prefs.getInt("local_like_count", 0))
        metricBar.updateCount("articles", prefs.getInt("local_flip_count", 0))
        metricBar.updateOptionalCount("packageCount", prefs.getInt("local_storyboard_count", 0), true)
        metricBar.updateOptionalCount("videos", prefs.getInt("local_video_count", 0), true)
        // Plain RecyclerView handed to the magazine grid presenter and later added as the
        // flipper's first child.
        val gridView = RecyclerView(context)
        // The grid reports a count, and the bar shows it plus user.allMagazines.size. For example,
        // 3 magazines plus a reported 2 gives 5. loadMagazines also sets this metric with its own
        // sum, so whichever update runs last is shown.
        magazineGrid = MagazineGridPresenter(gridView, true, true) { magazineCount ->
            metricBar.updateCount("magazineCount", FlipboardManager.instance.user.allMagazines.size + magazineCount)
        }
        magazineGrid.setOnItemClickListener(MagazineItemClickListener())

        val themeColor = ViewUtils.resolveColor(context, R.color.status_bar_color_light)
        // Tints the button icon with the resolved theme color, using SRC_IN so only the icon's
        // shape is colored.
        createMagazineFab.drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // Casts the context to FlipboardActivity, so this view must be hosted by one for the
            // tap to work.
            CreateCustomMagazineActivity.start(context as FlipboardActivity, CreateCustomMagazineActivity.MagazineType.Magazine, false, "profile", 0)
        }

        storyboardGrid = StoryboardGridPresenter(context) { section ->
            SectionLauncher.fromToc(section).startSection(context, "profile")
        }
        // Insertion order sets the child indexes, grid 0 and storyboards 1. selectTab shows
        // tab.index, so the ProfileTab indexes must follow this order.
        viewFlipper.addView(gridView)
        viewFlipper.addView(storyboardGrid.view)

        // force is needed because selectedTab already equals MAGAZINES; without it selectTab
        // returns false and applies nothing.
        selectTab(selectedTab, true)

        // When sign-in is required, an overlay with a sign-in button covers the profile and the
        // share button is hidden.
        if (SignInUtil.isSignInRequired()) {
            val signedOutStub: ViewStub = findViewById(R.id.must_be_signed_in_stub)
            val shareProfileOverlay = signedOutStub.inflate()
            val signInButton: View = shareProfileOverlay.findViewById(R.id.sign_in_button)
            signInButton.setOnClickListener {
                AccountLoginActivity.startForResult(
                    BindingExtensions.findActivity(this),
                    "profile",
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    1234
                ) { result ->
                    if (result.isSuccessful()) {
                        // After a successful login, resets to the magazines tab and refetches
                        // counts and grids for the new user.
                        selectTab(ProfileTab.MAGAZINES, true)
                        loadProfileMetrics()
                    }
                }
            }
            // Kept so onAttachedToWindow can remove the overlay once sign-in is no longer
            // required.
            this.shareProfileOverlay = shareProfileOverlay
            headerShareProfileButton.visibility = View.GONE
        }

        metricBar.setOnMetricClickListener { metricType ->
            val user = FlipboardManager.instance.user
            // no-op for logged-out user
            if (user.isLoggedOut) {
                return@setOnMetricClickListener
            }

            when (metricType) {
                "packageCount" -> {
                    // selectTab returns false when this tab is already showing, so tapping the
                    // current tab's count reloads that grid instead.
                    if (!selectTab(ProfileTab.STORYBOARDS)) {
                        // refresh
                        storyboardGrid.refresh()
                    }
                }
                "magazineCount" -> {
                    if (!selectTab(ProfileTab.MAGAZINES)) {
                        // refresh
                        magazineGrid.refresh()
                    }
                }
                "articles" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    if (account != null) {
                        val section: Section = Section(account)
                        SectionLauncher.fromSection(section).startSection(context, "profile")
                    }
                }
                "videos" -> {
                    val userId = user.uid
                    if (userId != null) {
                        // The slashes in the list path are percent-encoded as %2F. For uid 42 the
                        // id is "flipboard/list%2Fvideos%2F42".
                        val sectionId = "flipboard/list%2Fvideos%2F$userId"
                        SectionLauncher.fromSectionIdWithMap(sectionId).startSection(BindingExtensions.findActivity(this), "profile")
                    }
                }
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    // Inside the lambda, user is the uid string, which shadows the outer user; a
                    // null uid skips opening likes.
                    user.uid?.let { user ->
                        LinkOpener.openLikes(context, user, "profile")
                    }
                }
            }
        }
        headerViewHistoryButton.setOnClickListener {
            ViewHistoryActivity.launch(context, "profile_icon_button")
            // Records the history tap as a general action tagged with the same nav_from value
            // passed to launch.
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).also {
                it[UsageEvent.CommonEventData.nav_from] = "profile_icon_button"
            }.submit()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach creates fresh subscriptions, each tied to this view through bindTo.
        val userChanges = ViewUtils.observeOnMain(UserChangeTracker.getInstance().userChanges())
            .doOnNext {
                profileHeaderView.bindAccount(context)
                // This runs only while the overlay still exists; clearing it afterward keeps the
                // removal from running twice.
                if (!SignInUtil.isSignInRequired()) {
                    shareProfileOverlay?.let {
                        // Removes the overlay from whatever parent the stub inflated it into.
                        val parent = it.parent as ViewGroup
                        parent.removeView(it)
                        selectTab(ProfileTab.MAGAZINES, true)
                        shareProfileOverlay = null
                        headerShareProfileButton.visibility = View.VISIBLE
                    }
                }
            }
        BindingExtensions.bindTo(userChanges, this).subscribe()
        val userEvents = ViewUtils.observeOnMain(User.eventBus.events()).doOnNext {
            when (it) {
                is MagazineAddedEvent -> loadMagazines(it.magazineId)
                is MagazinesChangedEvent -> loadMagazines(null)
                is MagazineUpdatedEvent -> loadMagazines(it.magazineId)
                is SectionsChangedEvent -> {
                    // Counts the sections returned by getSections, less one, for the "follow"
                    // metric.
                    val followedSectionsSize = FlipboardManager.instance.getSections().size - 1
                    metricBar.updateCount("follow", followedSectionsSize)
                }
                is AccountsChangedEvent -> {
                    profileHeaderView.bindAccount(context)
                }
                is LocalCountsChangedEvent -> {
                    // Only the like and flip counts are re-read here; the storyboard and video
                    // counts change only through updateProfileMetrics.
                    metricBar.updateCount("favorite", prefs.getInt("local_like_count", 0))
                    metricBar.updateCount("articles", prefs.getInt("local_flip_count", 0))
                }
                is NotificationsChangedEvent -> {
                    if (ThanksSupport.canShowThanks()) {
                        // The dot shows only while the notification count is above zero.
                        headerNotificationsDotView.visibility = if (FlipboardManager.instance.user.notificationCount > 0) View.VISIBLE else View.GONE
                    }
                }
            }
        }
        BindingExtensions.bindTo(userEvents, this).subscribe()
    }

    // Every entry into the page logs the visit, refetches all metrics and grids, and may show the
    // history tooltip.
    override fun onPageEnter(bundle: Bundle?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile).also {
            it[UsageEvent.CommonEventData.nav_from] = navFrom
        }.submit()
        loadProfileMetrics()

        ViewHistoryHelper.maybeShowTooltip(headerViewHistoryButton)
    }

    override fun onPageLeave() {
        // no-op
    }

    // Reloads only the grid of the current tab; other tab values do nothing.
    fun refresh() {
        when (selectedTab) {
            ProfileTab.MAGAZINES -> {
                magazineGrid.refresh()
            }
            ProfileTab.STORYBOARDS -> {
                storyboardGrid.refresh()
            }
            else -> {
            }
        }
    }

    /**
     * @param force force refresh even when already in this tab
     */
    private fun selectTab(
        tab: ProfileTab,
        force: Boolean = false
    ): Boolean {
        // Returns true when it applied the state. A change of tab, or force, applies it; the usage
        // event is sent only on a real change. For example, selectTab(MAGAZINES, true) while
        // already on MAGAZINES reapplies the view without logging.
        if (force || selectedTab != tab) {
            if (selectedTab != tab) {
                UsageEvent.create(tab.usageType, UsageEvent.EventCategory.profile).submit()
            }
            selectedTab = tab
            // The create button shows only on the magazines tab for a logged-in user.
            val isShowButton = (tab == ProfileTab.MAGAZINES) && !FlipboardManager.instance.user.isLoggedOut
            createMagazineFab.visibility = if (isShowButton) View.VISIBLE else View.GONE
            metricBar.setSelectedMetric(tab.metricType)
            viewFlipper.displayedChild = tab.index
            return true
        }
        return false
    }

    private fun loadProfileMetrics() {
        // Builds the commentary lookup id from the user's uid.
        val legacyUserId = "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"

        FlipboardManager.instance.fetchCommentaryForIds(listOf(legacyUserId)) { result ->
            result.profileMetrics?.takeIf { it.isNotEmpty() }?.let {
                // post runs the update on this view's message queue, so the bar is changed on the
                // main thread whatever thread the callback uses.
                post {
                    updateProfileMetrics(it)
                }
            }
        }

        loadMagazines(null)
        loadStoryboards()
    }

    private fun updateProfileMetrics(profileMetrics: List<Metric>) {
        // magazineCount is dropped because loadMagazines computes it locally, and follow is
        // dropped here as well.
        val metrics = profileMetrics.filterNot {
            it.type == "follow" || it.type == "magazineCount"
        }

        for (metric in metrics) {
            when (metric.type) {
                "packageCount" -> {
                    // Each received count is also cached, so the next init shows it before
                    // fetching.
                    prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
                    metricBar.updateOptionalMetric(metric, true)
                }

                "favorite" -> {
                    prefs.edit().putInt("local_like_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }

                "videos" -> {
                    prefs.edit().putInt("local_video_count", metric.raw).apply()
                    metricBar.updateOptionalMetric(metric, true)
                }

                "articles" -> {
                    prefs.edit().putInt("local_flip_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }

                "follower" -> {
                    // The follower metric only updates the header text; it is neither cached nor
                    // shown in the bar.
                    profileHeaderView.setFollowersCount(StringUtils.format(followersCountFormat, metric.value))
                }
            }
        }
    }

    private fun loadMagazines(magazineId: String?) {
        val user = FlipboardManager.instance.user
        // Logged-out users get no magazine load, so the grid keeps its earlier contents.
        if (user.isLoggedOut) return
        // Owned and contributed magazines are read before the request starts; only the smart
        // boards come from the network.
        val magazines = user.magazines
        val contributions = user.contributorMagazines
        var smartMagazines: List<TocSection> = emptyList()

        // Fetches boards on an IO thread and handles them on the main thread; results without a
        // boardId or remoteid are dropped.
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.getAllBoards()))
            .doOnNext { boardsResponse ->
                smartMagazines = boardsResponse.results.filter { item ->
                    !item.boardId.isNullOrEmpty() && item.remoteid.isNotEmpty()
                }
            }.doFinally {
                // doFinally runs whether the request succeeds or fails, so after a failure the
                // grid and count still update, with no smart magazines.
                magazineGrid.setMagazines(magazines, contributions, smartMagazines)
                magazineId?.let { magazineGrid.scrollToMagazine(it) }
                // The total is owned plus contributed plus smart. For example, 4 + 1 + 2 gives a
                // count of 7.
                val magazineSize = magazines.size + contributions.size + smartMagazines.size
                metricBar.updateCount("magazineCount", magazineSize)
            }.subscribe(ObserverAdapter())
    }

    private fun loadStoryboards() {
        if (FlipboardManager.instance.user.isLoggedOut) return

        val request = FlipboardManager.instance.flapClient.client.storyboardsList
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request))
            .doOnNext {
                // A null response or package list becomes an empty grid, and packages whose
                // toTocSection returns null are skipped.
                val storyboardSections = it?.packages?.mapNotNull { pkg ->
                    pkg.toTocSection()
                }
                storyboardGrid.setStoryboards(storyboardSections ?: emptyList())
            }
            .subscribe(ObserverAdapter())
    }

    // Opens regular magazines by link and smart magazines as sections; any other item type is
    // ignored.
    private inner class MagazineItemClickListener : MagazineGridPresenter.OnItemClickListener {
        override fun onItemClick(item: MagazineGridItem) {
            if (item is MagazineGridItem.Magazine) {
                LinkOpener.openMagazine(context, item.magazine, "profile")
            } else if (item is MagazineGridItem.SmartMagazine) {
                val section = item.section
                SectionLauncher.fromToc(section).startSection(context, "profile")
            }
        }
    }
}
