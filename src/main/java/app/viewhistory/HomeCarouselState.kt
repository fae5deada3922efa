/*
 * Holds per-section state for the carousel with id "home_carousel": a loaded flag plus usage
 * trackers, flags and labels keyed by Section, all starting empty and changed in place.
 */
package app.viewhistory

import ads.nativead.SectionViewModel
import app.feedui.BaseViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

class HomeCarouselState : BaseViewModel(), SectionViewModel {
    override var loaded: Boolean = false
    override val sectionStates: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
    override val carouselId: String = "home_carousel"
    override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
    override val sectionLabels: MutableMap<Section, String> = mutableMapOf()
}
