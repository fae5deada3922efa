/*
 * Builds the followers screen in code and pages through the server's followers list. loadMore asks
 * for the page after nextPageKey, appends it, and decides from the reply whether more pages exist.
 * The scroll listener calls loadMore again near the end of the list. One request runs at a time,
 * tracked by loading, which is disposed when the view leaves the window.
 */
package followers

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The followers of user [userId] ([userName] titles the list), loaded a page at a time as the
 * list is scrolled. A tap opens the follower's profile.
 */
class FollowersPresenter(private val context: Context, private val userId: String, userName: String?) {
    private val followers = mutableListOf<FeedSectionLink>()
    /**
     * Null asks for the first page; after that it holds the key the last reply returned.
     */
    private var nextPageKey: String? = null
    /**
     * Not disposed while a request is in flight; loadMore uses that to avoid overlapping requests.
     */
    private var loading: Disposable? = null
    private var endReached = false

    private val recyclerView = RecyclerView(context)
    private val progress = ProgressBar(context)
    private val messageView = TextView(context).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    val view: View = FrameLayout(context).apply {
        val titleView = TextView(context).apply {
            text = userName?.let { context.getString(R.string.followers_title_format, it) } ?: context.getString(R.string.followers_title)
            textSize = 18f
            // 16dp in pixels, for example 32 at density 2.
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.WHITE)
        }
        val column = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(titleView)
            // Height 0 with weight 1 lets the list fill the space below the title.
            addView(recyclerView, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(column)
        // The progress bar and message sit centered on top of the column.
        addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(messageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // Stops the request so its callbacks do not touch the views after detaching;
                // doFinally still hides the spinner.
                loading?.dispose()
            }
        })
    }

    private class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun getItemCount(): Int = followers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val padding = (16 * parent.resources.displayMetrics.density).toInt()
            return Holder(TextView(parent.context).apply {
                setPadding(padding, padding / 2, padding, padding / 2)
                textSize = 16f
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val follower = followers[position]
            holder.text.text = follower.title.ifBlank { follower.username ?: "" }
            // The listener is set again on every bind, so a recycled row opens the follower it now
            // shows.
            holder.text.setOnClickListener { SectionLauncher.fromLink(follower).startSection(context, "followers") }
        }
    }

    /**
     * This block comes after the adapter and views because properties initialise in declaration
     * order; the loadMore call here starts the first page before the view is attached.
     */
    init {
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads once the last visible row is within LOAD_AHEAD of the end: with 20
                // followers, showing row 15 triggers it.
                if (layoutManager.findLastVisibleItemPosition() >= followers.size - LOAD_AHEAD) loadMore()
            }
        })
        loadMore()
    }

    private fun loadMore() {
        // loading is null before the first call, and that counts as idle.
        if (loading?.isDisposed == false || endReached) return
        progress.visibility = View.VISIBLE
        loading = FlipboardManager.instance.flapClient.client.getFollowers(userId, nextPageKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { progress.visibility = View.GONE }
            .subscribe({ result ->
                val page = result.items.orEmpty()
                val start = followers.size
                followers.addAll(page)
                // Only the new rows are announced: 20 existing followers and a page of 10 insert
                // positions 20 to 29.
                adapter.notifyItemRangeInserted(start, page.size)
                nextPageKey = result.pageKey
                // A missing key or an empty page ends paging, so later scrolls send no requests.
                endReached = result.pageKey.isNullOrEmpty() || page.isEmpty()
                showMessage(if (followers.isEmpty()) R.string.followers_empty else null)
            }, {
                // A failure leaves nextPageKey and endReached unchanged, so the next scroll asks
                // for the same page again; once rows exist, an error shows nothing.
                showMessage(if (followers.isEmpty()) R.string.followers_failed else null)
            })
    }

    /**
     * Null hides the message; the empty and failure texts appear only while no follower is listed.
     */
    private fun showMessage(textRes: Int?) {
        if (textRes == null) {
            messageView.visibility = View.GONE
        } else {
            messageView.setText(textRes)
            messageView.visibility = View.VISIBLE
        }
    }

    private companion object {
        const val LOAD_AHEAD = 5
    }
}
