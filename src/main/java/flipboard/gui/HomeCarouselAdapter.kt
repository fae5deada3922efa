package flipboard.gui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.feed.ui.BoardCreatorView
import app.feed.ui.ContinueReadingHost
import app.feed.ui.PackageItem
import app.quaravan.QuaraVanSectionHolder
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.TopicInfo
import flipboard.service.Section

/**
 * The pages of the home carousel: one feed per home section (cover stories first, then the user's
 * favorites), and last the [BoardCreatorView] page where the user makes a new board
 * ([homePage]). Feed pages are built when the pager first asks for them and kept until the
 * section leaves the carousel.
 */
class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeCarouselViewModel,
    private val onBoardClick: (TopicInfo?) -> Unit
) : PagerAdapter(), PackageItem {

    private class Page(val host: ContinueReadingHost, val view: View)

    var sections: List<Section> = emptyList()
        private set

    private val pages = HashMap<Section, Page>()
    private val savedStates = HashMap<String, Bundle>()

    /** The page shown now, as the presenter last set it. */
    override var currentPage = 0

    /** The index of the board creator page: right after the sections. */
    override val homePage: Int
        get() = sections.size

    private var creator: BoardCreatorView? = null

    override val boardCreatorView: BoardCreatorView?
        get() = creator

    fun setSections(newSections: List<Section>) {
        // Pages of sections that left the carousel are closed; the rest keep their feed.
        val removed = pages.keys - newSections.toSet()
        for (section in removed) {
            pages.remove(section)?.let { page ->
                page.host.savedArguments?.let { savedStates[section.sectionId] = it }
                page.host.onDestroy()
            }
        }
        sections = newSections
        notifyDataSetChanged()
    }

    fun indexOfSection(sectionId: String): Int =
        sections.indexOfFirst { it.sectionId == sectionId || it.remoteId == sectionId }

    /** The feed page at [position], when it has been built. */
    override fun getPageAt(index: Int): ContinueReadingHost? = sections.getOrNull(index)?.let { pages[it]?.host }

    fun sectionAt(position: Int): Section? = sections.getOrNull(position)

    /** The saved state of every built feed page, keyed by section id. */
    fun saveFeedStates(): Bundle {
        val bundle = Bundle()
        savedStates.forEach { (id, state) -> bundle.putBundle(id, state) }
        pages.forEach { (section, page) -> page.host.savedArguments?.let { bundle.putBundle(section.sectionId, it) } }
        return bundle
    }

    fun restoreFeedStates(bundle: Bundle?) {
        bundle ?: return
        for (key in bundle.keySet()) {
            bundle.getBundle(key)?.let { savedStates[key] = it }
        }
    }

    override fun getCount(): Int = sections.size + 1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (position == homePage) {
            val view = creator ?: BoardCreatorView(activity, onBoardClick).also { creator = it }
            (view.contentView.parent as? ViewGroup)?.removeView(view.contentView)
            container.addView(view.contentView)
            return view
        }
        val section = sections[position]
        val page = pages.getOrPut(section) {
            val holder = QuaraVanSectionHolder(
                activity, model, section, NAV_FROM,
                showHeader = true,
                hasSubsections = false,
                refreshOffset = 0,
                updatesTopBar = false
            )
            holder.onCreate(savedStates.remove(section.sectionId))
            holder.setEmptyState(false, true)
            Page(holder, holder.contentView)
        }
        (page.view.parent as? ViewGroup)?.removeView(page.view)
        container.addView(page.view)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        when (item) {
            is Page -> container.removeView(item.view)
            is BoardCreatorView -> container.removeView(item.contentView)
        }
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = when (item) {
        is Page -> item.view === view
        is BoardCreatorView -> item.contentView === view
        else -> false
    }

    override fun getItemPosition(item: Any): Int = when (item) {
        is BoardCreatorView -> homePage
        is Page -> {
            val index = sections.indexOfFirst { pages[it] === item }
            if (index >= 0) index else POSITION_NONE
        }
        else -> POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? = sections.getOrNull(position)?.title

    /** Closes every feed page. */
    fun destroy() {
        pages.values.forEach { it.host.onDestroy() }
        pages.clear()
    }

    companion object {
        const val NAV_FROM = "home_carousel"
    }
}
