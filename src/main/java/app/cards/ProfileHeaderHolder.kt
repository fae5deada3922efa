/*
 * Binds a profile header. The section goes to ProfileHeaderView, while sidebar group metrics feed
 * both the followers count and a metric bar of up to four other metrics. A placeholder metric
 * fills the bar until a group with metrics arrives. Metric taps and the followers view both go to
 * the action handler, keyed by metric type.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import ads.nativead.ActionHandler
import extensions.bindTo
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section
import res.IdRes
import res.LayoutRes
import res.StringRes
import events.EditionChangedEvent
import utils.StringUtils

/**
 * A simple profile header item view holder that hosts data from profile section's sidebar groups.
 */
class ProfileHeaderHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.header_profile, parent, false)),
    ActivePageRecyclerViewWrapper.ActivePageListener {

    private val profileHeaderView = itemView.findViewById<ProfileHeaderView>(IdRes.header_profile_header)
    private val metricBar = itemView.findViewById<MetricBar>(IdRes.header_profile_metric_bar).apply {
        setOnMetricClickListener { metricType ->
            actionHandler.showMetric(metricType)
        }
    }

    init {
        profileHeaderView.onFollowersClickListener = { actionHandler.showMetric("follower") }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        profileHeaderView.bindSection(section)
        // Added on every bind, and removed only when a group with non-null metrics arrives.
        metricBar.addMetric(Metric("placeholder", "", 0, ""))
        // The subscription is tied to itemView through bindTo.
        section.getSidebarGroups().doOnNext(::showProfileMetrics)
                .bindTo(itemView)
                .subscribe(EditionChangedEvent())
    }

    private fun showProfileMetrics(sidebarGroups: List<SidebarGroup>) {
        // Uses the first group whose metrics are non-null. An empty list still removes the
        // placeholder and leaves the bar empty.
        sidebarGroups.firstOrNull { it.metrics != null }?.let { group ->
            group.metrics?.asSequence()
                    ?.filterNot {
                        val isFollowers = "follower" == it.type
                        if (isFollowers) {
                            profileHeaderView.setFollowersCount(StringUtils.format(itemView.resources.getString(StringRes.followers_count), it.value))
                        }
                        isFollowers
                    }
                    ?.take(4)
                    ?.toList()
                    ?.let { metrics ->
                        metricBar.removeMetric("placeholder")
                        // The lambda returns true only for the articles and magazineCount types.
                        metricBar.setMetrics(metrics) { "articles" == it || "magazineCount" == it }
                        metricBar.setSelectedMetric("articles")
                    }
        }
    }

}
