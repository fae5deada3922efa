/*
 * Runs the onboarding step where the user picks topics, then finishes first launch and opens the
 * home screen. Recommended boards are fetched off the main thread and fed to an inner adapter,
 * which lays them out as rows of four tappable tags through a BoardLayout. Tapping a tag toggles
 * it in the view model, which also keeps the set of topic ids shown so far, and the continue
 * button unlocks once three are picked. Continue and login both go through the account login
 * screen, and finishOnboarding follows the picked sections before the home activity replaces the
 * task.
 */
package flipboard.activities

import ai.ColorRes2
import ai.IdRes
import ai.LayoutRes
import ai.StringRes
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fj.FirstLaunchFlags
import flipboard.gui.IconButton
import flipboard.gui.ToastUtils
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardLayout
import flipboard.gui.section.FollowerCountFormatter
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.VideoBasePackageItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil
import app.feed.ui.TopicTagRowView
import utils.ViewUtils
import events.EditionChangedEvent
import app.experiments2.FtvHomeExperiment
import app.experiments2.NglExperiment
import app.feedui.BaseViewModel
import ads.nativead.logNonFatal
import ads.nativead.FirstLaunchHelper
import ads.nativead.OnboardingPrefs
import java.util.HashMap
import java.util.HashSet

open class TopicPickerActivity : FlipboardActivity() {

    private val loginButton: View by ViewBindings.bindView(this, IdRes.topic_picker_login_button)
    private val continueButton: IconButton by ViewBindings.bindView(this, IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView by ViewBindings.bindView(this, IdRes.topic_picker_legal_info)
    private val retryButton: View by ViewBindings.bindView(this, IdRes.topic_picker_retry_button)
    private val disabledColor by ViewBindings.bindColor(this, ColorRes2.button_disabled_tint)
    private val enabledColor by ViewBindings.bindColor(this, ColorRes2.button_enabled_tint)

    /**
     * One listener instance is shared by every tag view; it reads the topic from the view's tag,
     * so rebinding a row only needs to change the tag.
     */
    private val topicClickListener = View.OnClickListener { v -> onTopicClicked(v) }

    /**
     * Taken from ViewModelProvider so the picked and seen topics outlive configuration changes,
     * unlike the activity and its views.
     */
    private val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }
    override val pageName: String get() = "topic_picker"
    override fun createViewModel() = viewModel
    /**
     * Used as the nav_from value in every usage event, in the login launches and in the follow and
     * favorite calls.
     */
    protected open val navFrom: String get() = "firstlaunch"

    /**
     * The success argument only chooses the method value; the success field is set to 1 either
     * way.
     */
    private fun sendExitUsageEvent(success: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.method, if (success) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
        // Counts distinct topic ids bound into rows at least once, not the total number of topics
        // loaded.
        event.set(UsageEvent.CommonEventData.number_items, viewModel.seenTopicIds.size)
        event.set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    /**
     * Called from onCreate and again from the retry button; the retry button is hidden and the
     * loading row shown before each request.
     */
    private fun loadTopics(adapter: TopicAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE
        adapter.showLoading()
        ViewUtils.observeOnMain(loadRecommendedBoards())
            .doOnNext { topics -> onTopicsLoaded(adapter, topics) }
            .doOnError { error -> onTopicsLoadFailed(adapter, isRetry, error) }
            .subscribe(EditionChangedEvent())
    }

    /**
     * A null or empty list throws here, inside doOnNext, so the stream's error path and
     * onTopicsLoadFailed treat it like a failed request.
     */
    private fun onTopicsLoaded(adapter: TopicAdapter, topics: List<TopicInfo>?) {
        topics
            ?.takeIf { it.isNotEmpty() }
            ?.also { adapter.setTopics(it) }
            ?.also { adapter.showTopicsList() }
            ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
    }

    /**
     * Only the log message tells a first failure from a retry; each failure shows the retry button
     * again, which restarts loading with isRetry set.
     */
    private fun onTopicsLoadFailed(adapter: TopicAdapter, isRetry: Boolean, error: Throwable) {
        adapter.showHideAll()
        ToastUtils.showMessage(this, getString(StringRes.topics_load_failed))
        val errorMessage = if (isRetry)
            "No topics to display in multi-topic picker after retry"
        else
            "No topics to display in multi-topic picker"
        logNonFatal(IllegalStateException(errorMessage, error))
        retryButton.visibility = View.VISIBLE
        retryButton.setOnClickListener { v ->
            loadTopics(adapter, true)
        }
    }

    private fun updateContinueButton() {
        // The minimum is three picks; with one picked the label is formatted with 3 - 1 = 2 and
        // the button stays disabled.
        if (viewModel.selectedTopics.size < 3) {
            continueButton.text = getString(StringRes.topic_picker_select_more_format, 3 - viewModel.selectedTopics.size)
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(disabledColor.toInt())
        }
        else {
            continueButton.setText(StringRes.topic_picker_continue)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledColor.toInt())
        }
    }

    private fun getEditorialResults(boards: RecommendedBoards): List<TopicInfo> {
        return boards.editorialResults
    }

    /**
     * Reports an exit without an existing user, then opens login with skipping allowed; home opens
     * once that flow finishes.
     */
    private fun onContinueWithoutLoginClicked(v: View) {
        sendExitUsageEvent(false)
        showLoginThenContinue()
    }

    private fun onLoginClicked(v: View) {
        sendExitUsageEvent(true)
        // Opens login directly for an existing account; home is launched only on a successful
        // result, so a cancelled login leaves the picker open.
        AccountLoginActivity.launcher.startForResult(
            this,
            navFrom,
            startWithLogin = true,
            fromOnboarding = true,
            showWelcome = false,
            requestCode = 24242
        ) { result ->
            if (result.isSuccessful()) {
                launchHome(true)
            }
        }
    }

    private fun onTopicClicked(v: View) {
        // The tag is set in TopicRowHolder.bindRow, so this only works on views that have been
        // bound to a topic.
        val topic = v.tag as TopicInfo
        if (v.isSelected) {
            v.isSelected = false
            // Selections are keyed by remoteid, so the same topic shown in two places counts once.
            viewModel.selectedTopics.remove(topic.remoteid)
        }
        else {
            v.isSelected = true
            viewModel.selectedTopics[topic.remoteid] = topic
        }
        updateContinueButton()
    }

    /**
     * Only new users get sections followed and experiment eligibility set; existing users just
     * have first launch marked as done.
     */
    protected fun finishOnboarding(existingUser: Boolean) {
        if (!existingUser) {
            NglExperiment.run {
                setEligibleForExperiment725(true)
                isNglEnabled()
            }
            FtvHomeExperiment.run {
                isEligibleForExperiment = true
                shouldShowFtvHomeTab
            }

            FirstLaunchHelper.addFirstRunSections()
            val nearTheTopSections = mutableListOf<Section>()
            // With no picks this is -1, so no section gets the final flag below; with three picks
            // only index 2 passes true as the third argument.
            val lastIndex = viewModel.selectedTopics.size - 1
            // The index follows the HashMap's iteration order, not the order in which topics were
            // tapped, so that order decides which five sections are kept for favorites.
            val sectionList = viewModel.selectedTopics
                .map { topic -> Section(topic.value) }
                .also { sectionList ->
                    sectionList
                        .onEachIndexed { index, section ->
                            // only the first five picked sections are added as favorites
                            if (index < 5) {
                                nearTheTopSections.add(section)
                            }
                            FlipboardManager.instance.user
                                .followSection(section, true, index == lastIndex, navFrom, null, null)
                        }
                }
            FirstLaunchFlags.setTopicsPicked(true)

            val accountManager = FlipboardManager.instance.user
            // Logged-in new accounts are synced, logged-in older accounts only have the onboarding
            // state reset to 0, and logged-out users are synced and also get up to five favorites
            // added.
            if (accountManager.isLoggedIn()) {
                if (accountManager.isNewAccount()) {
                    SignInUtil.syncAfterOnboarding(navFrom)
                } else {
                    OnboardingPrefs.setOnboardingState(0)
                }
            }
            else {
                SignInUtil.syncAfterOnboarding(navFrom)

                if (nearTheTopSections.isNotEmpty()) {
                    FavoritesRepository
                        .addFavorites(nearTheTopSections, navFrom)
                        .subscribe(EditionChangedEvent())
                }
            }

            val recommendedSection = accountManager.coverStories
            // The followed sections are passed in as extraSections when the cover stories section
            // is updated.
            VideoBasePackageItem.updateSection(recommendedSection, true, false, extraSections = sectionList)
        }
        FlipboardManager.instance.setFirstLaunchDone()
    }

    /**
     * Onboarding state is finalized before home starts; NEW_TASK plus CLEAR_TASK removes the
     * picker and any earlier activities from the back stack.
     */
    protected open fun launchHome(existingUser: Boolean) {
        finishOnboarding(existingUser)
        val intent = LaunchActivity.newIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swipeBackEnabled = false
        setContentView(LayoutRes.topic_picker_activity)
        val topicAdapter = TopicAdapter().also { adapter ->
            findViewById<RecyclerView>(IdRes.topic_picker_list).apply {
                layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
                this.adapter = adapter
            }
        }

        continueButton.setOnClickListener { v -> onContinueWithoutLoginClicked(v) }
        loginButton.setOnClickListener { v -> onLoginClicked(v) }
        // Called before any topic loads so the button starts disabled with three picks still
        // needed.
        updateContinueButton()
        FollowerCountFormatter.bindLegalText(legalInfoTextView, navFrom)

        loadTopics(topicAdapter, false)

        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        enterEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        enterEvent.submit()
    }

    /**
     * The request is subscribed on the IO scheduler and reduced to editorialResults; subclasses
     * can override it to supply topics from another source.
     */
    protected open fun loadRecommendedBoards() = FlipboardManager.instance.let { fm ->
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(fm.flapClient.client.recommendedBoards))
            .map(::getEditorialResults)
    }

    /**
     * allowSkip lets the user continue without an account; whether that counts as an existing user
     * comes from the login result.
     */
    protected open fun showLoginThenContinue() {
        AccountLoginActivity.launcher.startForResult(
            this,
            navFrom,
            fromOnboarding = true,
            allowSkip = true,
            showWelcome = false,
            requestCode = 24242
        ) { result ->
            if (result.isFinished()) {
                launchHome(result.isExistingUser())
            }
        }
    }

    // region Adapter

    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The column count of 4 must match the one passed to TopicRowHolder, since each row item
         * fills that many tag views.
         */
        private val boardLayout = BoardLayout(this@TopicPickerActivity, 4)

        fun setTopics(mainListTopics: List<TopicInfo>) = boardLayout.updateTopics(mainListTopics)

        /**
         * Each state change rebuilds BoardLayout's item list, so the adapter refreshes everything
         * rather than single positions.
         */
        fun showHideAll() {
            boardLayout.setState(BoardLayout.State.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            boardLayout.setState(BoardLayout.State.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            boardLayout.setState(BoardLayout.State.TOPICS_LIST)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = boardLayout.items.size

        override fun getItemViewType(position: Int): Int = boardLayout.items[position].viewType

        /**
         * View type 1 gets the loading row; every other type is treated as a topic row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            1 -> LoadingHolder(parent)
            else -> TopicRowHolder(4)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Loading rows have nothing to bind, so only topic rows are bound.
            if (holder is TopicRowHolder)
                holder.bindRow(boardLayout.items[position] as BoardLayout.Item.TopicRow)
        }
    }

    private inner class TopicRowHolder(columnCount: Int) : RecyclerView.ViewHolder(TopicTagRowView(this@TopicPickerActivity, columnCount)) {

        private val topicTagViews = (itemView as TopicTagRowView).topicTagViews

        init {
            // Listeners are attached once when the holder is created; bindRow only swaps tags,
            // text and visibility as the holder is recycled.
            topicTagViews.forEach { topicTagView ->
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }

        /**
         * A row with fewer topics than columns hides the extra views, for example two topics in a
         * four-view row leaves views 2 and 3 empty and GONE.
         */
        fun bindRow(topicRow: BoardLayout.Item.TopicRow) {
            val items = topicRow.topics
            var index = 0
            topicTagViews.forEach { topicTagView ->
                if (index < items.size) {
                    val topic = items[index]
                    // Adding during bind is what fills the count of topics the user actually
                    // scrolled to.
                    viewModel.seenTopicIds.add(topic.remoteid)
                    topicTagView.tag = topic
                    topicTagView.setTopicText(topic.title)
                    // Selection is restored from the view model because recycled views would
                    // otherwise keep the state of their previous topic.
                    topicTagView.isSelected = viewModel.selectedTopics.containsKey(topic.remoteid)
                    topicTagView.visibility = View.VISIBLE
                }
                else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
                index++
            }
        }
    }

    /**
     * Inflated without attaching, since RecyclerView adds the item view to the parent itself.
     */
    private class LoadingHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_loading_item, parent, false)
    )

    // endregion

    protected class TopicPickerViewModel : BaseViewModel() {
        /**
         * Picked topics keyed by remoteid; finishOnboarding turns each value into a followed
         * Section.
         */
        val selectedTopics = HashMap<String, TopicInfo>()
        val seenTopicIds = HashSet<String>()
    }

    companion object {

        /**
         * Starts the picker with a plain intent and no extras, so navFrom keeps its default value.
         */
        fun start(context: Context) = context.startActivity(
            Intent(context, TopicPickerActivity::class.java))

    }
}
