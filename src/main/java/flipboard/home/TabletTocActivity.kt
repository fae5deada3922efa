/*
 * Runs the tablet table-of-contents screen, drawn by TabletTocView over a TocViewModel scoped to
 * this activity. A launch intent may name an Action, which onCreate maps straight to a presenter
 * call. A later intent can only request explore, which is stored and then replayed by
 * applyPendingExplore. Presenter state is saved to the bundle under one key and handed back on
 * restore.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import app.feedui.BaseViewModel
import extensions.getBundle
import extensions.getString
import flipboard.activities.BaseActivity
import flipboard.service.FlipboardManager
import flipboard.service.FeatureToggles
import app.ixleren.TabletTocView
import toc.TocContract

class TabletTocActivity : BaseActivity() {
    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS,
    }

    /**
     * Created on first access through ViewModelProvider, so a recreated activity gets the same
     * TocViewModel back.
     */
    private val viewModel by lazy(
        TocViewModelInitializer(
            this
        )
    )
    /**
     * First touched by setContentView in onCreate, which in turn creates the view model.
     */
    val presenter by lazy { TabletTocView(this, viewModel) }

    override val pageName: String
        get() = "tablet_toc"

    /**
     * Set by onNewIntent and cleared by applyPendingExplore, together with pendingExtras.
     */
    private var pendingExplore: Boolean = false
    private var pendingExtras: Bundle? = null

    override fun createViewModel(): TocViewModel = viewModel

    /**
     * A missing name gives null, and an unknown or wrongly cased one, such as "open_explore",
     * makes valueOf throw, which also gives null, so no action runs.
     */
    private fun parseAction(name: String?): Action? =
        try {
            name?.let { Action.valueOf(it) }
        } catch (ignored: IllegalArgumentException) {
            null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setSplashActive(true)
        super.onCreate(savedInstanceState)
        syncTopViewPaddingWithStatusBar = true
        enableSwipeBack = false
        setContentView(presenter.flipView)
        setSwipeBackView(presenter.flipView)

        when (parseAction(intent.getString(EXTRA_ACTION_NAME))) {
            Action.OPEN_PROFILE -> presenter.showProfile()
            Action.OPEN_TILES_PAGE -> presenter.showTocPage()
            Action.OPEN_EXPLORE -> presenter.showSearch(intent.getBundle(EXTRA_ACTION_EXTRAS))
            Action.OPEN_NOTIFICATIONS -> presenter.showNotifications()
            null -> Unit
        }

        val user = FlipboardManager.instance.user
        // The expiration is compared against the current wall-clock time and, once past, is reset
        // by passing null.
        if (user.isExpired(System.currentTimeMillis())) {
            user.updateExpiration(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = parseAction(intent.getString(EXTRA_ACTION_NAME)) ?: return
        // Only OPEN_EXPLORE is honoured here; if two arrive before a replay, the later extras win.
        when (action) {
            Action.OPEN_EXPLORE -> {
                // Explore is opened later, from applyPendingExplore()
                pendingExplore = true
                pendingExtras = intent.getBundle(EXTRA_ACTION_EXTRAS)
            }

            else -> Unit
        }
    }

    override fun applyPendingExplore() {
        super.applyPendingExplore()
        if (pendingExplore) {
            presenter.showSearch(pendingExtras)
            // Cleared after use, so repeated calls do not reopen explore.
            pendingExplore = false
            pendingExtras = null
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Skipped when no presenter state was saved under the key.
        savedInstanceState.getParcelable<Parcelable>(PREFERENCE_PRESENTER_STATE)?.let {
            presenter.restoreState(it)
        }
    }

    override fun onResume() {
        super.onResume()
        FeatureToggles.noTabletTocBetaWarning(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(PREFERENCE_PRESENTER_STATE, presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val PREFERENCE_PRESENTER_STATE = "presenter_state"
        private const val EXTRA_ACTION_NAME = "extra_action_name"
        private const val EXTRA_ACTION_EXTRAS = "extra_action_extras"

        fun createIntent(context: Context, action: Action? = null): Intent =
            Intent(context, TabletTocActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK removes any existing task first, so the activity starts
                // fresh and reads the action name in onCreate.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                if (action != null) putExtra(EXTRA_ACTION_NAME, action.name)
            }
    }

    /**
     * Starts not refreshing, with the ALL filter, an empty query and user-defined sort order.
     */
    class TocViewModel : BaseViewModel(), TocContract.TocStateHolder {
        override var isRefreshing: Boolean = false
        override var filter: TocContract.FilterType = TocContract.FilterType.ALL
        override var query: CharSequence = ""
        override var sortOrder: TocContract.SortOrder = TocContract.SortOrder.USER_DEFINED
    }
}
