/*
 * Shows the user's blocked accounts through two parallel collections. blocked holds the
 * FeedSectionLink entries and the adapter holds their labels at the same positions, so a tapped
 * position indexes straight into blocked. load fetches the block list on the io scheduler and show
 * rebuilds both collections on the main thread. A confirmed unblock calls the server and then runs
 * load again. Every subscription goes into one CompositeDisposable, which is cleared in onDestroy.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Lists the people the user blocked; tapping one offers to unblock them. */
class ManageBlockedUsersActivity : FlipboardActivity() {
    private val disposables = CompositeDisposable()
    /**
     * Kept in step with the adapter in both order and size, and filled only by show.
     */
    private val blocked = mutableListOf<FeedSectionLink>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var progress: ProgressBar
    private lateinit var emptyView: TextView

    override val pageName: String
        get() = "blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        progress = ProgressBar(this)
        emptyView = TextView(this).apply {
            setText(R.string.blocked_users_empty)
            gravity = Gravity.CENTER
        }
        val list = ListView(this).apply {
            adapter = this@ManageBlockedUsersActivity.adapter
            setOnItemClickListener { _, _, position, _ -> confirmUnblock(blocked[position]) }
        }
        setContentView(FrameLayout(this).apply {
            addView(list)
            addView(emptyView)
            addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        list.emptyView = emptyView
        getToolbar()?.setTitle(R.string.blocked_users_title)
        // The request starts as soon as the views exist, and the progress bar stays over the list
        // until it ends.
        load()
    }

    private fun load() {
        progress.visibility = android.view.View.VISIBLE
        disposables.add(
            FlipboardManager.instance.flapClient.client.blocks(SERVICE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { progress.visibility = android.view.View.GONE }
                .subscribe({ response -> show(response.items.orEmpty()) }, { toaster.showError(getString(R.string.blocked_users_failed)) })
        )
    }

    private fun show(users: List<FeedSectionLink>) {
        blocked.clear()
        // Entries without a userID are dropped so that every row can be unblocked. Filtering
        // before both collections are filled keeps their positions equal.
        blocked.addAll(users.filter { it.userID != null })
        adapter.clear()
        // The label falls back from a blank title to username, then to userID. For example, title
        // "" with username null shows the id.
        adapter.addAll(blocked.map { it.title.ifBlank { it.username ?: it.userID.orEmpty() } })
    }

    private fun confirmUnblock(user: FeedSectionLink) {
        val userId = user.userID ?: return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.blocked_users_unblock_format, user.title))
            .setPositiveButton(R.string.blocked_users_unblock) { _, _ ->
                disposables.add(
                    FlipboardManager.instance.flapClient.client.unblock(listOf(userId), SERVICE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ load() }, { toaster.showError(getString(R.string.blocked_users_failed)) })
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onDestroy() {
        // Clearing disposes any pending block or unblock request, so its callback never touches
        // the views of a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    private companion object {
        const val SERVICE = "flipboard"
    }
}
