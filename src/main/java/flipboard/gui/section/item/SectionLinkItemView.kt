/*
 * Renders a feed item that links to another section: a tile image from the item's section, the
 * title, an optional author line, an optional description, a follow button and an action bar.
 * bindItem stores the item and fills every view, and onFinishInflate sets up the follow button
 * once, after the children exist. setOffset and setIsFullBleed both overwrite the content
 * container's padding, so whichever runs last decides the top inset. The follow button only gets
 * its target section, ad and feed id when the item carries a detail section link.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import res.DimenRes
import res.IdRes
import res.StringRes
import utils.StringUtils

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ItemView {
    /**
     * Set only by bindItem, so calling getItem before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private val image: FLMediaView by ViewBindings.bindView(this, IdRes.section_link_image)
    private val name: FLTextView by ViewBindings.bindView(this, IdRes.section_link_name)
    private val author: FLTextView by ViewBindings.bindView(this, IdRes.section_link_author)
    private val description: FLTextView by ViewBindings.bindView(this, IdRes.section_link_description)
    private val followButton: FollowButton by ViewBindings.bindView(this, IdRes.section_link_follow_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, IdRes.section_link_item_action_bar)
    private val contentContainer: ViewGroup by ViewBindings.bindView(this, IdRes.section_link_content_container)

    override fun setActionListener(actionId: Int, onClickListener: View.OnClickListener) {
        findActionView(actionId)?.setOnClickListener(onClickListener)
    }

    /**
     * Only action id 0 maps to a view, taken from the action bar. Any other id returns null, so
     * setActionListener does nothing for it.
     */
    fun findActionView(actionId: Int): View? {
        return when (actionId) {
            0 -> itemActionBar.getActionView(actionId)
            else -> null
        }
    }

    override fun setOffset(offset: Int): Boolean {
        // Sets the top inset and zeroes the other three sides. Returning true reports that the
        // offset was applied.
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun isDismissable() = true

    override fun getItem() = item

    override fun getView() = this

    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item

        ImageManager.createRequestBuilder(context)
                .image(item.section?.tileImage)
                .into(image)
        name.text = item.title
        if (item.authorDisplayName != null) {
            // The author name is inserted into a localized format string rather than shown bare.
            author.text = StringUtils.format(resources.getString(StringRes.section_link_author_format), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val sectionLink = item.detailSectionLink
        var bio: String? = null
        // The description comes from the item's section, so a missing section or a null
        // description hides the view.
        if (item.section != null) {
            bio = item.section.description
        }
        if (bio != null) {
            description.text = bio
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.centerFollowingButton(true)
        followButton.setInverted(true)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
        // With no detail section link, bindItem returns here, after the action bar is bound but
        // before the follow button gets a target.
        val targetSection = FlipboardManager.instance.user.getSectionByLink(sectionLink ?: return)
        val ad = item.flintAd
        if (ad != null) {
            // The ad's metric values are added to the target section before the section is handed
            // to the follow button.
            targetSection.addMetricValues(ad.metricValues)
        }
        followButton.section = targetSection
        followButton.ad = ad
        followButton.feedId = section.feedId
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.setFrom("section_item")
        // The follow button is shown only to users who are not logged in.
        followButton.visibility = if (!FlipboardManager.instance.user.isLoggedIn)
            View.VISIBLE else View.GONE
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Extra top padding applies only when full-bleed is requested on a phone. For example,
        // full-bleed on a tablet still gives 0.
        contentContainer.setPadding(0, if (isFullBleed && FlipboardManager.instance.isPhone())
            resources.getDimensionPixelSize(DimenRes.full_bleed_top_padding)
        else 0, 0, 0)
    }
}
