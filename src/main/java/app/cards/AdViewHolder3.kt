/*
 * Sizes a blank placeholder view to match the measured size of an ad's own view, and reports the
 * ad's position as its dimension.
 */
package app.cards

import android.view.View
import android.view.ViewGroup
import flipboard.gui.CarouselItemBase
import flipboard.gui.DimensionProvider
import flipboard.service.Section

class AdViewHolder3(parent: ViewGroup) : PackageItemViewHolder(View(parent.context)), DimensionProvider {

    /**
     * Set only in bind, so reading dimension before the first bind throws.
     */
    lateinit var item: AdItem

    override val dimension: Int
        get() = item.adHolder.ad.position

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdItem
        val view: View = item.adHolder.adView
        itemView.layoutParams = ViewGroup.LayoutParams(
                CarouselItemBase.measuredWidth(view),
                CarouselItemBase.measuredHeight(view)
        )
    }
}
