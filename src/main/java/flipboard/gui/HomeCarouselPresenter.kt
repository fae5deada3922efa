package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The home tab: a horizontal carousel with one feed page per home section (cover stories, then
 * the user's favorites in their order) and a last page for making a new board. The sections come
 * from [FavoritesRepository] and follow its updates. The carousel opens on the page the activity
 * asked for (a section, or the board creator) and otherwise on the page it showed last; back from
 * any other page returns to the first one. Only the page on screen, while the tab is selected,
 * counts as seen.
 */
class HomeCarouselPresenter(
    private val activity: FlipboardActivity,
    private val viewModel: HomeCarouselActivity.HomeCarouselViewModel,
    savedInstanceState: Bundle?
) : PagePresenter {

    private val rootView = FrameLayout(activity)
    private val pager = HomeCarouselViewPager(activity, null)
    private val adapter = HomeCarouselAdapter(activity, viewModel, ::onBoardClick)
    private val subscriptions = CompositeDisposable()
    private var selected = false
    private var activePage = -1
    private var restoredPage = savedInstanceState?.getInt(STATE_PAGE, -1) ?: -1

    init {
        pager.id = View.generateViewId()
        pager.offscreenPageLimit = 1
        adapter.restoreFeedStates(savedInstanceState?.getBundle(STATE_PAGES))
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onPageShown(position)
            }
        })
        rootView.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        subscriptions.add(
            FavoritesRepository.updates.events()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ update ->
                    if (update is FavoritesRepository.FavoritesUpdate.Loaded) {
                        showSections(update.favoritesAndOptOuts.userFavorites)
                    }
                }, { it.printStackTrace() })
        )
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                if (activity.isFinishing) destroy()
            }
        })
        showSections(emptyList())
    }

    override fun getView(): View = rootView

    /** Loads the home sections again, from the cache first and then from the server. */
    fun refresh() {
        subscriptions.add(
            FavoritesRepository.fetchFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showSections(it.userFavorites) }, { it.printStackTrace() })
        )
        adapter.getPageAt(pager.currentItem)?.refresh()
    }

    private fun showSections(favorites: List<Section>) {
        val coverStories = FlipboardManager.instance.user.coverStories
        val sections = listOf(coverStories) + favorites.filter { !it.isCoverStories && it != coverStories }.distinct()
        if (sections == adapter.sections) {
            if (restoredPage in 0 until adapter.count) {
                pager.setCurrentItem(restoredPage, false)
                restoredPage = -1
            }
            goToTarget()
            return
        }
        val current = adapter.sectionAt(pager.currentItem)
        val onCreator = adapter.sections.isNotEmpty() && pager.currentItem == adapter.homePage
        adapter.setSections(sections)
        val keep = current?.let { adapter.indexOfSection(it.sectionId) } ?: -1
        when {
            restoredPage in 0 until adapter.count && (restoredPage < sections.size || favorites.isNotEmpty()) -> {
                pager.setCurrentItem(restoredPage, false)
                restoredPage = -1
            }
            onCreator -> pager.setCurrentItem(adapter.homePage, false)
            keep >= 0 && keep != pager.currentItem -> pager.setCurrentItem(keep, false)
        }
        goToTarget()
        onPageShown(pager.currentItem)
    }

    /** Opens the page the activity was started for, once that page exists. */
    private fun goToTarget() {
        when (viewModel.target) {
            TARGET_CREATE_BOARD -> {
                viewModel.target = null
                pager.setCurrentItem(adapter.homePage, false)
            }
            TARGET_SECTION -> {
                val index = viewModel.targetSectionId?.let { adapter.indexOfSection(it) } ?: -1
                if (index >= 0) {
                    viewModel.target = null
                    viewModel.targetSectionId = null
                    pager.setCurrentItem(index, false)
                }
            }
        }
    }

    private fun onPageShown(position: Int) {
        adapter.currentPage = position
        if (position == activePage) {
            updateActive()
            return
        }
        adapter.getPageAt(activePage)?.setEmptyState(false, false)
        activePage = position
        updateActive()
    }

    private fun updateActive() {
        pager.setCarouselActive(selected)
        if (selected) {
            adapter.getPageAt(activePage)?.setEmptyState(true, false)
        }
    }

    override fun onPageSelected(extras: Bundle?, navFrom: String) {
        selected = true
        updateActive()
    }

    override fun onPageUnselected() {
        selected = false
        adapter.getPageAt(activePage)?.setEmptyState(false, false)
        pager.setCarouselActive(false)
    }

    /** Back goes to the first page; true when that moved the carousel. */
    fun handleBackPress(): Boolean {
        if (pager.currentItem != 0) {
            pager.setCurrentItem(0, true)
            return true
        }
        return false
    }

    /** The items of the feed page on screen. */
    fun feedItems(): List<FeedItem>? = adapter.getPageAt(pager.currentItem)?.feedItems?.filterNotNull()

    fun currentSection(): Section? = adapter.sectionAt(pager.currentItem)

    /** The page name analytics report for the home tab: the board creator or the home feed. */
    fun pageName(): String = if (pager.currentItem == adapter.homePage) PAGE_BOARD_CREATOR else PAGE_HOME_FEED

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_PAGE, pager.currentItem)
        outState.putBundle(STATE_PAGES, adapter.saveFeedStates())
    }

    /** A board made from the board creator page is opened in the carousel once it has been added. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CREATE_BOARD || resultCode != Activity.RESULT_OK || data == null) return
        val magazineId = data.getStringExtra("magazine_id") ?: return
        if (data.getBooleanExtra("add_to_home", true)) {
            viewModel.target = TARGET_SECTION
            viewModel.targetSectionId = magazineId
            refresh()
        }
    }

    private fun onBoardClick(topic: TopicInfo?) {
        CreateCustomMagazineActivity.start(
            activity,
            CreateCustomMagazineActivity.MagazineType.Board,
            addToHome = true,
            navFrom = HomeCarouselAdapter.NAV_FROM,
            requestCode = REQUEST_CREATE_BOARD,
            rootTopicId = topic?.remoteid?.takeIf { it.isNotEmpty() },
            title = topic?.title
        )
    }

    private fun destroy() {
        subscriptions.clear()
        adapter.destroy()
    }

    private companion object {
        const val STATE_PAGE = "home_carousel_page"
        const val STATE_PAGES = "home_carousel_pages"
        const val TARGET_CREATE_BOARD = "create_board"
        const val TARGET_SECTION = "section"
        const val REQUEST_CREATE_BOARD = 7302
        const val PAGE_HOME_FEED = "home_carousel"
        const val PAGE_BOARD_CREATOR = "home_carousel_board_creator"
    }
}
