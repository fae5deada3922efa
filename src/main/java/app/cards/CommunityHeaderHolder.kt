/*
 * Header card for a community section. It shows the section's cover image, title and author
 * description, plus a metric bar filled from sidebar groups. Sidebar groups load on the IO
 * scheduler and are narrowed to magazine sidebar groups. The first group with metrics is then
 * shown on the main thread. Tapping the contributors metric opens contributors unless the current
 * user is read-only.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads.nativead.ActionHandler
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.ColorRes2
import res.IdRes
import res.LayoutRes
import events.EditionChangedEvent
import utils.ViewUtils

class CommunityHeaderHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.header_community, parent, false)),
    ActivePageRecyclerViewWrapper.ActivePageListener {

    private val backgroundImage = itemView.findViewById<FLMediaView>(IdRes.header_community_background_image)
    private val titleView = itemView.findViewById<TextView>(IdRes.header_community_title)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.header_community_subtitle)
    private val metricBar = itemView.findViewById<MetricBar>(IdRes.header_community_metric_bar).apply {
        // The selected and unselected colors are the same, so selecting a metric does not change
        // its text color.
        selectedTextColor = ViewUtils.resolveColor(itemView.context, ColorRes2.header_metric_text)
        unselectedTextColor = ViewUtils.resolveColor(itemView.context, ColorRes2.header_metric_text)
        setOnMetricClickListener { metricType ->
            if(!FlipboardManager.instance.user.isReadOnly() && metricType == "contributors") {
                actionHandler.showContributors()
            }
        }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val coverImage = section.imageUrl
        if (coverImage != null) {
            ImageManager.with(itemView.context)
                .load(coverImage)
                .into(backgroundImage)
        } else {
            // Clears the image when the section has none, so an image from an earlier bind does
            // not stay visible.
            backgroundImage.clear()
        }
        titleView.text = section.getTitle()
        ViewUtils.setTextOrGone(subtitleView, section.getMeta().authorDescription)
        // Loading and filtering run on IO, and results are delivered on main before the metric bar
        // is touched.
        ViewUtils.subscribeOnIo(section.getSidebarGroups()).map(::filterMagazineGroups)
            .let { ViewUtils.observeOnMain(it) }
            .doOnNext(::showGroupMetrics)
            .subscribe(EditionChangedEvent())
    }

    private fun filterMagazineGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        return sidebarGroups.filterTo(arrayListOf()) {
            // A group is kept only if it has the magazine usage type, at least one render hint of
            // type "sidebar", and non-null items.
            it.isMagazineUsageType() && it.renderHints.any { it.type == "sidebar" } && it.items != null
        }
    }

    private fun showGroupMetrics(sidebarGroups: List<SidebarGroup>) {
        // Takes the first group with non-empty metrics; if there is none, the metric bar is left
        // as it was. The selection lambda returns false for every metric type.
        sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }?.let { group ->
            metricBar.setMetrics(group.metrics) { _ -> false }
        }
    }

}
