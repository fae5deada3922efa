/*
 * Shows a feed ad inside a plain FrameLayout. create builds the container with the theme
 * background, matching the parent's width and, when fullHeight is set, its height too. bind then
 * moves the ad's prebuilt view into that container and gives an AdManagedView the shared ad
 * manager.
 */
package app.cards

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.AdManagedView
import flipboard.service.AdManager
import flipboard.service.Section
import res.ColorRes
import utils.ViewUtils

class AdViewHolder2(
        private val container: ViewGroup,
        private val adManager: AdManager
) : SectionItemViewHolder(container) {

    override fun bind(packageItem: BasePackageItem, section: Section) {
        val adView = (packageItem as AdPackageItem).adHolder.adView
        if (adView is AdManagedView) {
            adView.adManager = adManager
        }
        // Remove parent if necessary
        (adView.parent as? ViewGroup)?.removeView(adView)
        // Clearing first means the container holds exactly one ad view when the holder is rebound
        // to a different item.
        container.removeAllViews()
        container.addView(adView)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, fullHeight: Boolean = false): AdViewHolder2 {
            val context = parent.context
            val container = FrameLayout(context)
            container.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    if (fullHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
            container.setBackgroundColor(ViewUtils.resolveColor(context, ColorRes.background))

            return AdViewHolder2(container, adManager)
        }
    }
}
