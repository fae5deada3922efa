/*
 * Builds the header row for a topic section: it inflates a layout, wires the back, follow,
 * personalize and overflow controls, and fills in the title, the follower count and a subsection
 * tab bar. The constructor subscribes to the user event bus for FollowingChanged events.
 * bindSection stores the section being shown, so those events refresh the follow controls only
 * when the remoteId matches. updateFollowState serves both bind time and those events, and it
 * makes at most one of the personalize and follow buttons visible.
 */
package topicheader

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import extensions.bindTo
import ads.nativead.formatHeadline
import extensions.findActivity as getActivity
import flipboard.gui.FollowButton
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.VideoBasePackageItem
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.AppSettings as User
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import extensions.observeOnMain
import extensions.setTextOrGone as setVisibleTextOrGone
import app.feed.ui.PersonalizeTopicDialog
import app.feed.ui.TopicCustomizeSheet
import rx.ObserverAdapter
import reactive.ResultWrapper
import app.quaravan.QuaraVanSectionHolder.SavedState

class TopicHeaderView(context: Context) : ConstraintLayout(context) {

    private val tagText: TextView
    private val followerCountText: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar

    /**
     * Set by bindSection and null before then, so onFollowingChanged compares incoming ids against
     * null until the header is bound.
     */
    private var section: Section? = null

    init {
        // Inflates into this view, so the findViewById calls below find the layout's children. The
        // inflation has to come before those calls.
        LayoutInflater.from(context).inflate(R.layout.topic_header_view, this)

        // Back button
        findViewById<View>(R.id.topic_header_back_button)
            .setOnClickListener { handleBackClick(it) }

        tagText = findViewById(R.id.topic_header_tag)
        followerCountText = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // Follow state listener
        User.eventBus
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMain()
            .doOnNext { onFollowingChanged(it) }
            .subscribe(ObserverAdapter())
    }

    private fun handleBackClick(view: View) {
        getActivity().onBackPressed()
    }

    /**
     * Matching is by remoteId, and the event's own section, not the stored one, is passed to
     * updateFollowState.
     */
    private fun onFollowingChanged(event: FollowingChanged) {
        if (this.section?.remoteId == event.section.remoteId) {
            updateFollowState(event.section)
        }
    }

    /**
     * Casts the wrapped value to Metric. A null value gives an empty string, which
     * setFollowerCountText hands to setVisibleTextOrGone.
     */
    private fun formatFollowerCount(result: ResultWrapper<*>): String =
        (result.value as Metric?)
            ?.let { FollowerCountFormatter.format(context, it) }
            ?: ""

    private fun setFollowerCountText(s: String?) {
        followerCountText.setVisibleTextOrGone(s)
    }

    private fun onPersonalizeClicked(sectionForHeader: Section, view: View) {
        TopicCustomizeSheet.show(
            getActivity(),
            sectionForHeader,
            UsageEvent.MethodEventData.personalize,
            "layout_nav_bar"
        ) {
            // The sheet's callback gets a Boolean, and only true opens the personalize dialog for
            // the same section and nav label.
            if (it) {
                PersonalizeTopicDialog.show(getActivity(), sectionForHeader, "layout_nav_bar")
            }
        }
    }

    private fun onOverflowClick(
        section: Section,
        section1: Section?,
        list: List<ValidSectionLink>?,
        onSubsectionClick: ((ValidSectionLink) -> Unit)?,
        view: View
    ) {
        // Passes both sections and the subsection list through unchanged, so the overflow menu
        // also sees section1 when it is null.
        VideoBasePackageItem(
            getActivity(),
            section,
            section1,
            list,
            onSubsectionClick
        ).show()
    }

    /**
     * Both buttons require the section to be followable and following not disabled for the user.
     * If personalizing is also possible, the personalize button shows; otherwise the follow button
     * does. For example, a followable, personalizable section with personalizing disabled shows
     * the follow button and hides the personalize button.
     */
    private fun updateFollowState(section: Section) {
        val user = FlipboardManager.instance.user
        val followable = section.isFollowable(user)
        val showFollowControls = followable && !user.isFollowDisabled
        personalizeButton.visibility =
            if (showFollowControls && section.isPersonalizable && !user.isPersonalizeDisabled) View.VISIBLE
            else View.GONE
        followButton.visibility =
            if (showFollowControls && (!section.isPersonalizable || user.isPersonalizeDisabled)) View.VISIBLE
            else View.GONE
        // Only a visible follow button gets a section. It prefers the user's own copy found by
        // remoteId and falls back to the passed section.
        if (followButton.visibility == View.VISIBLE) {
            val resolved = user.findSection(section.remoteId) ?: section
            followButton.section = resolved
            followButton.feedId = resolved.remoteId
        }
    }

    /**
     * The title, follow state and personalize action use section1 when it is given. The
     * header-view flag and the subsection bar always use section, and the overflow menu receives
     * both.
     */
    fun bindSection(
        section: Section,
        section1: Section?,
        navFrom: String,
        list: List<ValidSectionLink>?,
        savedState: SavedState?,
        onSubsectionClick: ((ValidSectionLink) -> Unit)?
    ) {
        // The header shows section1 when it is given
        val sectionForHeader = section1 ?: section
        // Stored so that later FollowingChanged events are matched against the section the header
        // shows.
        this.section = sectionForHeader

        tagText.text = sectionForHeader.title?.formatHeadline()
        // The follower metric arrives asynchronously. It is mapped to text and applied on the main
        // thread.
        sectionForHeader.getMetric("follower")
            .map { formatFollowerCount(it) }
            .observeOnMain()
            .subscribe { setFollowerCountText(it) }

        followButton.from = navFrom

        personalizeButton.setOnClickListener { view ->
            onPersonalizeClicked(
                sectionForHeader,
                view
            )
        }
        // Sets visibility at bind time; later matching follow events run the same logic again.
        updateFollowState(sectionForHeader)

        overflowButton.setOnClickListener { view ->
            onOverflowClick(
                section,
                section1,
                list,
                onSubsectionClick,
                view
            )
        }

        // Initialize subsection tabs
        subsectionsBar.setHeaderViewVisible(section.hasHeaderView)
        // The bar appears only when both the list and the callback are non-null. If either is
        // missing, the bar is hidden. Tabs are keyed by section.remoteId, not by the header's
        // section.
        if (list != null && onSubsectionClick != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bind(
                list, section.remoteId,
                savedState
            ) { onSubsectionClick(it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
