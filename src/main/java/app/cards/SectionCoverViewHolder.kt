/*
 * Binds a carousel cover item whose first three sorted items become one large main story and two
 * smaller side stories. The constructor decides once, from the section, whether the logo and the
 * section actions button show. bind() fills every view for the current item and stores the items
 * that the click handlers read later. The main layout and the inner small holder both use
 * bindDetail to switch between storyboard details and the paywall indicator. The click handlers
 * read lateinit fields, so they work only after bind has run at least once.
 */
package app.cards

import ads.nativead.ActionHandler
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.R
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import utils.ViewUtils

/**
 * A view holder for section cover items.
 */
class SectionCoverViewHolder(
        parent: ViewGroup,
        overrideSection: Section?,
        section: Section,
        private val actionHandler: ActionHandler
) : SectionItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.section_cover_layout, parent, false)
) {

    private val logoView = itemView.findViewById<View>(R.id.section_logo)
    private val sectionActionsView = itemView.findViewById<ImageView>(R.id.section_actions)
    private val mainItemView = itemView.findViewById<View>(R.id.main_item)
    private val mainImageView =
        itemView.findViewById<FLMediaView>(R.id.main_item_image)
    private val mainVideoIconView = itemView.findViewById<View>(R.id.main_item_video_icon)
    private val mainPlaybackDurationView =
        itemView.findViewById<TextView>(R.id.main_item_playback_duration)
    private val mainTitleView =
        itemView.findViewById<TextView>(R.id.main_item_title)
    private val mainPublisherAvatarView =
        itemView.findViewById<FLMediaView>(R.id.main_item_publisher_avatar)
    private val mainPublisherNameView =
        itemView.findViewById<TextView>(R.id.main_item_publisher_name)
    private val mainOverflowView = itemView.findViewById<View>(R.id.main_item_overflow)
    private val paywallIndicatorView = itemView.findViewById<PaywallIndicatorView>(R.id.main_item_paywall_indicator)
    private val mainDetailView = itemView.findViewById<View>(R.id.main_item_detail)
    private val itemTypeView = mainDetailView.findViewById<TextView>(R.id.item_type_view)
    private val curatedByView = itemView.findViewById<View>(R.id.main_item_curated_by)
    /**
     * Two side-slot holders, each wrapping one sub-view of the inflated layout and calling this
     * holder's actionHandler.
     */
    private val leftItemHolder = SmallItemViewHolder(itemView.findViewById(R.id.left_item))
    private val rightItemHolder = SmallItemViewHolder(itemView.findViewById(R.id.right_item))

    /**
     * Assigned on every bind; a click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: PackageItemInfo

    init {
        // When overrideSection is given, it replaces section for every header decision below.
        val actualSection = overrideSection ?: section
        logoView.visibility = if (actualSection.isCurated) View.VISIBLE else View.GONE
        // The actions button hides only when the section is not owned, not a dynamic feed and not
        // followed by the user; any one of these shows it.
        if (!actualSection.isOwned && !actualSection.metadata.dynamicFeed && !FlipboardManager.instance.user.isFollowing(actualSection)) {
            sectionActionsView.visibility = View.GONE
        } else {
            sectionActionsView.visibility = View.VISIBLE
            // && binds tighter than ||, so this reads curated OR featured OR (boxed AND not
            // local); those sections get the white icon on a round white background, the others
            // the plain icon.
            if (actualSection.isCurated || actualSection.isFeatured || actualSection.isBoxed && !actualSection.isLocal) {
                sectionActionsView.setImageResource(R.drawable.icon_white_more)
                sectionActionsView.setBackgroundResource(R.drawable.white_round)
            } else {
                sectionActionsView.setImageResource(R.drawable.icon_more)
            }
            // The listener is attached only when the button is visible.
            sectionActionsView.setOnClickListener(this::onSectionActionsClicked)
        }
        mainItemView.setOnClickListener(this::onMainItemClicked)
        mainPublisherAvatarView.setOnClickListener(this::onMainPublisherClicked)
        mainOverflowView.setOnClickListener(this::onMainOverflowClicked)
        paywallIndicatorView.setOverlay(true);
    }

    private fun onSectionActionsClicked(view: View) {
        actionHandler.openSectionActions(view, "home_carousel")
    }

    private fun onMainItemClicked(view: View) {
        actionHandler.openItem(mainItem.item, itemView, "layout")
    }

    private fun onMainPublisherClicked(view: View) {
        // Does nothing when the main item has no author section link.
        mainItem.authorSectionLink?.let { actionHandler.openSectionLink(it) }
    }

    private fun onMainOverflowClicked(view: View) {
        // legacyItem is cast to FeedItem; any other type throws ClassCastException.
        actionHandler.showOverflow((mainItem.item.legacyItem as FeedItem), view, itemView, true, true, true)
    }

    override fun bind(packageItem: BasePackageItem, section: Section) {
        // Throws ClassCastException unless the item is a CarouselCoverItem; after this line
        // packageItem is smart-cast to that type.
        packageItem as CarouselCoverItem
        // Needs at least three sorted items, each a PackageItemInfo: index 0 is the main story, 1
        // the left one and 2 the right one; fewer items throw IndexOutOfBoundsException.
        mainItem = packageItem.sortedItems[0] as PackageItemInfo
        val leftItem = packageItem.sortedItems[1] as PackageItemInfo
        val rightItem = packageItem.sortedItems[2] as PackageItemInfo
        val context = itemView.context

        ImageManager.createRequestBuilder(context)
                .validImage(mainItem.image)
                .into(mainImageView)

        mainVideoIconView.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE

        ViewUtils.setTextOrGone(mainPlaybackDurationView, mainItem.durationText)

        ViewUtils.setTextOrGone(mainTitleView, mainItem.title)

        // Storyboards use the item's own author image; other items use the image of the author's
        // section link, so a missing link also hides the avatar.
        val authorImage =
            (if (mainItem.isStoryboard) mainItem.authorImage else mainItem.authorSectionLink?.image)
        if (authorImage != null) {
            mainPublisherAvatarView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .validImage(authorImage)
                    .placeholderRes(R.drawable.author_avatar_placeholder_carousel)
                    .originalSize()
                    .into(mainPublisherAvatarView)
        } else {
            mainPublisherAvatarView.visibility = View.GONE
        }

        mainPublisherNameView.text = mainItem.authorName
        // The start drawable marks high-quality items and the end drawable marks items with a
        // verifiedType; 0 leaves that slot empty.
        mainPublisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (mainItem.isHighQuality) R.drawable.agg_nameplate_quality_control else 0,
                0,
                if ((mainItem.item.legacyItem as FeedItem).verifiedType != null) R.drawable.agg_check else 0,
                0
        )

        leftItemHolder.bind(leftItem)
        rightItemHolder.bind(rightItem)

        // The main layout passes null for the storyboard image, so bindDetail shows no storyboard
        // picture here.
        bindDetail(mainItem, mainDetailView, curatedByView, null, itemTypeView, paywallIndicatorView)
    }

    /**
     * Declared inner so its handlers can reach the outer actionHandler; one instance per side
     * slot, reused across binds.
     */
    private inner class SmallItemViewHolder(val rootView: View) {

        private val imageView = rootView.findViewById<FLMediaView>(R.id.image)
        private val videoIconView = rootView.findViewById<View>(R.id.video_icon)
        private val durationView = rootView.findViewById<TextView>(R.id.duration)
        private val titleView = rootView.findViewById<TextView>(R.id.title)
        private val publisherView = rootView.findViewById<TextView>(R.id.publisher)
        private val overflowView = rootView.findViewById<View>(R.id.overflow)
        private val curatedByView = rootView.findViewById<View>(R.id.curated_by_icon)
        private val paywallView = rootView.findViewById<PaywallIndicatorView>(R.id.paywall_indicator)
        private val itemTypeDetailView = rootView.findViewById<View>(R.id.item_type_detail)
        private val itemTypeView = itemTypeDetailView.findViewById<TextView>(R.id.item_type_view)
        private val storyboardImageView = rootView.findViewById<FLMediaView>(R.id.storyboard_image)

        /**
         * Set in bind; the click handlers depend on bind having run first.
         */
        private lateinit var item: PackageItemInfo

        init {
            rootView.setOnClickListener(this::onItemClicked)
            overflowView.setOnClickListener(this::onOverflowClicked)
            paywallView.setUseSmallVariant(true);
        }

        private fun onItemClicked(view: View) {
            actionHandler.openItem(item.item, view, "layout")
        }

        private fun onOverflowClicked(view: View) {
            actionHandler.showOverflow(item.item.legacyItem as FeedItem, view, rootView, true, true, true)
        }

        fun bind(item: PackageItemInfo) {
            this.item = item
            val context = rootView.context

            titleView.text = item.title

            val imageUrl = item.image
            // The image area shows only for non-storyboard items that have an image; otherwise the
            // image, video icon and duration hide and the title may use 6 lines instead of 3.
            if (imageUrl != null && !item.isStoryboard) {
                imageView.visibility = View.VISIBLE
                videoIconView.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                ViewUtils.setTextOrGone(durationView, item.durationText)
                titleView.maxLines = 3
                ImageManager.createRequestBuilder(context)
                    .validImage(item.image)
                    .into(imageView)
            } else {
                imageView.visibility = View.GONE
                videoIconView.visibility = View.GONE
                durationView.visibility = View.GONE
                titleView.maxLines = 6
            }


            // Each branch sets both the style and the color, because the view is reused across
            // items and would otherwise keep the previous item's look. The color is set after
            // setTextAppearance, which can apply a text color from the style. Storyboards get
            // white text; other items get the theme's section title color.
            if (item.isStoryboard) {
                TextViewCompat.setTextAppearance(titleView, R.style.SectionCoverCarousel_SmallItem_Title_Storyboard)
                titleView.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherView, R.style.SectionCoverCarousel_SmallItem_Publisher_Storyboard)
                publisherView.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.SectionCoverCarousel_SmallItem_Title)
                titleView.setTextColor(ViewUtils.resolveColor(context, R.attr.attribute_section_title))
                TextViewCompat.setTextAppearance(publisherView, R.style.SectionCoverCarousel_SmallItem_Publisher)
                publisherView.setTextColor(ViewUtils.resolveColor(context, R.attr.attribute_section_title))
            }
            publisherView.text = item.authorName
            publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (item.isHighQuality) R.drawable.agg_nameplate_quality_control else 0,
                    0,
                    if ((item.item.legacyItem as FeedItem).verifiedType != null) R.drawable.agg_check else 0,
                    0
            )

            // Small holders pass their storyboard image view, so storyboard items show their
            // picture there instead of in imageView.
            bindDetail(item, itemTypeDetailView, curatedByView, storyboardImageView, itemTypeView, paywallView)
        }
    }

    /**
     * Shows either the storyboard details (label, curated icon, optional storyboard picture,
     * paywall hidden) or hides them all and shows the paywall indicator only when the item has a
     * paywall. Each branch sets the visibility of every view it manages, so recycled views keep no
     * state from earlier items.
     */
    fun bindDetail(item: PackageItemInfo, detailView: View, curatedByView: View, storyboardImageView: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        val context = detailView.context

        if (item.isStoryboard) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE
            indicatorTextView.text = context.getText(R.string.storyboard)
            curatedByView.visibility = View.VISIBLE
            // With a null storyboard view, no picture is loaded.
            storyboardImageView?.let {
                it.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context)
                    .validImage(item.image)
                    .into(storyboardImageView)
            }
        } else {
            storyboardImageView?.let { it.visibility = View.GONE }
            paywallIndicatorView.visibility = if (item.item.hasPaywall) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }
}
