/*
 * Shows one section, looked up from the "extra_section_id" extra, through a ContinueReadingHost.
 * On non-phone devices, for sections that are not QuaraVan, the host is a SectionPresenter;
 * otherwise it is a QuaraVanSectionHolder. onCreate attaches the host at once when the section has
 * a cached feed or is already loaded. Otherwise it listens to the section's item events, asks
 * SectionUpdater for a fetch, and attaches when items load or end. A single-URL section with a
 * preselected first item opens that item instead and finishes. SectionPresenterState keeps navFrom
 * and that handled flag across activity recreation.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.feedui.BaseViewModel
import flipboard.app.SectionOverlays
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.handleInvite
import flipboard.gui.section.openItem
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionPresenter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.ManagerEvent
import flipboard.service.ResetEvent
import flipboard.service.Section
import flipboard.service.SectionRemovedEvent
import flipboard.service.SectionUpdater
import flipboard.toolbox.usage.UsageEvent
import res.R
import io.reactivex.disposables.Disposable
import app.feed.ui.ContinueReadingHost
import events.EditionChangedEvent
import ads.nativead.SectionViewModel
import extensions.bindTo
import app.quaravan.QuaraVanSectionHolder
import extensions.applySchedulers
import extensions.observeOnMain
import utils.ViewUtils.resolveColor as colorOf

class SectionActivity : FlipboardActivity() {
    private val contentView: ViewGroup by bindView(R.id.section_content)
    private val loadingView: ProgressBar by bindView(R.id.section_loading)

    override lateinit var section: Section

    /**
     * Set in onStop and read in onStart, so onUndoClicked runs only when the activity restarts
     * after being stopped, not on its first start.
     */
    private var wasStopped = false

    /**
     * Stays null until attachSectionPresenter runs, which can be after onResume when the feed is
     * still being fetched.
     */
    private var presenter: ContinueReadingHost? = null

    /**
     * ViewModelProvider bound to this activity returns the same instance after recreation, so
     * navFrom and isHandled outlive a rotation.
     */
    private val presenterState: SectionPresenterState by lazy {
        ViewModelProvider(this).get(SectionPresenterState::class.java)
    }

    /**
     * Remembers a resume that came before the presenter existed; attachSectionPresenter then
     * replays setEmptyState(true, true).
     */
    private var resumePending = false

    /**
     * These only wait for the first load and are disposed on attach; sectionSubscriptions live
     * until onDestroy.
     */
    private val itemSubscriptions = mutableListOf<Disposable>()
    private val sectionSubscriptions = mutableListOf<Disposable>()

    private fun attachSectionPresenter(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)

        // Disposing here stops later Loaded or Ended events from reaching openSection and
        // attaching a second presenter.
        itemSubscriptions.forEach { it.dispose() }
        itemSubscriptions.clear()

        val navSectionId = intent.getStringExtra("extra_nav_from_section_id")
        val navFromSection = navSectionId?.let { FlipboardManager.instance.user.getSection(it) }
        val navItemId = intent.getStringExtra("extra_nav_from_item_id")
        val navItem = navFromSection?.findFeedItem(navItemId)
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        // The view counts as standalone when it was opened externally, was started with the launch
        // flag extra, or has no back stack.
        val isStandalone = openedExternally || launchedFromSamsung || !hasBackStack

        // The cast yields null when no filter extra was put.
        val filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?

        val presenter = if (!FlipboardManager.instance.isPhone() && !section.isQuaraVan()) {
            val sectionPresenter = SectionPresenter(navFrom,
                    previousSection = navFromSection, originalSection = section, item = navItem, filter = filter,
                    section = section, showCover = true, showHeader = !FlipboardManager.instance.user.isCoverHidden,
                    allowPullRefresh = true, useCarousel = false, isActive = true,
                    visible = true,
                    isCoverStories = false
            ) { this }
            // The presenter's host options are applied to this activity before its view is added.
            applyHostOptions(sectionPresenter.hostOptions())

            sectionPresenter.contentView to sectionPresenter
        } else {
            // Either the alt-layout flag or a non-null altLayout switches the host controller's
            // mode.
            if (section.usesAltLayout() || section.altLayout() != null) {
                hostController().setMode(2)
            }
            // The saved-pages maximum content width, in pixels, is passed to the holder.
            val contentView = resources.getDimensionPixelSize(R.dimen.saved_pages_content_max_width).let {
                QuaraVanSectionHolder(this, presenterState, section, navFrom, navFromSection, navItem, filter,
                        isStandalone, false, it, true)
            }
            contentView.contentView to contentView
        }

        // The host's view goes into section_container, not into contentView, which held the
        // loading spinner.
        findViewById<ViewGroup>(R.id.section_container).addView(presenter.first)
        this.presenter = presenter.second
        // Restores the bundle that onSaveInstanceState stored under "section_presenter"; it is
        // null on a fresh start.
        this.presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))

        if (resumePending) {
            resumePending = false
            this.presenter?.setEmptyState(true, true)
        }
    }

    private fun handleSectionChange(section: Section, change: Section.SectionChange) {
        // Only received invites are acted on; other section changes pass through without effect.
        if (change is Section.SectionChange.InviteReceived) {
            handleInvite(this, section, change.invite)
        }
    }

    private fun handleItemEvent(savedInstanceState: Bundle?, event: Section.ItemEvent) {
        // Both Loaded and Ended open the section, so a fetch that ends without items still shows
        // the presenter.
        if (event is Section.ItemEvent.Loaded) {
            openSection(savedInstanceState)
        } else if (event is Section.ItemEvent.Ended) {
            openSection(savedInstanceState)
        }
    }

    /**
     * A ResetEvent matches every section, while a SectionRemovedEvent matches only when its
     * remoteId equals sectionId. For example, removing "a" closes the screen for "a" but not the
     * one for "b".
     */
    private fun matchesSection(sectionId: String, event: ManagerEvent): Boolean =
            (event is ResetEvent) || ((event is SectionRemovedEvent) && (event.section.remoteId == sectionId))

    private fun handleSectionRemoved(event: ManagerEvent) {
        finish()
    }

    private fun showSectionOverlay() {
        SectionOverlays.show(this)
    }

    override fun createViewModel() = presenterState

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate still runs, as Android requires, but with null so no saved state is
        // restored. section stays uninitialized, which onDestroy checks for.
        if (isFinishing || shouldSkipCreate) {
            super.onCreate(null)
            return
        }

        val intent = intent
        val navFrom: String = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // Without a section id the activity cannot continue, so creation fails with an exception.
        val sectionId: String = intent.getStringExtra("extra_section_id")
                ?: throw IllegalArgumentException("Required value was null.")

        section = FlipboardManager.instance.user.sectionById(sectionId)
        super.onCreate(savedInstanceState)

        presenterState.navFrom = navFrom

        setHostingSection(true)

        setContentView(R.layout.section_activity)

        loadingView.indeterminateDrawable.setColorFilter(colorOf(this, R.color.brand_red), PorterDuff.Mode.SRC_IN)

        // Section navigation is bound to contentView, and its disposable is released in onDestroy.
        sectionSubscriptions += SectionNavigator.bindSectionNavigation(this, contentView)
        // An invite answered on this screen is not offered again when a later fetch's answer,
        // made before the answer reached the server, still brings it.
        sectionSubscriptions += section.sectionChangedObservable
                .distinct { (it as? Section.SectionChange.InviteReceived)?.invite?.inviteToken ?: it }
                .applySchedulers()
                .doOnNext { handleSectionChange(section, it) }
                .bindTo(this)
                .subscribeWith(EditionChangedEvent())

        // Without a cached feed or a loaded section there is nothing to show yet, so a fetch is
        // started and attaching waits for its item events.
        if (section.cachedFeed() == null && !section.isLoaded()) {
            // Subscribed here and now, not on an io thread, so that a quick answer to the update
            // below cannot post its events before anyone listens.
            itemSubscriptions += section.itemEventBus.events()
                    .observeOnMain()
                    .doOnNext { handleItemEvent(savedInstanceState, it) }
                    .bindTo(this)
                    .subscribeWith(EditionChangedEvent())

            // The last argument is 1 for single-URL sections and 0 for all others.
            SectionUpdater.update(section, false, section.isQuaraVan(), if (isSingleUrl()) 1 else 0)
        } else {
            openSection(savedInstanceState)
        }

        // Closes the activity on a reset or on removal of this section. This subscription is tied
        // to the activity through bindTo rather than kept in sectionSubscriptions.
        AppSettings.eventBus.events()
                .filter { matchesSection(sectionId, it) }
                .bindTo(this)
                .applySchedulers()
                .doOnNext { handleSectionRemoved(it) }
                .subscribe()
    }

    override fun onDestroy() {
        sectionSubscriptions.forEach { it.dispose() }
        sectionSubscriptions.clear()
        // The section is uninitialized when onCreate took the early return.
        if (this::section.isInitialized) {
            section.setCallback(null)
        }
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markItemRead(section, null)
    }

    /**
     * For example, a remoteId such as "singleurl/x" returns true, while any id without that prefix
     * returns false.
     */
    private fun isSingleUrl(): Boolean = section.remoteId.startsWith("singleurl")

    private fun openSection(savedInstanceState: Bundle?) {
        val isSingleUrl = isSingleUrl()
        if (isSingleUrl) {
            val validItem = section.items.firstOrNull()?.toValidItem()

            // The presenter is shown when there is no valid first item, when that item is not
            // preselected, or when the item was already opened once. In that last case the
            // ViewModel still holds isHandled after recreation.
            if (validItem == null || !validItem.legacyItem.preselected || presenterState.isHandled) {
                attachSectionPresenter(section, presenterState.navFrom, savedInstanceState)
            } else {
                // The flag is set before opening the item, so a recreated activity shows the
                // section instead of opening the item again.
                presenterState.isHandled = true
                openItem(validItem, section, 0,
                        activity = this, launchedByFlipboardActivity = true, view = null,
                        navFrom = presenterState.navFrom)
                // With no animation and an immediate finish, the item replaces this screen without
                // a visible section.
                overridePendingTransition(0, 0)
                finish()
            }
        } else {
            attachSectionPresenter(section, presenterState.navFrom, savedInstanceState)
        }
    }

    override fun onPause() {
        super.onPause()
        // A pause clears any deferred resume, so a presenter attached while paused is not marked
        // as entered.
        resumePending = false
        presenter?.setEmptyState(false, true)
    }

    override fun onResume() {
        super.onResume()

        // Without a presenter the call is deferred through resumePending until
        // attachSectionPresenter runs.
        presenter?.let {
            it.setEmptyState(true, true)
        } ?: run {
            resumePending = true
        }

        // Posting runs the overlay on the main thread after the current frame's work instead of
        // inside onResume.
        contentView.post {
            showSectionOverlay()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Arguments are saved only when a presenter exists and no snackbar is showing. With a null
        // presenter the elvis gives true, so nothing is saved.
        val arguments = presenter?.savedArguments?.takeUnless { presenter?.isSnackbarShown ?: true }
        if (arguments != null) {
            outState.putBundle("section_presenter", arguments)
        }
    }

    override fun onSearchRequested(): Boolean {
        // Returning true consumes the search request after the search screen has been started.
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()

        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // After 300 ms every other SectionActivity is finished. The extra is then removed, so
            // a later onStart with this same intent does not repeat it.
            FlipboardManager.instance.postDelayed(300) {
                forEachActivity(SectionActivity::class.java) { activity1 ->
                    if (activity1 !== this) {
                        activity1.finish()
                    }
                }

                intent.removeExtra("should_finish_other_section_activities")
            }
        }

        if (wasStopped) {
            presenter?.onUndoClicked()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    override val feedItems: List<FeedItem?>? get() = presenter?.feedItems

    override val pageName: String
        get() = "section"

    companion object {
        /**
         * Writes the extras that onCreate and attachSectionPresenter read. A null navSectionId or
         * navItemId means there is no previous section or item.
         */
        fun newIntent(context: Context,
                      sectionId: String,
                      navFrom: String,
                      navSectionId: String?,
                      navItemId: String?,
                      shouldFinishOtherSectionActivities: Boolean,
                      filter: UsageEvent.Filter?): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            intent.putExtra("extra_nav_from_section_id", navSectionId)
            intent.putExtra("extra_nav_from_item_id", navItemId)
            intent.putExtra("should_finish_other_section_activities", shouldFinishOtherSectionActivities)
            return intent
        }
    }

    /**
     * Scoped to the activity by ViewModelProvider; its maps are keyed by Section and start empty
     * on each new instance.
     */
    class SectionPresenterState : BaseViewModel(), SectionViewModel {
        override val sectionFlags = mutableMapOf<Section, Boolean>()
        override val sectionLabels = mutableMapOf<Section, String>()
        override val sectionPresenters = mutableMapOf<Section, SectionViewUsageTracker>()

        override var navFrom: String = "unknown"

        private var handled = false

        /**
         * Backed by the private handled field; true once openSection has opened the preselected
         * item for this ViewModel.
         */
        override var isHandled: Boolean
            get() = handled
            set(value) {
                handled = value
            }
    }
}
