/*
 * Builds and drives a board picker: it inflates a layout with a search field, a search icon, a
 * fading mask and a board list, and loads recommended and editorial topics while leaving out
 * topics the user already follows. Typing is debounced and sent to a section search, whose topic
 * hits replace the list; clearing the field restores the cached default list held in boardsData.
 * setBoards is the single path into the list, and its identity check against boardsData tracks
 * whether defaults are showing. The host passes scroll progress from 0 to 1 into
 * updateScrollProgress, which fades the mask, bottom line and icon, and shows the field only near
 * full progress. Favorites updates and bus events rebuild or reload the list.
 */
package app.feed.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.widget.textChanges
import utils.DimensionUtils
import utils.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.TextWatcherAdapter
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardsRecyclerView
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesRepository
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.RecommendedBoardsChanged
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import usage.UsageEventFactory
import extensions.bindTo
import resources.R
import events.EditionChangedEvent
import java.util.concurrent.TimeUnit

/**
 * onBoardClick receives every tapped row except the custom-board row when the topic locale is
 * supported; that row focuses the search field instead.
 */
class BoardCreatorView(private val activity: FlipboardActivity, onBoardClick: ((TopicInfo?) -> Unit)?) {
    /**
     * Ratio of the search text size after fitting the hint to its size before, e.g. 48px shrunk to
     * 36px gives 0.75.
     */
    val textScale: Float
    /**
     * Icon width times the text shrink fraction, e.g. a 48px icon with textScale 0.75 gives 12.
     */
    val iconScale: Float

    /**
     * Inflated from the stub on the first load failure and reused for every later failure and
     * retry.
     */
    private var loadFailedView: PackageItemViewHolder? = null
    /**
     * True while the field holds text and false when it is empty; the icon click uses it to choose
     * between clearing the field and focusing it.
     */
    private var searchEmpty = false
    /**
     * Progress from the previous updateScrollProgress call, read to decide whether to hide the
     * keyboard.
     */
    private var lastScrollProgress = 0f
    /**
     * Recommended boards going into the default boards layout
     */
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * Thresholds in scroll-progress units from 0 to 1: the mask shows up to 0.2, the icon fades in
     * from 0.9 and the bottom line from 0.75.
     */
    private val maskFadeStart = 0.2f
    private val searchIconFadeStart = 0.9f
    private val iconFadeStart = 0.75f
    /**
     * Inflated without a parent, so the host must attach contentView; the attach listener below
     * depends on that.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val mask: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)
    private val sectionSearchBar: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)

    private val recommendedHeader: String by ViewBindings.bindString(contentView, R.string.create_board_recommended_topics)
    private val editorialHeader: String by ViewBindings.bindString(contentView, R.string.create_board_editorial_topics)
    private val searchHeader: String by ViewBindings.bindString(contentView, R.string.create_board_search_header)
    private val createBoardText: String by ViewBindings.bindString(contentView, R.string.create_custom_board)
    private val loginPromptText: String by ViewBindings.bindString(contentView, R.string.create_board_custom_board_login_prompt)
    private val activeColor: Int by ViewBindings.bindColor(contentView, R.color.light_gray)
    private val defaultIconColor = ViewUtils.resolveColor(activity, R.attr.gray_dark)
    /**
     * Default list from the last buildBoardList; setBoards compares against it by reference.
     */
    private var boardsData: List<TopicInfo> = emptyList()
    private var showingDefaultBoards = true
    /**
     * Read once at construction, while the click handler and the custom-board title query locale
     * support again on each use.
     */
    private val loggedOut = !FlipboardManager.instance.isTopicLocaleSupported()
    /**
     * Single no-results row that setBoards shows in place of any empty list.
     */
    private val emptyBoards by lazy {
        listOf(BoardsRecyclerView.CustomBoardInfo(
            title = activity.getString(R.string.no_results),
            colorResId = R.attr.text_red
        ))
    }

    init {
        loadBoards()
        boardsList.onBoardClick = { topicInfo ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (topicInfo is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleSupported()) {
                // Custom-board row with a supported locale: focus the field and raise the keyboard
                // so the user can type a topic.
                sectionSearchBar.requestFocus()
                inputMethodManager.showSoftInput(sectionSearchBar, 0)
            } else {
                // Any other row hides the keyboard before handing the topic to the caller.
                inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardClick?.invoke(topicInfo)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            private var lastState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only when scrolling starts from idle, not on each change
                // between dragging and settling.
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DimensionUtils.hideSoftKeyboard(activity)
                }
                lastState = newState
            }
        })

        // Logged-out users get a disabled field with a dimmer, different hint, and the icon is
        // hidden below.
        sectionSearchBar.isEnabled = !loggedOut
        sectionSearchBar.setHintTextColor(ViewUtils.resolveColor(activity, if (loggedOut) R.attr.description_gray else R.attr.gray_cool))
        sectionSearchBar.hint = activity.getString(if (loggedOut) R.string.create_board_search_edit_hint_logged_out else R.string.find_your_passion_title).toUpperCase()
        // Uppercases typed input so it matches the uppercased hint.
        sectionSearchBar.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // Each text change, after a 250ms pause in typing, runs searchBoards; results reach the
        // list through setBoards inside combineSearchWithFavorites, not through this subscriber.
        ViewUtils.applySchedulers(sectionSearchBar.textChanges()
                .debounce(250, TimeUnit.MILLISECONDS))
                .flatMap { searchBoards(it) }
                .subscribe(EditionChangedEvent())

        sectionSearchBar.addTextChangedListener(object : TextWatcherAdapter() {
            // Swaps the icon between a search glyph when empty and a cross when filled, which the
            // icon click then clears.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isEmpty()) {
                    searchEmpty = false
                    searchIcon.setImageResource(R.drawable.ic_nav_search)
                    searchIcon.setDefaultColor(activeColor)
                } else {
                    searchEmpty = true
                    searchIcon.setImageResource(R.drawable.ic_cross)
                    searchIcon.setDefaultColor(defaultIconColor)
                }
            }
        })

        val res = activity.resources
        val searchIconSize = res.getDimensionPixelSize(R.dimen.toolbar_icon_width_minimum)
        // Width available to the text, e.g. a 1080px screen minus a 48px icon and 16px padding
        // gives 1016px; padding is subtracted only when the icon is shown.
        var inputWidth = DimensionUtils.getScreenWidth() - searchIconSize
        if (loggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener {
                if (searchEmpty) {
                    sectionSearchBar.setText(null)
                } else {
                    sectionSearchBar.requestFocus()
                    DimensionUtils.showSoftKeyboard(activity, sectionSearchBar, 1)
                }
            }
            inputWidth -= res.getDimensionPixelSize(R.dimen.create_board_search_icon_padding)
        }

        // Calculate board input text sizes
        val originalTextSize: Float = sectionSearchBar.textSize
        // Shrinks the field's text so the hint fits inputWidth and the board height; textSize read
        // before and after gives textScale.
        FLTextUtil.scaleTextToFit(sectionSearchBar, sectionSearchBar.hint.toString(), inputWidth, res.getDimensionPixelSize(R.dimen.gigantic_board_height), DimensionUtils.displayMetrics.density)
        textScale = sectionSearchBar.textSize / originalTextSize
        iconScale = searchIconSize * (1.0f - textScale)

        // Sets the starting visuals: at 0 the mask is fully opaque, the field is invisible, and
        // the line and icon are hidden.
        updateScrollProgress(0f)

        // Bound to contentView; only Loaded updates rebuild the list, from fresh favorites plus
        // the user's sections.
        ViewUtils.applySchedulers(FavoritesRepository.updates
                .events()
                .bindTo(contentView))
                .doOnNext { onBoardsLoadedFromEvent(it) }
                .subscribe(EditionChangedEvent())

        // Registered with the activity only while attached; clearSearchText reports whether it
        // cleared anything.
        val clearListener = FlipboardActivity.ClearSearchListener { clearSearchText() }
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addClearSearchListener(clearListener)

                // Subscribed again on each attach and bound to contentView; a recommended-boards
                // change reloads from the network.
                ViewUtils.applySchedulers(AppSettings.eventBus.events()
                        .filter { it is RecommendedBoardsChanged }
                        .map { it as RecommendedBoardsChanged }
                        .bindTo(contentView))
                        .doOnNext { loadBoards() }
                        .subscribe()

                // No filter here, so every event on the manager's bus triggers a full reload.
                ViewUtils.applySchedulers(FlipboardManager.instance.eventBus.events()
                        .bindTo(contentView))
                        .doOnNext { loadBoards() }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeClearSearchListener(clearListener)
            }
        })
    }

    /**
     * Fetches favorites for each search response, builds the result rows and pushes them into the
     * list as a side effect.
     */
    private fun combineSearchWithFavorites(query: String, creator: BoardCreatorView, searchResultCategories: List<SearchResultCategory>): io.reactivex.ObservableSource<ArrayList<TopicInfo>> {
        return ViewUtils.applySchedulers(FavoritesRepository.fetchFavorites()
            .map { buildSearchBoards(searchResultCategories, query, creator, it) })
            .doOnNext { updateBoardsList(it) }
    }

    /**
     * Uses only the first result category and drops followed titles and non-topic items. Items
     * whose title starts with the query come first; at the first one that does not, a search
     * header is added and every later item is flagged. Query "ART" with ARTS, ART HISTORY, MODERN
     * ART gives ARTS, ART HISTORY, header, MODERN ART. A null title never triggers the header.
     */
    private fun buildSearchBoards(searchResultCategories: List<SearchResultCategory>, query: String, creator: BoardCreatorView, it: FavoritesAndOptOuts): ArrayList<TopicInfo> {
        val favorites = it.userFavorites
        val trueFavorites = ArrayList<TopicInfo>()
        // Titles of the topics that are already followed
        val followedUrls = (favorites + FlipboardManager.instance.user.sections)
            .mapNotNull { it.topicName }

        /**
         * Map the SearchResults to boards
         */
        val items = searchResultCategories.firstOrNull()?.searchResultItems
            ?.filter {
                // Followed topics are matched by name against result titles, not by id.
                !followedUrls.contains(it.title) && it.feedType == SearchResultItem.FEED_TYPE_TOPIC
            }

        if (items != null) {
            var hasHeader = false
            items.forEach { item ->
                if (!hasHeader && item.title?.startsWith(query, ignoreCase = true) == false) {
                    trueFavorites += BoardsRecyclerView.HeaderInfo(creator.searchHeader, true)
                    hasHeader = true
                }
                trueFavorites += BoardsRecyclerView.SearchResultTopicInfo(hasHeader).apply {
                    feedType = "topic"
                    remoteid = item.remoteid as String
                    title = item.title
                    customizationType = item.customizationType
                }
            }
        }
        return trueFavorites
    }

    private fun updateBoardsList(it: ArrayList<TopicInfo>) {
        setBoards(it)
    }

    /**
     * Drops the error and completes empty, so the text stream keeps running and the list keeps its
     * last contents.
     */
    private fun emptyOnError(it: Throwable): io.reactivex.ObservableSource<ArrayList<TopicInfo>> {
        return io.reactivex.Observable.empty()
    }

    /**
     * Shows the spinner, hides any failure view, then fetches recommended boards and favorites
     * before building the list.
     */
    private fun loadBoards() {
        loadingIndicator.visibility = View.VISIBLE
        loadFailedView?.hide()

        // Filled by the favorites callback before the boards are emitted, so onBoardsLoaded sees
        // the favorites fetched for the same emission.
        var userFavoritesList: List<Section> = emptyList()
        ViewUtils.applySchedulers(FlipboardManager.instance.user.fetchRecommendedBoards()
                .flatMap { boards -> combineBoardsWithFavorites(boards) { userFavorites -> userFavoritesList = userFavorites } })
                .doOnNext { boards -> onBoardsLoaded(boards, userFavoritesList) }
                .doOnComplete { onLoadFinished() }
                .doOnError { onLoadFailed(it) }
                .subscribe(EditionChangedEvent())
    }

    /**
     * For each recommended-boards emission, fetches favorites, reports them through onFavorites
     * and then emits the boards unchanged.
     */
    private fun combineBoardsWithFavorites(boards: RecommendedBoards, onFavorites: (List<Section>) -> Unit): io.reactivex.ObservableSource<RecommendedBoards> {
        return FavoritesRepository.fetchFavorites()
            .doOnNext {
                onFavorites.invoke(it.userFavorites)
            }
            .map { unwrapRecommendedBoards(boards) }
    }

    private fun unwrapRecommendedBoards(boards: RecommendedBoards): RecommendedBoards = boards

    private fun onBoardsLoaded(boards: RecommendedBoards, userFavoritesList: List<Section>) {
        recommendedBoards = boards
        // Favorites and the user's own sections together decide which topics are left out.
        buildBoardList(userFavoritesList + FlipboardManager.instance.user.sections)
    }

    private fun onLoadFinished() {
        loadingIndicator.visibility = View.GONE
        loadFailedView?.hide()
    }

    private fun onLoadFailed(it: Throwable) {
        loadingIndicator.visibility = View.GONE
        // A ViewStub inflates only once, so later failures reuse the stored holder; its retry
        // action calls loadBoards again.
        if (loadFailedView == null) {
            val inflated = loadingFailedViewStub.inflate()
            val onRetry: (View) -> Unit = { loadBoards() }
            loadFailedView = PackageItemViewHolder(inflated, onRetry)
        }
        loadFailedView?.show()
    }

    /**
     * Order: recommended topics with a header (skipped when logged out), editorial topics with a
     * header only if something precedes them, then the custom-board row. Titles in topics are
     * excluded from both groups.
     */
    private fun buildBoardList(topics: List<Section>) {
        val topicNames = topics.mapNotNull { it.topicName } // Topic names

        val boards = ArrayList<TopicInfo>()

        if (!loggedOut)
            recommendedBoards?.recommendedResults?.filter {
                !topicNames.contains(it.title)
            }?.let {
                if (it.isNotEmpty()) {
                    boards.add(BoardsRecyclerView.HeaderInfo(recommendedHeader))
                    boards += it
                }
            }

        recommendedBoards?.editorialResults?.filter {
            !topicNames.contains(it.title)
        }?.let {
            if (it.isNotEmpty()) {
                if (boards.isNotEmpty()) {
                    boards.add(BoardsRecyclerView.HeaderInfo(editorialHeader))
                }

                boards += it
            }
        }

        // The last row invites a custom board when the locale is supported and shows a login
        // prompt otherwise.
        boards += BoardsRecyclerView.CustomBoardInfo(title = if (FlipboardManager.instance.isTopicLocaleSupported()) createBoardText else loginPromptText)

        this.boardsData = boards
        // Clearing the text resets the icon through the watcher; the debounced empty query later
        // calls setBoards with the defaults again.
        sectionSearchBar.setText(null)
        setBoards(boardsData)
    }

    /**
     * Returns true only when a non-default list was showing and the field was cleared; otherwise
     * it leaves things alone.
     */
    private fun clearSearchText(): Boolean {
        if (!showingDefaultBoards) {
            sectionSearchBar.setText(null)
            return true
        }
        return false
    }

    private fun searchBoards(it: CharSequence): io.reactivex.ObservableSource<ArrayList<TopicInfo>> {
        // Whitespace-only input counts as empty; the defaults are restored directly and nothing is
        // emitted.
        val query = it.toString().trim()
        if (query.isNotEmpty()) {
            return FlipboardManager.instance.flapClient.searchSectionSeeMore(query, "vertical")
                .flatMap { combineSearchWithFavorites(query, this, it) }
                .onErrorResumeNext { error: Throwable ->
                    // Show nothing if something goes wrong
                    emptyOnError(error)
                }
        } else {
            setBoards(boardsData)
            return io.reactivex.Observable.empty()
        }
    }

    private fun onBoardsLoadedFromEvent(it: FavoritesRepository.FavoritesUpdate) {
        if (it is FavoritesRepository.FavoritesUpdate.Loaded) {
            buildBoardList(it.favoritesAndOptOuts.userFavorites + FlipboardManager.instance.user.sections)
        }
    }

    /**
     * Submits an enter usage event; the host decides when to call it.
     */
    fun submitEnterEvent() {
        UsageEventFactory.createEvent(UsageEvent.EventAction.enter).submit()
    }

    fun updateScrollProgress(y: Float) {
        if (y <= maskFadeStart) {
            // Mask alpha falls linearly to 0 at 0.2, e.g. y 0.1 gives (0.2 - 0.1) / 0.2 = 0.5.
            mask.alpha = (maskFadeStart - y) / maskFadeStart
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }

        // The field shows only at full progress; 0.999 allows for float rounding just below 1.
        if (y >= 0.999f) {
            sectionSearchBar.visibility = View.VISIBLE
        } else {
            sectionSearchBar.visibility = View.INVISIBLE
            // The keyboard is hidden only when the previous progress was also below 0.999, so the
            // first call after leaving full progress leaves it open.
            if (lastScrollProgress < 0.999f) {
                DimensionUtils.hideSoftKeyboard(activity)
            }
        }
        lastScrollProgress = y

        if (y >= iconFadeStart) {
            // Fades in from 0.75 to 1, e.g. y 0.875 gives 0.125 / 0.25 = 0.5.
            bottomLine.alpha = (y - iconFadeStart) / (1f - iconFadeStart)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // The icon is GONE when logged out, so it is never shown then.
        if (searchIcon.visibility != View.GONE) {
            if (y >= searchIconFadeStart) {
                // f runs from 0 at 0.9 to 1 at full progress, e.g. y 0.95 gives 0.5; it drives
                // both alpha and the slide through ViewUtils.interpolate.
                val f = (y - searchIconFadeStart) / (1f - searchIconFadeStart)
                searchIcon.translationX = ViewUtils.interpolate(f, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = f
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        // Reference identity: an equal list in a different instance counts as not showing
        // defaults.
        showingDefaultBoards = boardsList === boardsData
        // An empty list is replaced by the no-results row, and the list scrolls back to the top.
        this.boardsList.setBoards(if (boardsList.isEmpty()) emptyBoards else boardsList)
        this.boardsList.smoothScrollToPosition(0)
    }
}
