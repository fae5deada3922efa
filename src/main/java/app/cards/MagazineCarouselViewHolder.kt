/*
 * Shows a horizontal, page-snapping carousel of recommended magazines under a fixed header and
 * subheader. create wraps the inflated layout in a full-width ConstraintLayout. The constructor
 * sets the texts, snapping, layout manager and spacing once. Each bind gives the list a new
 * adapter for the item's sections, replaces the commentary fetcher's social-id map with those
 * sections, and logs a carousel impression.
 */
package app.cards

import ads.nativead.ActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineCarouselViewHolder private constructor(
        view: View,
        private val sectionViewUsageTracker: SectionViewUsageTracker,
        private val actionHandler: ActionHandler) : PackageItemViewHolder(view) {

    private val headerView = view.findViewById<TextView>(R.id.magazine_rec_framing_header)
    private val subheaderView = view.findViewById<TextView>(R.id.magazine_rec_framing_subheader)
    private val carouselList = view.findViewById<RecyclerView>(R.id.magazine_carousel_list)
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem

    init {
        val context = view.context
        headerView.text = context.getString(flipboard.app.R.string.followed_topic_recommendations)
        subheaderView.text = context.getString(flipboard.app.R.string.follow_box_subheader)

        // Snaps the horizontal list so that scrolling stops on one item at a time, like pages.
        val snapHelper = androidx.recyclerview.widget.PagerSnapHelper()
        snapHelper.attachToRecyclerView(carouselList)

        carouselList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val carouselMargin = context.resources.getDimensionPixelSize(R.dimen.carousel_left_margin)
        carouselList.addItemDecoration(SpacingItemDecoration(carouselMargin))
        val layoutParams = carouselList.layoutParams
        // Lets the list take the height of its content.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Replaces the fetcher's shared itemsBySocialId map rather than merging into it, so only the
     * items from the most recent bind stay in it.
     */
    private fun updateSocialIds(socialItems: List<SectionLinkPackageItem>) {
        val commentaryService = FlipboardManager.instance.commentaryFetcher
        // Throws if any item's legacy item is not a FeedItem.
        val feedItems = socialItems.map { it.item.legacyItem as FeedItem }
        // Items whose section or social id is null are dropped, which is why the !! below holds.
        // If two items share a social id, associateBy keeps the last one.
        commentaryService.itemsBySocialId = feedItems.filter {
            it.section?.socialId != null
        }.associateBy {
            it.section!!.socialId!!
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        followDiscoveryItem = packageItem as RecommendedMagazinesItem
        val items = followDiscoveryItem.sectionItems
        carouselList.adapter = MagazineListAdapter(section, actionHandler, items)
        updateSocialIds(items)

        val item = followDiscoveryItem.franchiseItem.legacyItem as FeedItem
        // The impression reports the franchise item's insert index as its position.
        sectionViewUsageTracker.trackCarouselImpression(section, item, "pageboxCarousel", "recommended_topic_magazines", item.itemInsertIndex)
    }

    companion object {
        fun create(
                parent: ViewGroup,
                sectionViewUsageTracker: SectionViewUsageTracker,
                actionHandler: ActionHandler): MagazineCarouselViewHolder {
            // The wrapper has match-parent width and wrap-content height. The layout is inflated
            // into it with attachToRoot set to true.
            val view = ConstraintLayout(parent.context).apply {
                layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.recommended_magazines_carousel, view, true)
            return MagazineCarouselViewHolder(view, sectionViewUsageTracker, actionHandler)
        }
    }
}
