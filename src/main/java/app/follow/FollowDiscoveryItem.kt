/*
 * Wraps an inflated FollowDiscoveryListView as a feed ItemView for a recommended-topics box.
 * bindItem stores the section and franchise item and hands both to the list view. onShown then
 * reports the impression to the optional tracker and stamps the section's last-shown time.
 * bindItem must run before onShown, because section is lateinit.
 */
package app.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.Section
import res.R
import ui.Selectable

class FollowDiscoveryItem(context: Context, group: ViewGroup?) : ItemView, Selectable {

    private var listener: SectionViewUsageTracker? = null
    private val view: FollowDiscoveryListView = LayoutInflater.from(context).inflate(R.layout.follow_discovery_item, group, false) as FollowDiscoveryListView
    private var franchiseItem: FranchiseItem<FeedItem>? = null
    private lateinit var section: Section

    fun setListener(tracker: SectionViewUsageTracker?) {
        listener = tracker
    }

    override fun getView(): FollowDiscoveryListView = view; override fun getItem(): FeedItem?
        {
            return franchiseItem?.legacyItem
        }

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        // The item must convert to a FranchiseItem or this cast throws. Section is stored first,
        // so whenever getItem is non-null, section is already set.
        val franchiseItem = item.toValidItem() as FranchiseItem<FeedItem>
        this.franchiseItem = franchiseItem
        view.showTopics(section, franchiseItem)
    }

    override fun setActionListener(actionId: Int, actionListener: View.OnClickListener) {
        // ignore
    }

    override fun onShown(shown: Boolean): Boolean {
        val item = item
        if (shown && item != null) {
            listener?.trackItemShown(section, item, "pageboxList", "recommended_topics", item.itemInsertIndex)
            // Recorded on every visible report, not just the first, so the preference holds the
            // most recent showing.
            section.sectionPrefs().lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return shown
    }

    override fun setOffset(doCardOffset: Int): Boolean {
        return false
    }

    override fun isDismissable(): Boolean {
        return false
    }
}
