/*
 * Displays a growing list of commentary authors in a RecyclerView and asks for more once the last
 * row is bound. Callers append pages through addContributors, which replaces the list with a
 * longer copy and redraws every row. onBindViewHolder picks an avatar tint from tabString, hands
 * the Commentary to ContributorViewHolder.bind, and calls the end-reached callback for the final
 * position. Each holder shows or hides its follow button depending on whether the author has a
 * section link, and a row click launches that author's section.
 */
package app.follow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.lazyDimen as bindDimen
import flipboard.gui.bindView as bindHolderView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section
import res.R
import utils.ViewUtils.resolveColor as colorOf

class ContributorListAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section
) : RecyclerView.Adapter<ContributorListAdapter.ContributorViewHolder>() {
    /**
     * Inflates its own row from parent and keeps parentSection so that follow actions can carry
     * that section's feedId.
     */
    class ContributorViewHolder(parent: ViewGroup, parentSection: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_contributor, parent, false)) {
        private val titleTextView: TextView by bindHolderView(R.id.title_text_view)
        private val subtitleTextView: TextView by bindHolderView(R.id.subtitle_text_view)
        private val avatarImageView: FLMediaView by bindHolderView(R.id.avatar_image_view)
        private val followButton: FollowButton by bindHolderView(R.id.follow_button)
        private val avatarSize by bindDimen(R.dimen.section_avatar_size)
        private val iconSize by bindDimen(R.dimen.section_avatar_icon_size)
        private val section: Section = parentSection
        fun bind(commentary: Commentary, avatarTint: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            val imageUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            FollowerCountFormatter.loadImage(itemView.context, null, imageUrl, avatarImageView, avatarSize, iconSize, avatarTint)
            // Only authors with a section link get a visible follow button and a click action;
            // otherwise both are cleared, so a recycled row never keeps the previous author's
            // button or listener.
            commentary.findAuthorSectionLink()?.also { link ->
                followButton.visibility = View.VISIBLE
                followButton.setFrom("group_member_list")
                val memberSection = Section(link)
                followButton.setSection(memberSection)
                followButton.feedId = section.feedId
                itemView.setOnClickListener { openMemberList(memberSection, itemView) }
            } ?: run {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun openMemberList(memberSection: Section, memberView: View) {
            SectionLauncher.factory.fromSection(memberSection).startSection(itemView.context, "group_member_list")
        }
    }

    private var contributors: List<Commentary> = emptyList()
    private var onEndReached: () -> Unit = {}

    fun addContributors(contributorList: List<Commentary>) {
        // Concatenation builds a new list and does not drop duplicates; appending 10 entries to 20
        // existing ones gives 30 rows, all rebound by notifyDataSetChanged.
        contributors = contributors + contributorList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent, parentSection)
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        val avatarTintColor = colorOf(activity,
            if(tabString == "experts") R.color.text_dark_gray else R.color.feed_item_border)
        holder.bind(contributors[position], avatarTintColor)
        // Fires whenever the last row is bound, including a rebind after scrolling back, so with
        // 20 contributors each bind of position 19 triggers it; the callback must tolerate
        // repeated calls.
        if (position == contributors.size - 1) {
            onEndReached()
        }
    }

    fun setOnEndReached(onEndReached: (() -> Unit)?) {
        // Passing null installs a no-op, so onBindViewHolder can call the callback
        // unconditionally.
        this.onEndReached = onEndReached ?: {}
    }
}
