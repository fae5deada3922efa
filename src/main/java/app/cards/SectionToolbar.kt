package app.cards

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The bar above a phone section feed: back, the app button (when the screen was opened from
 * outside the app), the section title, follow, and the share, flip, compose, personalize and
 * overflow actions. The feed sets the click handlers; [bind] decides which actions the section
 * offers.
 */
class SectionToolbar(private val activity: FlipboardActivity) : LinearLayout(activity) {

    val backButton: ImageButton = actionButton(android.R.drawable.ic_menu_revert, R.string.section_toolbar_back)
    val flipboardButton: ImageButton = actionButton(android.R.drawable.ic_menu_agenda, R.string.section_toolbar_home)
    val sectionTitleView: TextView = TextView(activity).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(typeface, Typeface.BOLD)
        textSize = 17f
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER_VERTICAL
    }
    private val followButton = FollowButton(activity)
    val shareButton: ImageButton = actionButton(android.R.drawable.ic_menu_share, R.string.section_action_share)
    val flipButton: ImageButton = actionButton(android.R.drawable.ic_menu_add, R.string.section_toolbar_flip)
    val flipComposeButton: ImageButton = actionButton(android.R.drawable.ic_menu_edit, R.string.section_toolbar_compose)
    val personalizeButton: ImageButton = actionButton(android.R.drawable.ic_menu_manage, R.string.menu_customize)
    val overflowButton: ImageButton = actionButton(android.R.drawable.ic_menu_more, R.string.section_toolbar_more)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(backButton)
        addView(flipboardButton)
        addView(sectionTitleView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(followButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(shareButton)
        addView(flipButton)
        addView(flipComposeButton)
        addView(personalizeButton)
        addView(overflowButton)
    }

    private fun actionButton(icon: Int, description: Int) = ImageButton(activity).apply {
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = activity.getString(description)
    }

    /** Usage origin of the follow taps made here. */
    fun setNavFrom(navFrom: String) {
        followButton.from = navFrom
    }

    /**
     * Shows [section]'s title and the actions it offers. A subsection (with [parentSection])
     * follows and personalizes the parent; [sectionLinks] are its sibling subsections, and
     * [showHeader] tells whether the feed shows the section's own header, which then carries the
     * title instead of this bar.
     */
    fun bind(section: Section, parentSection: Section?, sectionLinks: List<ValidSectionLink>?, showHeader: Boolean) {
        val owner = parentSection ?: section
        sectionTitleView.text = if (parentSection != null && !sectionLinks.isNullOrEmpty()) "${owner.title} · ${section.title}" else section.title
        sectionTitleView.visibility = if (showHeader) View.INVISIBLE else View.VISIBLE
        flipboardButton.visibility = if (activity.openedExternally) View.VISIBLE else View.GONE
        val user = FlipboardManager.instance.user
        val signedIn = !user.isAnonymous()
        flipButton.visibility = if (signedIn) View.VISIBLE else View.GONE
        flipComposeButton.visibility = if (signedIn && section.isMagazine) View.VISIBLE else View.GONE
        personalizeButton.visibility = if (owner.canPersonalize) View.VISIBLE else View.GONE
        updateFollowState(owner)
    }

    /** Shows whether the user follows [section]; the follow button hides for unfollowable sections. */
    fun updateFollowState(section: Section) {
        if (section.isFollowable) {
            followButton.setSection(section)
            followButton.visibility = View.VISIBLE
        } else {
            followButton.visibility = View.GONE
        }
    }
}
