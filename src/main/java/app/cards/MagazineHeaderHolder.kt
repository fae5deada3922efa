/*
 * Binds a magazine header card: an optional cover image, title, subtitle, contributor names and up
 * to four profile metrics. bind stores the cover item and fills every view from the item and the
 * given section. It then uses cached profile metrics, or fetches commentary and binds the result
 * on the UI thread. While the view is attached, update events for the same section id refresh the
 * author line, so bind must have set coverItem before such an event arrives. Tapping the author
 * line forwards to the action handler.
 */
package app.cards

import ads.nativead.ActionHandler
import extensions.bindTo
import ads.nativead.joinAuthorNames
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import utils.ViewUtils
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import kotlin.math.min
import events.EditionChangedEvent

class MagazineHeaderHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.autofilled_section_header_magazine,
        parent,
        false
    )
), ActivePageRecyclerViewWrapper.ActivePage {
    private val imageContainer: View = itemView.findViewById(R.id.feed_header_magazine_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_magazine_metric_bar)
    /**
     * Set by each bind; read by the attach-time event filter and by the commentary callback to
     * detect a rebind.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {
        val context = itemView.context
        metricBar.setUnselectedTextColor(ViewUtils.resolveColor(context, R.color.dark_grey_text))
        authorView.setOnClickListener { view ->
            onHeaderClick(view)
        }
        // Each attach creates a new subscription, tied to itemView through bindTo; detaching does
        // nothing here.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Refresh the contributors whenever the magazine's section reports a change
                val contributors = Section.sectionEventsBus.events()
                    .filter { event ->
                        event is Section.SectionEvent.Updated && event.section.sectionId == coverItem.sectionId
                    }
                    .distinctUntilChanged()
                    .map { event ->
                        FollowerCountFormatter.getContributorsList(
                            event.section,
                            coverItem.legacyItem
                        )
                    }
                // The joined names are set on the main thread, and setTextOrGone decides what an
                // empty result shows.
                ViewUtils.observeOnMain(contributors)
                    .doOnNext { names ->
                        ViewUtils.setTextOrGone(
                            authorView,
                            names.joinAuthorNames(context)
                        )
                    }
                    .bindTo(itemView)
                    .subscribe(EditionChangedEvent())
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
    }

    private fun onHeaderClick(view: View) {
        actionHandler.onClickAuthor()
    }

    /**
     * Swaps in the drawable fallback when the cover image load fails.
     */
    private fun showImageFallback(e: Throwable) {
        image.setImageResource(R.drawable.content_drawer_header_fallback)
    }

    /**
     * Only the first four metrics are shown: six metrics give subList(0, 4), two give both, and an
     * empty list gives an empty bar.
     */
    private fun bindMetrics(metrics: List<Metric>) {
        metricBar.setMetrics(metrics.subList(0, min(4, metrics.size)), AlwaysFalseStringPredicate)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val headerItem = packageItem as FeedHeaderMagazineItem
        coverItem = headerItem.coverItem
        val context = itemView.context
        // The cover image is loaded only when the header is not shown and an image exists; in
        // every other case the container is hidden.
        if (!headerItem.showHeader && headerItem.image != null) {
            imageContainer.visibility = View.VISIBLE
            val imageLoad = ImageManager.with(context)
                .load(headerItem.image)
                .intoObservable(image)
                .bindTo(itemView)
            ViewUtils.observeOnMain(imageLoad)
                .doOnError { e: Throwable ->
                    showImageFallback(
                        e
                    )
                }
                .subscribe(EditionChangedEvent())
        } else {
            imageContainer.visibility = View.GONE
        }
        titleView.text = headerItem.title
        ViewUtils.setTextOrGone(subtitleView, headerItem.description)
        // Contributors come from the bound section here, and are recomputed from updated sections
        // by the attach-time subscription.
        val authors = FollowerCountFormatter.getContributorsList(section, coverItem.legacyItem)
        ViewUtils.setTextOrGone(authorView, authors.joinAuthorNames(context))
        val item = coverItem.legacyItem
        // Cached profile metrics are used when present and shouldFetchActivity reports that no
        // refetch is due at the current time; otherwise commentary is fetched for the item's
        // activity id.
        if (item.commentary.profileMetrics != null && !item.shouldFetchActivity(
                System.currentTimeMillis()
            )
        ) {
            bindMetrics(item.commentary.profileMetrics!!)
        } else {
            val itemActivityId = item.itemActivityId
            // Captured so the async callback can tell whether the holder has been rebound to
            // another cover item before the result arrives.
            val boundCoverItem = coverItem
            // Without an activity id no fetch happens, and this bind leaves the metric bar
            // unchanged.
            if (itemActivityId != null) {
                FlipboardManager.instance.fetchCommentaryForIds(
                    listOf(itemActivityId)
                ) { commentaryResult: CommentaryResult ->
                    val profileMetrics = commentaryResult.profileMetrics
                    // Results without profile metrics are dropped. Non-null metrics are bound
                    // through runOnMainFn while the holder still shows this item.
                    if (profileMetrics != null) {
                        FlipboardManager.instance.runOnUiThread {
                            if (coverItem === boundCoverItem) bindMetrics(profileMetrics)
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed to setMetrics as its String predicate; it answers false for every string.
     */
    private object AlwaysFalseStringPredicate : Function1<String, Boolean> {
        override fun invoke(string: String): Boolean {
            return false
        }
    }
}
