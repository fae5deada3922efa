/*
 * Binds a section cover header into a card: the constructor inflates the layout and caches its
 * child views, and bind fills the header image, title, author row, follow button, disclaimer and
 * description from the header and the FeedItem behind its cover item. Taps on the author row and
 * on section links inside the description go to the supplied ActionHandler. The author click
 * listener reads the header stored by bind, so bind has to run before the row is tapped.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.buildAuthorAttribution
import ads.nativead.linkifySections
import app.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import utils.ViewUtils

/**
 * Each instance inflates its own package_header layout against the parent without attaching it, so
 * the RecyclerView stays in charge of attaching it.
 */
class PackageHeaderViewHolder2(parent: ViewGroup, private val actionHandler: ActionHandler) : SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val imageAttribution: TextView = itemView.findViewById(R.id.package_header_image_attribution)
    private val titleView: TextView = itemView.findViewById(R.id.package_header_title)

    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestampView: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val disclaimerView: TextView = itemView.findViewById(R.id.package_header_disclaimer_text_view)
    private val disclaimerDivider: View = itemView.findViewById(R.id.package_header_disclaimer_divider)
    private val bracketTopLeft: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val bracketBottomRight: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Set on each bind; reading it earlier, as a tap before the first bind would, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: SectionCoverHeader


    init {
        authorContainer.setOnClickListener { onAuthorClicked(it) }
    }

    /**
     * Opens the author's section with the "package_author" origin, and does nothing when the
     * header has no author section link.
     */
    private fun onAuthorClicked(v: View) {
        if (packageHeader.authorSectionLink != null) {
            actionHandler.openSectionLink(packageHeader.authorSectionLink!!, "package_author")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any item other than a SectionCoverHeader makes this cast throw ClassCastException.
        packageHeader = packageItem as SectionCoverHeader
        val context = itemView.context
        if (packageHeader.image == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).validImage(packageHeader.image).into(headerImage)
            imageAttribution.visibility = View.VISIBLE
            val attribution = packageHeader.attribution
            // A null attribution yields null text rather than a formatted string, and
            // setTextOrGone then decides the caption's visibility.
            val attributionText = if (attribution == null) null else context.getString(R.string.attribution_text, attribution)
            ViewUtils.setTextOrGone(imageAttribution, attributionText)
            val params = imageContainer.layoutParams as ViewGroup.MarginLayoutParams
            // Reads the visibility that setTextOrGone left. With attribution text the caption sits
            // directly under the image and the margin is 0. Without it the image keeps
            // default_padding below it.
            params.bottomMargin = if (imageAttribution.visibility == View.VISIBLE) 0 else context.resources.getDimensionPixelSize(R.dimen.default_padding)
            imageContainer.layoutParams = params
        }
        titleView.text = packageHeader.title
        if (packageHeader.authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE

            ImageManager.createRequestBuilder(context).originalSize().placeholderRes(R.drawable.avatar_drawable)
                            .validImage(packageHeader.authorImage).into(avatarView)
        }
        val item = packageHeader.coverItem.legacyItem as FeedItem
        // A resource id of 0 clears the end drawable, so a recycled view loses the badge when the
        // item is not verified.
        val verifiedBadge = if (item.verifiedType != null) R.drawable.verified2 else 0
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedBadge, 0)
        val primaryColor = ViewUtils.resolveColor(context, R.attr.brand_primary)
        ViewUtils.setTextOrGone(authorView, item.buildAuthorAttribution(context, primaryColor, FlipboardManager.instance.medium, null))
        // The timestamp is hidden on every bind.
        timestampView.visibility = View.GONE

        // Null when the item has no author section link or the user's lookup finds no matching
        // section.
        val authorSection = item.authorSectionLink?.let { FlipboardManager.instance.user.findSection(it) }

        // The follow button needs the title flag, a resolved author section and following allowed.
        // Any failing condition hides it, which also resets a recycled view.
        if (packageHeader.isShowTitle && authorSection != null && !authorSection.isFollowDisabled()) {
            followButton.visibility = View.VISIBLE
            followButton.setFrom("package_author")
            followButton.section = authorSection
            followButton.setFeedId(section.getFeedId())

        } else {
            followButton.visibility = View.GONE
        }
        var s = packageHeader.description
        if (section.hasDisclaimer()) {
            // A description that already contains the disclaimer text hides the separate
            // disclaimer and its divider.
            val shouldHide = s != null && s.contains(disclaimerView.text)
            if (shouldHide) {
                disclaimerView.visibility = View.GONE
                disclaimerDivider.visibility = View.GONE
            } else {
                disclaimerView.visibility = View.VISIBLE
                disclaimerDivider.visibility = View.VISIBLE
                // Cut the disclaimer out of the description, it is shown in its own view
                val index = s?.indexOf(disclaimerView.text.toString())
                if (index != null && index >= 0) {
                    s = s?.substring(0, index)?.trim()
                }
            }
        } else {
            disclaimerView.visibility = View.GONE
            disclaimerDivider.visibility = View.GONE
        }

        // A null description gives null here. Links in the text open through openSectionLink
        // without the package_author origin.
        val descriptionChars = s?.linkifySections(
            onSectionClick = {
                actionHandler.openSectionLink(it)
            },
            color = ViewUtils.resolveColor(context, R.color.anchor_text_color),
            validSections = null
        )
        ViewUtils.setTextOrGone(subtitleView, descriptionChars)
        // The brackets are shown only when isShowDescription is false.
        val isShowPackageDescription = !packageHeader.isShowDescription
        bracketTopLeft.visibility = if (isShowPackageDescription) View.VISIBLE else View.GONE
        bracketBottomRight.visibility = if (isShowPackageDescription) View.VISIBLE else View.GONE
    }
}
