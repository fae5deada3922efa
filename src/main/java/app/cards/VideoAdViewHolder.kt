/*
 * Hosts a VAST video ad in a PersistentVideoAdView. create builds that view from a full-screen
 * preroll layout. bind passes the ad manager, the bound section and the ad of a VastAdItem to
 * showAd.
 */
package app.cards

import android.view.ViewGroup
import app.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section

class VideoAdViewHolder(
    private val videoAdView: PersistentVideoAdView, private val adManager: AdManager,
    section: Section
) : PackageItemViewHolder(videoAdView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val vastItem = packageItem as VastAdItem
        val adHolder = vastItem.adHolder

        videoAdView.showAd(adManager, section, adHolder.ad)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section): VideoAdViewHolder {
            val adView = PersistentVideoAdView(parent.context, R.layout.video_vast_preroll_view_full_screen_brightcove)
            return VideoAdViewHolder(adView, adManager, section)
        }
    }
}
