/*
 * Binds a topic section header: a subsection bar, the title and a live follower count. bind reads
 * links and showHeader from the FeedHeaderTopicItem and picks which section supplies the title and
 * metric. It then subscribes to that section's follower metric, so the count text updates on the
 * main thread as new values arrive.
 */
package app.cards

import ads.nativead.ActionHandler
import extensions.bindTo
import ads.nativead.formatHeadline
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.quaravan.QuaraVanSectionHolder
import utils.ViewUtils
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import events.EditionChangedEvent

class TopicHeaderHolder(
    parent: ViewGroup,
    private val topicListener: QuaraVanSectionHolder.SavedState?,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.section_header_topic,
        parent,
        false
    )
), ActivePageRecyclerViewWrapper.ActivePage {

    private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
    private val followersView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)
    private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        val topicItem = packageItem as FeedHeaderTopicItem
        val links = topicItem.links
        // The subsection bar is shown only for a non-null, non-empty link list; taps on a
        // subsection go to actionHandler.onClickSubsection.
        if (links != null && !links.isEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(topicItem.links, section.sectionId, topicListener, actionHandler::onClickSubsection)
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        subsectionsBar.setHeaderViewVisible(topicItem.showHeader)

        // The topic item may carry its own section for the header; otherwise the bound section is used
        val sectionForHeader = topicItem.section ?: section
        // A null title leaves titleView with null text, because formatHeadline is only called on a
        // non-null title.
        val title = sectionForHeader.title
        titleView.text = title?.formatHeadline()
        val headerKey = "follower"
        // Each emitted wrapper is mapped to formatted text, and a null metric yields an empty
        // string rather than null.
        val followersText = sectionForHeader.getMetric(headerKey)
            .map { wrapper ->
                val headerMetric = wrapper.value as Metric?
                val text = if (headerMetric == null) {
                    null
                } else {
                    FollowerCountFormatter.formatMetric(itemView.context, headerMetric)
                }
                text.orEmpty()
            }
        // Every bind starts a new subscription, tied to itemView through bindTo.
        ViewUtils.observeOnMain(followersText)
            .doOnNext { setFollowersText(it) }
            .bindTo(itemView)
            .subscribe(EditionChangedEvent())
    }

    private fun setFollowersText(followersText: String) {
        ViewUtils.setTextOrGone(followersView, followersText)
    }
}
