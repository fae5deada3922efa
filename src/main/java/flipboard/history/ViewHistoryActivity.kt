/*
 * Hosts the view-history screen. onCreate builds a ViewHistoryPresenter from the history section
 * and a HomeCarouselState view model, sets the presenter's container view as content, and then
 * forwards lifecycle events to the presenter. The presenter exists only once onCreate has run, so
 * the back-press and other callbacks depend on that order. Callers start the screen through
 * launch, which records where navigation came from.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import app.viewhistory.HomeCarouselState
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryPresenter

class ViewHistoryActivity : FlipboardActivity() {

    /**
     * lazy defers ViewModelProvider until first use, and createViewModel returns the same instance
     * that the presenter receives.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(HomeCarouselState::class.java) }
    override fun createViewModel() = viewModel
    private lateinit var presenter: ViewHistoryPresenter
    override val pageName: String
        get() = "view_history"

    override fun onBackPressed() {
        // Back is ignored here while the presenter reports search as active.
        if (!presenter.isSearchActive) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "unknown" when the activity was started without the extra that launch
        // sets.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        presenter = ViewHistoryPresenter(
            activity = this,
            section = ViewHistoryHelper.getViewHistorySection(this),
            model = viewModel,
            navFrom = navFrom
        )

        setActionBarBackEnabled(true)
        setContentView(presenter.containerView)
        presenter.onCreate(savedInstanceState)
        presenter.setEmptyState(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // onPause passes false as the first flag, while onCreate and onResume pass true.
        presenter.setEmptyState(false, true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setEmptyState(true, true)
    }

    companion object {
        fun launch(context: Context, navFrom: String) {
            Intent(context, ViewHistoryActivity::class.java).let {
                // The key must match the one read in onCreate.
                it.putExtra("flipboard_nav_from", navFrom)
                context.startActivity(it)
            }
        }
    }
}
