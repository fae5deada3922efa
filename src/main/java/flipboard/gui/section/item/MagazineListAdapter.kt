/*
 * Feeds a fixed list of section link items into a RecyclerView: each view holder is created for
 * the adapter's section, and binding hands the row's wrapped item and the shared action handler to
 * that holder.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cards.MagazineViewHolder
import app.cards.SectionLinkPackageItem
import flipboard.service.Section
import ads.nativead.ActionHandler

class MagazineListAdapter(
    private val section: Section,
    private val actionHandler: ActionHandler,
    private val magazineList: List<SectionLinkPackageItem>
) : RecyclerView.Adapter<MagazineViewHolder>() {
    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        // The position indexes magazineList directly, so the list must keep the size last reported
        // through getItemCount.
        holder.bind(magazineList[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder.create(section, parent)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }
}
