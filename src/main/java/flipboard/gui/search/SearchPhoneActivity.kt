package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import search.SearchPresenter

/**
 * Explore search as a screen of its own (on phones, from a section's search button or a deep
 * link): the search page, started with a query when one is given.
 */
class SearchPhoneActivity : FlipboardActivity() {

    private var presenter: SearchPresenter? = null

    override val pageName: String?
        get() = "search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val searchPresenter = SearchPresenter(this, null, extras)
        presenter = searchPresenter
        setContentView(searchPresenter.getView())
        searchPresenter.onEnter(extras, intent.getStringExtra(EXTRA_NAV_FROM))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter?.onReselected(intent.extras)
    }

    override fun onDestroy() {
        presenter?.onExit()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_QUERY = "query"

        @JvmStatic
        fun start(context: Context, navFrom: String?) {
            context.startActivity(Intent(context, SearchPhoneActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }

        /** Opens search and runs [query] at once. */
        @JvmStatic
        fun startSearch(context: Context, query: String?) {
            context.startActivity(
                Intent(context, SearchPhoneActivity::class.java)
                    .putExtra(EXTRA_QUERY, query)
                    .putExtra(EXTRA_NAV_FROM, "search_link")
            )
        }
    }
}
