package app.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/**
 * Abstract base for package item view holders.
 */
abstract class PackageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Called on every bind. Implementations cast packageItem to their own item type.
     */
    abstract fun bind(packageItem: BasePackageItem, section: Section)
}
