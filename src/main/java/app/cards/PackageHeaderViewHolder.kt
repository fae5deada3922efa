/*
 * Binds a condensed package header card to an inflated header layout: title, linkified
 * description, optional circular author avatar, verified badge, author name and a follow button.
 * The author-container click listener is set once in init but reads packageHeader, so bind must
 * run before any tap or the lateinit property throws. Bind also resolves the author's Section
 * through the section service to decide whether the follow button appears. Every bind sets each
 * view's visibility or content again, so a recycled holder does not show the previous card's
 * avatar, badge or button.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.linkifySections
import res.ColorRes2
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager.createRequestBuilder
import utils.ViewUtils.resolveColor
import extensions.setTextOrGone as setOptionalText

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler)
    : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.header_condensed, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(IdRes.header_condensed_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.header_condensed_description)
    private val authorView = itemView.findViewById<TextView>(IdRes.header_condensed_author)
    private val avatarView = itemView.findViewById<FLMediaView>(IdRes.header_condensed_avatar)
    private val followButton = itemView.findViewById<FollowButton>(IdRes.header_condensed_follow_button)
    private val authorContainer = itemView.findViewById<LinearLayout>(IdRes.header_condensed_author_container)
    private lateinit var packageHeader: CondensedCoverItem

    init {
        authorContainer.setOnClickListener { onAuthorClick(it) }
    }

    private fun onAuthorClick(view: View) {
        // Does nothing when the header has no author link; otherwise it opens the link tagged with
        // "package_author".
        packageHeader.authorSectionLink?.let { actionHandler.openSectionLink(it, "package_author") }
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // The cast throws ClassCastException if this holder is bound to any other item type.
        packageHeader = packageItem as CondensedCoverItem

        titleView.text = packageHeader.title
        // A null description hides the view; otherwise section mentions become links in the
        // section link colour, and tapping one opens it.
        descriptionView.setOptionalText(packageHeader.description?.linkifySections(null,
                resolveColor(itemView.context, ColorRes2.section_link_color)) { actionHandler.openSectionLink(it) })

        val authorImage = packageHeader.authorImage
        // A missing image hides the avatar instead of leaving a recycled one visible.
        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            createRequestBuilder(itemView.context)
                    .asCircle()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(authorImage)
                    .into(avatarView)
        }

        // Only the end slot gets a drawable, and passing 0 there clears any badge left from a
        // previous bind.
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (packageHeader.verified) DrawableRes.verified_badge else 0, 0)

        val sectionLink = packageHeader.authorSectionLink
        authorView.text = sectionLink?.title

        // Yields null when there is no author link or the service finds no section for it, which
        // hides the follow button.
        val authorSection = sectionLink?.let { FlipboardManager.instance.sectionService.getSectionByLink(it) }
        // All three conditions must hold for the button to show; a section that hides following
        // keeps it gone.
        if (packageHeader.showHeader && authorSection != null && !authorSection.isFollowHidden()) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.section = authorSection
            // The feed id comes from the section being viewed, not from the author's section.
            followButton.feedId = section.feedId()
        } else {
            followButton.visibility = View.GONE
        }
    }
}
