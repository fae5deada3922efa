/*
 * Wraps a horizontal FlipView whose pages come from a TocPagerAdapter and forwards requests to
 * open search, notifications or profile to that adapter. Saved state is taken from and restored to
 * the FlipView.
 */
package app.ixleren

import android.os.Bundle
import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.home.TabletTocActivity

class TabletTocView(
    activity: FlipboardActivity,
    private val model: TabletTocActivity.TocViewModel
) {
    val flipView = FlipView(activity).apply {
        orientation = FlipView.Orientation.HORIZONTAL
    }

    private val adapter = TocPagerAdapter(activity, model, flipView).apply {
        flipView.adapter = this
    }

    init {
        // With the cover enabled the cover sits at page 0, so this config value starts on the TOC
        // page; any other value keeps the FlipView's own starting page.
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            flipView.currentPageIndex = TocPagerAdapter.tocIndex
        }
    }

    fun showSearch(stayInApp: Bundle?) {
        // Search flips to the TOC page first, unlike notifications and profile.
        showTocPage()
        adapter.openSearch(stayInApp)
    }

    fun showNotifications() {
        adapter.openNotifications()
    }

    fun showProfile() {
        adapter.openProfile()
    }

    fun showTocPage() {
        flipView.currentPageIndex = TocPagerAdapter.tocIndex
    }

    fun saveState(): Parcelable? {
        return flipView.onSaveInstanceState()
    }

    fun restoreState(state: Parcelable) {
        flipView.onRestoreInstanceState(state)
    }

}
