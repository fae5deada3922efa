/*
 * Card that shows recommended magazines in a horizontal RecyclerView, which snaps one item at a
 * time, under fixed header and subheader strings. bindItem stores the item and section, passes
 * child items that carry a section social id to the commentary fetcher, and then builds the
 * adapter, layout manager, snap helper and spacing decoration. setActive records a view with the
 * optional tracker and turns off the host's paging while the card is active; on deactivation it
 * resets the host's paging.
 */
package flipboard.gui.section.item

import res.DimenRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import cards.CardView
import toolbox.findHost

class MagazineRecommendationCard(context: Context) : ConstraintLayout(context), ItemView, CardView {
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private lateinit var feedItem: FeedItem
    /**
     * Inflating with this view as root attaches the layout to the card. This field must stay above
     * the findViewById fields, because Kotlin runs property initialisers in declaration order.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(LayoutRes.magazine_recommendation_card_carousel_view, this)
    private lateinit var section: Section
    private val headerView = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_header)
    private val subheaderView = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_subheader)
    private val carouselList = rootView.findViewById<RecyclerView>(IdRes.magazine_carousel_list)


    /**
     * Hands the items that have a section social id to the commentary service, keyed by that id.
     */
    private fun List<FeedItem>.indexBySocialId() {
        val commentaryService = FlipboardManager.instance.commentaryFetcher
        // Items without a section social id are skipped. If two items share an id, associateBy
        // keeps the last one.
        commentaryService.update(filter { it.section?.socialId != null }.associateBy { it.section!!.socialId!! })
    }


    override fun setActive(active: Boolean): Boolean {
        return when {
            active -> {
                // The view is recorded only when a tracker has been set, using the item's insert
                // index.
                sectionViewUsageTracker?.trackItemView(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
                findHost().setPagingEnabled(false, false)
                true
            }
            else -> {
                findHost().resetPaging()
                false
            }
        }
    }

    override fun setActionListener(index: Int, onClickListener: OnClickListener) {
        // No op
    }

    /**
     * This card does not apply carousel offsets.
     */
    override fun setOffset(offset: Int): Boolean {
        return false
    }


    override fun getItem(): FeedItem {
        return feedItem
    }


    override fun getView(): View {
        return this
    }

    override fun isDismissable(): Boolean {
        return false
    }

    override fun bindItem(previousSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section
        headerView.text = context.getString(StringRes.topic_magazine_recommendation_title)
        subheaderView.text = context.getString(StringRes.topic_magazine_recommendation_subtitle)

        val snapHelper = PagerSnapHelper()

        // A null child list becomes an empty adapter, and the commentary update is skipped
        // entirely.
        val magazineList = feedItem.items ?: emptyList()
        feedItem.items?.indexBySocialId()

        carouselList.adapter = MagazineListAdapter2(section, magazineList)
        carouselList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper.attachToRecyclerView(carouselList)

        // The spacing is a pixel size read from resources and applied between list items by the
        // decoration.
        val itemSpacing = resources.getDimensionPixelSize(DimenRes.card_dimba)

        carouselList.addItemDecoration(SpacingItemDecoration(itemSpacing))
    }

}
