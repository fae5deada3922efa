/*
 * Hosts the home screen, which is a bottom-navigation container whose pages and starting position
 * are picked by intent extras. The companion's createIntent turns a NavTarget into those extras: a
 * target string, a section id, a page index and a page extras bundle. onCreate either sends a
 * first-launch user elsewhere and finishes, or reads the extras once into a retained view model
 * and builds HomeCarouselPresenter and then BottomNavController on top of it. Later intents go
 * straight to the controller's navigateTo, and each resume posts a chain that shows at most one
 * pending prompt. A static trace starts in onCreate and stays open until some caller runs
 * stopTrace.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.metrics.Trace
import deeplink.DeepLinks
import app.experiments2.NglExperiment
import utils.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.app.ConsentPrompts
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FeatureToggles
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.Section
import flipboard.util.LinkOpener
import flipboard.util.Logger
import perf.TraceFactory
import ads.nativead.ActivityResults
import ads.nativead.FlipboardLauncher
import ads.nativead.SectionViewModel
import toc.TocContract.FilterType
import toc.TocContract.SortOrder
import toc.TocContract.TocStateHolder
import tracking.ScreenTracker
import app.viewhistory.ViewHistoryHelper
import app.feedui.BaseViewModel

class HomeCarouselActivity : FlipboardActivity() {

    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    private lateinit var bottomNavUiPresenter: BottomNavController

    private val viewModel: HomeCarouselViewModel by lazy {
        ViewModelProvider(this).get(HomeCarouselViewModel::class.java)
    }
    /**
     * Set from the launch source in onCreate and cleared in onPause, so the startup prompt branch
     * in showPendingPrompts can only run on the first resume after a "startup" launch.
     */
    private var firstLaunch: Boolean = false

    private var startup: Boolean = false

    /**
     * Kept by ViewModelProvider across activity recreation; the backing maps and flags serve the
     * section and table-of-contents interfaces it implements.
     */
    class HomeCarouselViewModel : BaseViewModel(), SectionViewModel, TocStateHolder {
        var target: String? = null
        var targetSectionId: String? = null
        var targetPageIndex = 0
        override var feedRefreshing = false
        override var sectionsRefreshing = false

        override val sectionTitles = mutableMapOf<Section, String>()
        override val sectionFlags = mutableMapOf<Section, Boolean>()
        override val sectionViews = mutableMapOf<Section, SectionViewUsageTracker>()
        override var sectionFilter = FilterType.ALL
        override var title: CharSequence = ""
        override var sortOrder: SortOrder = SortOrder.USER_DEFINED
        override val carouselId = "home_carousel"
        private var initialized = false

        /**
         * Runs the block with this model as receiver, and only on the first call per instance, so
         * a recreated activity keeps the targets read at first creation instead of re-reading the
         * intent.
         */
        fun initialize(init: HomeCarouselViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                init()
            }
        }
    }

    /**
     * CoverStoriesTarget extends SectionTarget with a fixed id, so createIntent encodes it as a
     * "section" target with that id.
     */
    sealed class NavTarget {
        open class SectionTarget(val sectionId: String) : NavTarget()
        class FeedTarget : NavTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class CreateBoardTarget : NavTarget()
        class ContentGuideTarget(val groupId: String? = null) : NavTarget()
        class ExploreTarget : NavTarget()
        class ProfileTarget : NavTarget()
        class NotificationsTarget : NavTarget()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, target: NavTarget? = null): Intent {
            return Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                // Clearing the task makes this activity the new root, so earlier screens are
                // dropped from the back stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Only CreateBoardTarget and SectionTarget (including CoverStoriesTarget) yield a
                // string; every other target, and null, stores null.
                val targetStr = when (target) {
                    is NavTarget.CreateBoardTarget -> "create_board"
                    is NavTarget.SectionTarget -> {
                        putExtra("extra_home_carousel_target_section_id", target.sectionId)
                        "section"
                    }
                    else -> null
                }
                putExtra("extra_home_carousel_target", targetStr)

                val extras = Bundle()
                // Page index per target, for example ContentGuideTarget("g") gives 2 with "g"
                // placed in the extras bundle, and FeedTarget and ExploreTarget both give 3;
                // section, create-board and null targets fall to 0.
                val pageIndex = when (target) {
                    is NavTarget.NotificationsTarget -> 1
                    is NavTarget.FeedTarget, is NavTarget.ExploreTarget -> 3
                    is NavTarget.ProfileTarget -> 4
                    is NavTarget.ContentGuideTarget -> {
                        extras.putString("extra_content_guide_target_group_id", target.groupId)
                        2
                    }
                    else -> 0
                }
                putExtra("extra_target_page_index", pageIndex)
                putExtra("extra_target_page_extras", extras)
            }
        }

        /**
         * Synchronized because the trace field is static; it applies the caller's attributes,
         * stops the trace, then clears it so repeat calls do nothing.
         */
        @Synchronized
        fun stopTrace(addAttributes: Trace.() -> Unit) {
            trace?.run {
                this.addAttributes()
                stop()
            }
            trace = null
        }

        private var trace: Trace? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the timing also covers base activity setup; this
        // replaces any trace already held in the field.
        trace = TraceFactory.start("Time to home feed content")
        super.onCreate(savedInstanceState)
        hideStatusBar = true

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        firstLaunch = navFrom == "firstlaunch"
        startup = navFrom == "startup"
        val fm = FlipboardManager.instance
        // On first launch the activity finishes before the view model or presenters exist, which
        // is why onDestroy and onNewIntent test whether bottomNavUiPresenter is initialized.
        if (fm.isFirstLaunch()) {
            if (fm.isBoxer) {
                FlipboardLauncher.openBriefing(this, navFrom, "briefing_plus_unknown")
            } else {
                // show smart link next time on home carousel
                PreferenceStore.main().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()

                val smartLinkIntent = LinkOpener.createSmartLinkIntent(this)
                // Copies this intent's extras onto the smart link intent so the launch source and
                // target travel with it.
                smartLinkIntent.putExtras(intent)
                startActivity(smartLinkIntent)
            }
            finish()
            return
        }
        setTransparentBackground(true)
        // The block runs only once per view model, so extras from later intents never overwrite
        // these values.
        viewModel.initialize {
            targetPageIndex = ViewUtils.getIntExtra(intent, "extra_target_page_index", 0)
            target = ViewUtils.getStringExtra(intent, "extra_home_carousel_target")
            targetSectionId = ViewUtils.getStringExtra(intent, "extra_home_carousel_target_section_id")
        }

        // The carousel presenter is built first because BottomNavController takes it as an
        // argument.
        homeCarouselPresenter = HomeCarouselPresenter(this, viewModel = viewModel, savedInstanceState = savedInstanceState)
        val extras = ViewUtils.getBundleExtra(intent, "extra_target_page_extras")
        bottomNavUiPresenter = BottomNavController(this, model = viewModel, homeCarouselPresenter, extras)
        setContentView(bottomNavUiPresenter.contentView)

        actionBarVisible = false
        setBackPressedHandler { handleBackPressed() }

        // A launch from the widget is handled like a deep link to the cover stories section.
        if (ViewUtils.getStringExtra(intent, "launch_from") == "widget") {
            DeepLinks.handleIntent(intent, "auth/flipboard/coverstories", null, null)
        }
        val user = FlipboardManager.instance.user
        // An expired user is reset at once, using the current wall-clock time.
        if (user.isExpired(System.currentTimeMillis())) {
            user.reset(null)
        }
        ScreenTracker.trackScreen(this, "home_carousel")
    }

    override fun onDestroy() {
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.refreshNotifications()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents skip the view model and go straight to the controller, with page index 0
        // when the extra is absent.
        val index = ViewUtils.getIntExtra(intent, "extra_target_page_index", 0)
        val extras = ViewUtils.getBundleExtra(intent, "extra_target_page_extras")
        val navFrom = ViewUtils.getStringExtra(intent, "flipboard_nav_from")
        if (this::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateTo(index, extras, navFrom)
        }
    }

    /**
     * Returns true when the press is consumed; an open drawer is closed first, and otherwise the
     * controller decides.
     */
    private fun handleBackPressed(): Boolean {
        return when {
            drawer.isOpen -> {
                drawer.close()
                true
            }
            else -> bottomNavUiPresenter.onBackPressed()
        }
    }

    // Writes to the current logger; the tag carries the logger's name unless it is the main one.
    private fun logDebug(message: String) {
        val log = Logger.current
        if (log.isEnabled) {
            Log.d(if (log === Logger.MAIN) Logger.tag else "${Logger.tag}: ${log.name}", message)
        }
    }

    /**
     * The first prompt whose check returns true wins, so at most one prompt shows per call: GDPR
     * is checked on every resume, and the rest only on a startup launch that is not a first
     * launch, ending with a forced GDPR check.
     */
    private fun showPendingPrompts() {
        when {
            ConsentPrompts.maybeShowGdprPrompt(this) -> {
                logDebug("attempting to show GDPR consent prompt")
            }
            !firstLaunch && startup -> {
                when {
                    ActivityResults.shouldShowLocalTopicsPrompt(this, "app_launch") -> {
                        logDebug("showing local topics prompt")
                    }
                    NglExperiment.maybeShowOptInPrompt(this) -> {
                        logDebug("showing NGL toggle edu")
                    }
                    bottomNavUiPresenter.showEducation(ViewHistoryHelper::maybeShowHomeTooltip) -> {
                        logDebug("Showing view history EDU")
                    }
                    ConsentPrompts.maybeShowGdprPrompt(this, true) -> {
                        logDebug("attempting to show GDPR consent prompt, forcing a use of the consent library")
                    }
                }
            }
        }
    }

    override val section: Section?
        get() = bottomNavUiPresenter.section

    override val feedItems: List<FeedItem?>?
        get() = bottomNavUiPresenter.feedItems

    override val pageName: String?
        get() = bottomNavUiPresenter.analyticsPageName

    override fun onPause() {
        // Clearing the flags here means returning to this screen later no longer counts as a
        // startup for prompts.
        firstLaunch = false
        startup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FeatureToggles.onActivityResumed(this)
        // Posted to the root view so the prompts run after the current message, once the view
        // hierarchy is attached.
        rootView.post { showPendingPrompts() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        // The presenter sees the result before ActivityResults handles it under the "app_launch"
        // source.
        ActivityResults.handleActivityResult(this, requestCode, resultCode, "app_launch")
    }

    /**
     * Gives the base class the same lazily fetched instance used by the presenters.
     */
    override fun createViewModel(): HomeCarouselViewModel {
        return viewModel
    }

    override fun onActivityReady() {
        super.onActivityReady()
        homeCarouselPresenter.refresh()
    }
}
