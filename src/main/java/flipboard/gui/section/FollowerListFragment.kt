/*
 * Keeps the loaded people in one list that the adapter reads directly, and fetches them through
 * loadMore. The first page is requested when the view is created, and more are requested once
 * scrolling comes within five rows of the end. Each response's page key is passed to the next
 * request. The loading flag stops overlapping requests and endReached stops further ones. Rows are
 * built in code and bound to a person's name, avatar, follow button and profile link.
 */
package flipboard.gui.section

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A list of people for the find-friends screen, page by page as the user scrolls: each row shows
 * the person's avatar and name with a follow button, and opens their profile when tapped.
 * Arguments: "uid" (whose list), "listType" and "serviceId" (which list).
 */
class FollowerListFragment : Fragment() {

    /**
     * Only ever appended to, so its positions are the adapter's positions. It lives in the
     * fragment, not the view, and so outlasts a destroyed view.
     */
    private val people = ArrayList<FeedSectionLink>()
    private val subscriptions = CompositeDisposable()
    /**
     * Null before the first request. Afterwards it holds the key that the last response returned.
     */
    private var nextPageKey: String? = null
    /**
     * doFinally also runs when the subscription is disposed, so clearing subscriptions in
     * onDestroyView does not leave this stuck at true.
     */
    private var loading = false
    private var endReached = false
    private val adapter = PeopleAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = recyclerView.layoutManager as LinearLayoutManager
                // With 20 people loaded, reaching position 15 triggers a load. onScrolled fires
                // often, and the guards in loadMore keep that to one request at a time. With fewer
                // than five people, any position triggers.
                if (manager.findLastVisibleItemPosition() >= people.size - 5) loadMore()
            }
        })
        loadMore()
        return list
    }

    private fun loadMore() {
        if (loading || endReached) return
        // Without a "uid" argument, the signed-in user's list is fetched.
        val uid = arguments?.getString("uid") ?: FlipboardManager.instance.user.uid
        loading = true
        subscriptions.add(
            FlipboardManager.instance.flapClient.client.getFollowers(uid, nextPageKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = false }
                .subscribe({ result ->
                    val items = result.items.orEmpty()
                    // start is read before the append, so with 20 people and 10 new items the
                    // adapter is told of rows 20 to 29.
                    val start = people.size
                    people.addAll(items)
                    adapter.notifyItemRangeInserted(start, items.size)
                    nextPageKey = result.pageKey
                    // Paging ends on a missing next key or an empty page. The error branch also
                    // ends it, with no retry.
                    endReached = result.pageKey == null || items.isEmpty()
                }, { endReached = true })
        )
    }

    override fun onDestroyView() {
        // clear, unlike dispose, keeps the composite usable. A recreated view can then load again,
        // continuing from the kept people and page key.
        subscriptions.clear()
        super.onDestroyView()
    }

    private class Row(val root: LinearLayout, val avatar: FLMediaView, val name: TextView, val follow: FollowButton) :
        RecyclerView.ViewHolder(root)

    private inner class PeopleAdapter : RecyclerView.Adapter<Row>() {
        override fun getItemCount(): Int = people.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val context = parent.context
            val density = context.resources.displayMetrics.density
            // 12 dp padding and a 40 dp avatar; at density 2.5 these are 30 px and 100 px.
            val padding = (12 * density).toInt()
            val avatarSize = (40 * density).toInt()
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val avatar = FLMediaView(context)
            root.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize))
            val name = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(padding, 0, padding, 0)
            }
            // The name takes the width the weight leaves over, and the follow button keeps its own
            // size at the row's end.
            root.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val follow = FollowButton(context)
            root.addView(follow)
            return Row(root, avatar, name, follow)
        }

        override fun onBindViewHolder(holder: Row, position: Int) {
            val person = people[position]
            val context = holder.root.context
            // The name falls back from title to author name to username. That shown text also
            // picks the placeholder's letter and colour.
            holder.name.text = person.title ?: person.authorDisplayName ?: person.username
            val avatarUrl = person.image?.getLargestAvailableUrl() ?: person.imageURL
            // The size passed is the 40 dp width set in onCreateViewHolder, and a ring width of 0
            // means no ring. loadAvatar drops any earlier load for the same recycled view.
            FollowerCountFormatter.loadAvatar(context, holder.name.text?.toString(), avatarUrl, holder.avatar, holder.avatar.layoutParams.width, 0, 0)
            val section = Section(person)
            holder.follow.setSection(section)
            holder.follow.from = "find_friends"
            // A tap opens the person's profile with "find_friends" as where it was opened from.
            holder.root.setOnClickListener { SectionLauncher.fromLink(person).startSection(context, "find_friends") }
        }
    }
}
