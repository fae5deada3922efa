package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Qualified entry point for the top-level [openItem] in SectionItemOpener.kt, used by callers that
 * write `SectionItemOpener.openItem(...)` (including Java callers).
 */
object SectionItemOpener {
    @JvmStatic
    @JvmOverloads
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        pagesSinceLastAd: Int,
        positionInRoundupItemCarousel: Int? = null,
        activity: FlipboardActivity,
        isPreselected: Boolean,
        transitionView: View?,
        navFrom: String,
        itemPromoted: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        flipboard.gui.section.openItem(
            item, section, pagesSinceLastAd, positionInRoundupItemCarousel, activity,
            isPreselected, transitionView, navFrom, itemPromoted, filter
        )
    }
}
