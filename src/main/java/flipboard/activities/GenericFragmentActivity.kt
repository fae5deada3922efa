/*
 * Hosts one fragment per screen, picked from an integer type extra, inside a frame layout built in
 * code. createIntent and newIntent build the launching intent with the title, type and navigation
 * source. onCreate stores the type in a field that pageName also reads, so the reported page name
 * follows whichever type launched the screen. The fragment is added only on a fresh start; after
 * recreation the fragment manager puts the earlier one back into the same fixed container id. The
 * nested ConnectedAccountsFragment reloads its rows from FlipboardManager on every resume and
 * after each disconnect.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.debug.DebugLogsFragment
import app.feedui.AuthorizeTokenFragment
import app.feedui.ContributorsFragment
import app.feedui.WebPageFragment
import android.net.Uri
import flipboard.app.R
import flipboard.gui.section.FindFriendsFragment
import flipboard.gui.section.SectionMagazinesFragment
import flipboard.service.FlipboardManager

/**
 * Hosts one full-screen fragment chosen by `extra_fragment_type` ([TYPE_CONNECTED_ACCOUNTS],
 * [TYPE_REQUEST_LOGS], [TYPE_CONTRIBUTORS], [TYPE_WEB_PAGE], [TYPE_FIND_FRIENDS],
 * [TYPE_AUTHORIZE_TOKEN], [TYPE_SECTION_MAGAZINES]) under the title `extra_title`. Any other type closes the screen.
 */
class GenericFragmentActivity : FlipboardActivity() {
    /**
     * Stays -1 until onCreate reads the extra, and a missing extra also yields -1. Because -1
     * matches no type, pageName falls back to "generic_fragment" and onCreate closes the screen.
     */
    private var type = -1

    override val pageName: String
        get() = when (type) {
            TYPE_CONNECTED_ACCOUNTS -> "connected_accounts"
            TYPE_REQUEST_LOGS -> "request_logs"
            TYPE_CONTRIBUTORS -> "contributors"
            TYPE_WEB_PAGE -> "web_page"
            TYPE_FIND_FRIENDS -> "find_friends"
            TYPE_AUTHORIZE_TOKEN -> "authorize_token"
            TYPE_SECTION_MAGAZINES -> "section_magazines"
            else -> "generic_fragment"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If super.onCreate already called finish, no view or fragment is set up for a closing
        // screen.
        if (isFinishing) return
        type = intent.getIntExtra(EXTRA_TYPE, -1)
        // The container uses a fixed resource id rather than a generated one, so a restored
        // fragment finds the same container after recreation.
        val container = FrameLayout(this).apply { id = CONTAINER_ID }
        setContentView(container)
        getToolbar()?.title = intent.getStringExtra(EXTRA_TITLE)
        // On recreation the fragment manager restores the earlier fragment itself, so adding
        // another one here would stack a duplicate in the container.
        if (savedInstanceState != null) return
        val fragment: Fragment = when (type) {
            TYPE_CONNECTED_ACCOUNTS -> ConnectedAccountsFragment()
            TYPE_REQUEST_LOGS -> DebugLogsFragment()
            // getStringExtra returns null when the section id is absent, and that null is passed
            // to newInstance unchanged.
            TYPE_CONTRIBUTORS -> ContributorsFragment.newInstance(intent.getStringExtra(EXTRA_SECTION_ID))
            TYPE_WEB_PAGE -> {
                val url = intent.getStringExtra(EXTRA_URL)
                // A web page needs a URL, so without one the screen closes before any fragment is
                // added. The return leaves onCreate because this branch has no Fragment to yield.
                if (url == null) {
                    finish()
                    return
                }
                // Only this branch gives the nav-from extra a default of "unknown". The find
                // friends and section magazines branches pass null when it is absent.
                WebPageFragment.newInstance(url, intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown")
            }
            TYPE_FIND_FRIENDS -> FindFriendsFragment.newInstance(intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_NAV_FROM))
            // getParcelableExtra yields null when no token URI was put on the intent.
            TYPE_AUTHORIZE_TOKEN -> AuthorizeTokenFragment.newInstance(intent.getParcelableExtra<Uri>(EXTRA_TOKEN_URI))
            TYPE_SECTION_MAGAZINES -> SectionMagazinesFragment.newInstance(intent.getStringExtra(EXTRA_SECTION_ID), intent.getStringExtra(EXTRA_NAV_FROM))
            else -> {
                finish()
                return
            }
        }
        // commit only schedules the transaction, so the fragment attaches after onCreate returns.
        supportFragmentManager.beginTransaction().add(CONTAINER_ID, fragment, FRAGMENT_TAG).commit()
    }

    /**
     * The outside service accounts connected to the user; a tap lists an account's sections, a long
     * press offers to disconnect it.
     */
    class ConnectedAccountsFragment : Fragment() {
        private lateinit var adapter: ArrayAdapter<String>
        private lateinit var emptyView: TextView

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val context = inflater.context
            // Starts empty and holds service ids. refresh fills it in onResume, which runs after
            // this view is created.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf())
            emptyView = TextView(context).apply {
                setText(R.string.connected_accounts_empty)
                gravity = Gravity.CENTER
            }
            val list = ListView(context).apply {
                adapter = this@ConnectedAccountsFragment.adapter
                // The adapter's item at the tapped position is a service id, in the order refresh
                // added them.
                setOnItemClickListener { _, _, position, _ -> openSections(this@ConnectedAccountsFragment.adapter.getItem(position)!!) }
                setOnItemLongClickListener { _, _, position, _ ->
                    confirmDisconnect(this@ConnectedAccountsFragment.adapter.getItem(position)!!)
                    true
                }
            }
            return FrameLayout(context).apply {
                addView(list)
                addView(emptyView)
                // With emptyView set, the list shows the empty text only while the adapter has no
                // rows and hides it otherwise.
                list.emptyView = emptyView
            }
        }

        override fun onResume() {
            super.onResume()
            // Reloading on every resume picks up accounts that were connected or removed while
            // another screen was in front.
            refresh()
        }

        /**
         * Clearing before adding means repeated calls replace the rows instead of appending
         * duplicates.
         */
        private fun refresh() {
            adapter.clear()
            adapter.addAll(FlipboardManager.instance.getConnectedServices().map { it.id })
        }

        /**
         * The title falls back to the raw service id when the configured service has no name.
         */
        private fun openSections(service: String) {
            startActivity(Intent(requireContext(), ServiceListActivity::class.java)
                .putExtra("key_account_id", service)
                .putExtra("key_pagekey", "connected_accounts")
                .putExtra("key_title", FlipboardManager.instance.getConfigService(service).name ?: service))
        }

        private fun confirmDisconnect(service: String) {
            AlertDialog.Builder(requireContext())
                .setTitle(service)
                .setMessage(R.string.connected_accounts_disconnect_message)
                .setPositiveButton(R.string.connected_accounts_disconnect) { _, _ ->
                    FlipboardManager.instance.logoutOfService(service)
                    // Rebuilds the rows from getConnectedServices once logoutOfService has
                    // returned.
                    refresh()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    companion object {
        const val TYPE_CONNECTED_ACCOUNTS = 2
        const val TYPE_REQUEST_LOGS = 3
        const val TYPE_CONTRIBUTORS = 4
        const val TYPE_WEB_PAGE = 5
        const val TYPE_FIND_FRIENDS = 6
        const val TYPE_AUTHORIZE_TOKEN = 7
        const val TYPE_SECTION_MAGAZINES = 8
        const val EXTRA_URL = "extra_url"
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_TOKEN_URI = "extra_token_uri"
        const val EXTRA_TYPE = "extra_fragment_type"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_SECTION_ID = "extra_section_id"
        private const val FRAGMENT_TAG = "generic_fragment"
        private val CONTAINER_ID = R.id.generic_fragment_container

        /**
         * Only the title, type and nav-from extras are set here. Callers add the section id, URL,
         * user id or token URI themselves for the types that read them.
         */
        @JvmStatic
        fun createIntent(context: Context, title: String, type: Int, navFrom: String): Intent =
            Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_NAV_FROM, navFrom)

        /**
         * Returns exactly what createIntent returns for the same arguments.
         */
        @JvmStatic
        fun newIntent(context: Context, title: String, type: Int, navFrom: String): Intent = createIntent(context, title, type, navFrom)
    }
}
