/*
 * Inflates the today-tab feed header. It binds a greeting from TextFormatter as the title and the
 * SectionCoverHeaderItem's description through setTextOrGone.
 */
package app.cards

import ads.nativead.TextFormatter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.Section
import res.IdRes
import res.LayoutRes
import utils.ViewUtils

class TodayHeaderViewHolder(parent: ViewGroup) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_today_tab, parent, false)
) {
    private val titleView: TextView = itemView.findViewById(IdRes.feed_header_today_tab_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.feed_header_today_tab_description)
    private lateinit var sectionHeaderItem: SectionCoverHeaderItem

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // The cast throws for any package item of another type, so this holder must only receive
        // SectionCoverHeaderItem.
        sectionHeaderItem = packageItem as SectionCoverHeaderItem

        titleView.text = TextFormatter.getGreeting(itemView.context)
        ViewUtils.setTextOrGone(descriptionView, sectionHeaderItem.description)
    }
}
