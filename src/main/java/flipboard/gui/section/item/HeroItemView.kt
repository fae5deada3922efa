/*
 * Renders a feed item as a large hero card: the constructor inflates the layout once and caches
 * its child views, and bindItem fills them from a FeedItem and wires the click handlers. A
 * section-actions button appears only when homeCarouselCover is set and the section is
 * customizable, dynamic or a favorite; tapping it goes to a companion helper that picks a menu by
 * section kind. Tapping the publisher row opens the author's section, and the overflow button
 * opens the item detail. homeCarouselCover is read only inside bindItem, so it must be set before
 * binding.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import ads.nativead.AuthorLinks
import helpers.activity
import menus.CoverMenu
import app.feed.ui.MagazineMenu
import app.feed.ui.TopicCustomizeSheet
import res.R
import utils.ViewUtils

class HeroItemView
/**
 * Create a view for a feed item.
 *
 * @param context the Context the view is running in.
 */
constructor(context: Context) : ConstraintLayout(context), ItemView {
    // Inflating with this view as the root attaches the layout to it and returns the root, so this
    // field refers to the HeroItemView itself.
    private val heroLayout: View
    private val heroImage: FLMediaView
    private val sectionActions: ImageView
    private val heroTitle: TextView
    private val headerDetailContainer: View
    private val itemType: TextView
    private val publisherDetailContainer: View
    private val publisherAvatar: FLMediaView
    private val curatorName: TextView
    private val overflowButton: View

    // Checked only in bindItem; changing it later has no effect until the next bind.
    var homeCarouselCover = false

    // Assigned only by a bind whose item and section are both non-null; getItem throws
    // UninitializedPropertyAccessException before that.
    private lateinit var feedItem: FeedItem

    init {
        val inflater = LayoutInflater.from(context)
        heroLayout = inflater.inflate(R.layout.storyboard_hero_item_view, this)
        heroImage = heroLayout.findViewById(R.id.storyboard_hero_item_image)
        sectionActions = heroLayout.findViewById(R.id.storyboard_hero_item_section_actions)
        heroTitle = heroLayout.findViewById(R.id.storyboard_hero_item_title)
        headerDetailContainer = heroLayout.findViewById(R.id.storyboard_hero_item_header_detail_container)
        itemType = headerDetailContainer.findViewById(R.id.franchise_carousel_item_type)
        publisherDetailContainer = heroLayout.findViewById(R.id.storyboard_hero_item_publisher_detail_container)
        publisherAvatar = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        curatorName = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)
        overflowButton = heroLayout.findViewById(R.id.storyboard_hero_item_action_bar_overflow)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    // Listeners passed here are ignored; every click handler is wired inside bindItem.
    override fun setActionListener(actionId: Int, listener: View.OnClickListener) {}

    override fun getView(): HeroItemView {
        return this
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    override fun isDismissable(): Boolean {
        return false
    }

    /**
     * Bind & render a [FeedItem].
     */
    override fun bindItem(carouselSection: Section?, section: Section?, item: FeedItem?) {
        // Returning early leaves whatever a previous bind rendered in place, because no view is
        // reset first.
        if (item == null || section == null) {
            // The item or section is not available (yet), do not render.
            return
        }
        this.feedItem = item
        // The hero image comes from the tile image of the item's section, not from the item's own
        // image; the media view is hidden when there is none.
        val imageUrl = item.section?.tileImage
        if (imageUrl != null) {
            ImageManager.createRequestBuilder(context).image(imageUrl).intoMedia(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }

        // The carousel's section, when given, takes precedence over the item's section when
        // deciding on and routing section actions.
        val realSection = carouselSection ?: section
        if (homeCarouselCover && (realSection.isCustomizable() || realSection.meta.dynamicFeed || FlipboardManager.instance.user.isFavorite(realSection))) {
            sectionActions.visibility = View.VISIBLE
            // Because && binds tighter than ||, the isCover check applies only to topic groups: a
            // topic or topic feed gets the topic icon even if it is a cover, while a topic group
            // that is a cover gets the section icon.
            if (realSection.isTopic() || realSection.isTopicFeed() || realSection.isTopicGroup() && !realSection.isCover()) {
                sectionActions.setImageResource(R.drawable.topic_actions_icon)
                sectionActions.setBackgroundResource(R.drawable.selectable_circle)
            } else {
                sectionActions.setImageResource(R.drawable.section_actions_icon)
            }
            // The clicked view is passed as the anchor for the dynamic-feed opt-out popup.
            sectionActions.setOnClickListener { ellipsis ->
                showOverflowMenu(realSection, sectionActions, ellipsis)
            }
        } else {
            sectionActions.visibility = View.GONE
        }
        heroTitle.text = item.title

        val magItemAuthor = AuthorLinks.buildAuthorSectionLink(item)

        // Zero means no drawable in the compound-drawable call below, so unverified authors get no
        // badge.
        var icon = 0
        if (item.verifiedType != null) {
            icon = R.drawable.verified_badge
        }

        // The relative end slot puts the badge after the name in left-to-right layouts and before
        // it in right-to-left ones.
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0)
        ViewUtils.setTextOrGone(curatorName, item.authorDisplayName)
        publisherDetailContainer.setOnClickListener { view ->
            openAuthorSection(magItemAuthor, this, view)
        }
        val authorImage = item.authorImage
        if (authorImage != null) {
            ImageManager.createRequestBuilder(context)
                .originalSize()
                .image(authorImage)
                .intoMedia(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // The type label is always the generic article string, whatever the item is.
        ViewUtils.setTextOrGone(itemType, context.getText(R.string.article))

        overflowButton.setOnClickListener { view ->
            openItemDetail(this, item, section, view)
        }
    }

    companion object {
        /**
         * Branch order matters: a dynamic feed gets the opt-out menu even if it is also a magazine
         * or cover. A section matching no branch, for example a favorite that is not a magazine,
         * cover or topic, does nothing when tapped.
         */
        private fun showOverflowMenu(section: Section, anchor: ImageView, view: View) {
            if (section.meta.dynamicFeed) {
                showOptOutMenu(anchor.context, view, section)
            } else if (section.isMagazine()) {
                val activity = anchor.activity
                val user = FlipboardManager.instance.user
                // The magazine object is looked up on the current user by the section's magazine
                // target before it is handed to the menu.
                val magazine = user.getMagazine(section.meta.magazineTarget)
                MagazineMenu.show(activity, section, magazine,
                        UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            } else if (section.isCover()) {
                CoverMenu.show(anchor.activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isTopic() || section.isTopicFeed() || section.isTopicGroup()) {
                TopicCustomizeSheet.show(anchor.activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }

        /**
         * Show overflow menu for dynamic carousel items.
         */
        private fun showOptOutMenu(context: Context, anchor: View, section: Section) {
            val menu = OverflowMenu(context, anchor)
            menu.addMenuItem(R.string.section_action_dynamic_feed_opt_out) {
                FavoritesRepository.optOutCarouselFavorite2(section).subscribe(EditionChangedEvent())
            }
            menu.show()
        }

        private fun openAuthorSection(authorSectionLink: ValidSectionLink, heroItem: HeroItemView, view: View) {
            val launcher: SectionLauncher = SectionLauncher.fromValidLink(authorSectionLink)
            // The launch is tagged with "sectionLink" as its navigation source.
            launcher.startSection(heroItem.context, "sectionLink")
        }

        private fun openItemDetail(heroItem: HeroItemView, item: FeedItem, section: Section?, view: View) {
            // This requires the view to be hosted by a FlipboardActivity; any other context makes
            // the cast throw ClassCastException.
            val activity = heroItem.context as FlipboardActivity
            SectionNavigator.openDetail(activity, heroItem.getView(), item, section,
                showFlip = true, showShare = true, showSave = true)
        }
    }
}
