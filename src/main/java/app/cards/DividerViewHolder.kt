/*
 * Inflates the divider layout into a feed row; bind does nothing because the divider shows no item
 * data.
 */
package app.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.service.Section
import res.LayoutRes

class DividerViewHolder(parent: ViewGroup) : SectionItemViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.package_divider, parent, false)) {
    override fun bind(packageItem: BasePackageItem, section: Section) {
    }
}
