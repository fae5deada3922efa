package ads.nativead

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import java.util.WeakHashMap

/**
 * Per-screen state of the section feeds a screen shows, kept in a ViewModel so it survives
 * configuration changes. Implementations name their maps differently; the aliases below lead each
 * name to the one map an implementation declares, and what an implementation does not declare is
 * kept in a [State] held beside it.
 */
interface SectionViewModel {
    /** Whether each section's feed is currently shown. */
    val sectionFlags: MutableMap<Section, Boolean>

    val shownStates: MutableMap<Section, Boolean>
        get() = sectionFlags

    /** The usage tracker of each section's feed. */
    val sectionStates: MutableMap<Section, SectionViewUsageTracker>
        get() = state.trackers
    val sectionViews: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionStates
    val sectionPresenters: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionViews
    val usageTrackers: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionPresenters
    val pages: MutableMap<Section, SectionViewUsageTracker>
        get() = usageTrackers

    /** The title shown for each section. */
    val sectionTitles: MutableMap<Section, String>
        get() = state.titles
    val sectionLabels: MutableMap<Section, String>
        get() = sectionTitles

    /** Id of the item each section's feed was last scrolled to. */
    val savedPositions: MutableMap<Section, String?>
        get() = state.savedPositions

    /** Sections that still have to be shown, in order. */
    val sections: MutableList<Section>
        get() = state.sections

    /** Where the user came from, reported with the usage of these feeds. */
    var navFrom: String
        get() = state.navFrom
        set(value) {
            state.navFrom = value
        }
    val source: String
        get() = navFrom
    val currentNavFrom: String
        get() = navFrom
    val usageSource: String
        get() = navFrom

    /** Set once a preselected item has been opened, so it is not opened again after recreation. */
    var isHandled: Boolean
        get() = state.handled
        set(value) {
            state.handled = value
        }
    var preselectedItemOpened: Boolean
        get() = isHandled
        set(value) {
            isHandled = value
        }

    var loaded: Boolean
        get() = state.loaded
        set(value) {
            state.loaded = value
        }
    var feedRefreshing: Boolean
        get() = state.feedRefreshing
        set(value) {
            state.feedRefreshing = value
        }
    var sectionsRefreshing: Boolean
        get() = state.sectionsRefreshing
        set(value) {
            state.sectionsRefreshing = value
        }

    /** Names the carousel these feeds belong to in usage events. */
    val carouselId: String
        get() = "section"

    /** Work tied to this model; it is cancelled when the model is cleared. */
    val viewModelScope: CoroutineScope
        get() = (this as ViewModel).viewModelScope

    /** What an implementation keeps no field of its own for. */
    class State {
        val trackers: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
        val titles: MutableMap<Section, String> = mutableMapOf()
        val savedPositions: MutableMap<Section, String?> = mutableMapOf()
        val sections: MutableList<Section> = mutableListOf()
        var navFrom: String = "unknown"
        var handled = false
        var loaded = false
        var feedRefreshing = false
        var sectionsRefreshing = false
    }

    private val state: State
        get() = synchronized(sectionModelStates) { sectionModelStates.getOrPut(this) { State() } }
}

private val sectionModelStates: MutableMap<SectionViewModel, SectionViewModel.State> = WeakHashMap()
