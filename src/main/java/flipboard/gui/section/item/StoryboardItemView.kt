/*
 * Renders a storyboard feed item as a card. The constructor inflates the layout and caches its
 * child views, and bindItem fills them from the item or from the item it refers to. After that,
 * the ItemView and CardView callbacks expose the bound item, the first action button and ad
 * impression tracking. bindItem must succeed once before getItem, trackImpression or the click
 * handlers run, because the lateinit item fields are only assigned there. The tile image's
 * background color hint decides the container colors, the theme text colors and whether the action
 * bar is inverted, and the brand header appears only for brand-sponsored content.
 */
package flipboard.gui.section.item

import ai.ColorRes
import ai.DrawableRes
import ai.IdRes
import ai.LayoutRes
import ai.StringRes
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.LinkOpener
import utils.ViewUtils
import cards.CardView
import ads.nativead.AuthorLinks
import ads.nativead.ViewContextHelper

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemView, CardView {

    /**
     * The item exactly as bound; ad impressions, getItem and the logo color hint read it, while
     * displayed content comes from contentItem.
     */
    private lateinit var item: FeedItem
    /**
     * Set to item.refersTo when present, otherwise to item itself.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Inflating with this as root attaches the layout to this view and returns this view, so this
     * reference and the plain findViewById calls search the same hierarchy.
     */
    private val storyboardItemLayout = LayoutInflater.from(context).inflate(LayoutRes.storyboard_item, this)
    /**
     * Property initializers run in declaration order, so these lookups see the views inflated just
     * above.
     */
    private val storyboardItemImage: FLMediaView = findViewById(IdRes.storyboard_item_image)
    private val storyboardItemTitle: TextView = findViewById(IdRes.storyboard_item_title)
    private val storyboardItemDescription: TextView = findViewById(IdRes.storyboard_item_description)

    /**
     * Header children are looked up inside the header view, so their ids only need to be unique
     * within that subtree.
     */
    private val sponsoredStoryboardHeader: View = storyboardItemLayout.findViewById(IdRes.sponsored_storyboard_header)
    private val sponsoredHeaderBrandName: TextView = sponsoredStoryboardHeader.findViewById(IdRes.sponsored_gateway_header_brand_name)
    private val sponsoredHeaderImage: ImageView = sponsoredStoryboardHeader.findViewById(IdRes.sponsored_gateway_header_image)
    private val sponsoredHeaderPresentedBy: TextView = sponsoredStoryboardHeader.findViewById(IdRes.sponsored_gateway_header_presented_by)
    private val sponsorOpenView: View = sponsoredStoryboardHeader.findViewById(IdRes.sponsored_gateway_open_sponsor_view)

    private val storyboardHeaderDetailContainer: View = storyboardItemLayout.findViewById(IdRes.storyboard_item_header_detail_container)
    private val contentTypeLabel: TextView = storyboardHeaderDetailContainer.findViewById(IdRes.franchise_carousel_item_type)

    private val storyboardPublisherDetailContainer: View =
        storyboardItemLayout.findViewById(IdRes.storyboard_item_publisher_detail_container)
    private val publisherAvatar: FLMediaView = storyboardPublisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)
    private val curatedByLabel: TextView = storyboardPublisherDetailContainer.findViewById(IdRes.storyboard_item_curated_by)
    private val curatorName: TextView = storyboardPublisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)

    private val contentBackground: View = findViewById(IdRes.storyboard_item_content_background)
    private val actionBar: ItemActionBar = findViewById(IdRes.storyboard_item_action_bar)

    /**
     * Picks the logo variant and loads it into the header image. For example, with no color hint
     * in day mode the light logo is used, and with a hint or in night mode the dark one; a null
     * URL hides the image.
     */
    private fun updateBackgroundImage() {
        // Without a tile background color the logo variant follows the app theme;
        // otherwise the dark mode variant is used.
        val backgroundColorHint = item.section?.tileImage?.backgroundColorHint
        val logoImageUrl = if (backgroundColorHint == null && !ViewUtils.isNightMode(context)) {
            contentItem.sponsoredItemLogoImageUrlLightMode
        } else {
            contentItem.sponsoredItemLogoImageUrlDarkMode
        }
        logoImageUrl?.toString()?.let {
            ImageManager.createRequestBuilder(context).loadUrl(it).forLogo().intoImageView(sponsoredHeaderImage)
        } ?: run {
            sponsoredHeaderImage.visibility = View.GONE
        }
    }

    /**
     * Opens the sponsor URL either as an external VIEW intent or through LinkOpener, depending on
     * the content item's clickout flag.
     */
    private fun onSponsorClick(view: View) {
        if (contentItem.sponsoredUrlClickout) {
            // Only open the url in another app if that app can open the url
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
            // startActivity throws ActivityNotFoundException when nothing can handle the intent,
            // so an unhandled URL makes the click do nothing.
            if (intent.resolveActivity(context.packageManager) != null) {
                ViewContextHelper.findActivity(this).startActivity(intent)
            }
        } else {
            LinkOpener.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    /**
     * Launches the author's section built from the link, passing "sectionLink" as the second
     * argument of startSection.
     */
    private fun onAuthorClick(authorSectionLink: ValidSectionLink, view: View) {
        val launcher = SectionLauncher.Companion.fromValidLink(authorSectionLink)
        launcher.startSection(context, "sectionLink")
    }

    /**
     * The avatar is shown with a placeholder while loading when authorImage exists, and is set to
     * GONE otherwise, so a reused view never keeps a stale avatar.
     */
    private fun setupAuthorAvatar(item: FeedItem) {
        item.authorImage?.let {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                .forAvatar()
                .placeholder(DrawableRes.avatar_placeholder)
                .loadImage(it)
                .intoMediaView(publisherAvatar)
        } ?: run {
            publisherAvatar.visibility = View.GONE
        }
    }

    /**
     * Each bind replaces the previous listener, so a reused view opens the newly bound author.
     */
    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        storyboardPublisherDetailContainer.setOnClickListener {
            onAuthorClick(link, it)
        }
    }

    /**
     * The verified badge goes in the end drawable slot only when verifiedType is set; passing 0
     * clears a badge left from an earlier bind.
     */
    private fun setupAuthorName(item: FeedItem) {
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0,
            if (item.verifiedType != null) DrawableRes.verified_badge else 0,
            0
        )
        ViewUtils.setTextOrGone(curatorName, item.authorDisplayName)
    }

    /**
     * The tile's color hint is dropped when render hints prefer a neutral background. For example,
     * a hint with prefersNeutralBackgroundColor true gives a null color, theme colors and a
     * non-inverted action bar, while a null flag still keeps the hint because the check is !=
     * true.
     */
    private fun setupTileImage(item: FeedItem) {
        val image = item.section?.tileImage

        // Without a tile image, the image view's visibility is left as it was.
        if (image != null) {
            storyboardItemImage.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).loadImage(image).intoMediaView(storyboardItemImage)
        }

        val backgroundColor = image?.backgroundColorHint
            ?.takeIf { item.itemRenderHints?.prefersNeutralBackgroundColor != true }

        // Invert the action bar when the tile background color is used
        actionBar.setInverted(backgroundColor != null)

        // Without a tile background color, fall back to the theme text colors
        if (backgroundColor == null) {
            // Only this branch sets the text and button colors.
            val textColor = ViewUtils.resolveColor(context, ColorRes.item_text)
            curatedByLabel.setTextColor(textColor)
            sponsoredHeaderPresentedBy.setTextColor(textColor)
            curatorName.setTextColor(textColor)
            storyboardItemDescription.setTextColor(textColor)
            sponsoredHeaderBrandName.setTextColor(textColor)
            sponsorOpenView.backgroundTintList =
                ColorStateList.valueOf(ViewUtils.resolveColor(context, ColorRes.sponsor_button))
        }

        // Apply background colors to this container
        contentBackground.setBackgroundColor(
            backgroundColor ?: ViewUtils.resolveColor(context, ColorRes.item_background)
        )
        // Apply background colors to the sponsored header
        sponsoredStoryboardHeader.setBackgroundColor(
            backgroundColor ?: ViewUtils.resolveColor(
                context,
                ColorRes.item_background
            )
        )
    }

    /**
     * Only index 0 maps to an action view; any other index returns null, so setActionListener
     * silently ignores it.
     */
    fun getActionButton(index: Int): View? {
        return if (index == 0) actionBar.getActionView(index) else null
    }

    override fun setActionListener(index: Int, onClickListener: View.OnClickListener) {
        getActionButton(index)?.setOnClickListener(onClickListener)
    }

    /**
     * Pushes the image down by topMargin by editing its existing margin params, which must be
     * MarginLayoutParams or the cast throws, and always reports success.
     */
    override fun setOffset(topMargin: Int): Boolean {
        (storyboardItemImage.layoutParams as ViewGroup.MarginLayoutParams).let {
            it.topMargin = topMargin
        }
        return true
    }


    /**
     * Impression URLs are sent only when the card is visible and the bound item carries an ad; the
     * visibility flag is returned unchanged either way.
     */
    override fun trackImpression(visible: Boolean): Boolean {
        val ad = item.adHolder?.ad
        if (visible && ad != null) {
            item.impressionValue.let {
                AdTracker.trackUrls(
                    it,
                    AdTracker.TrackingType.IMPRESSION,
                    ad.impression_tracking_urls,
                    false,
                    ad,
                    this
                )
            }
        }
        return visible
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun isDismissable(): Boolean {
        return false
    }

    override fun getView(): StoryboardItemView {
        return this
    }

    /**
     * A null section or item returns before anything is assigned, so the previous binding stays on
     * screen, and on a first bind the lateinit fields stay unset.
     */
    override fun bindItem(parentSection: Section?, childSection: Section?, item: FeedItem?) {
        if (childSection == null) {
            return
        }
        if (item == null) {
            return
        }
        this.item = item
        // For example, a wrapper whose refersTo is an article shows the article's title and
        // author, while ad tracking still uses the wrapper.
        this.contentItem = item.refersTo ?: item

        val sponsoredStoryboard = contentItem.isSponsoredStoryboard
        // True only for sponsored storyboards that are not brand-sponsored; only this case gets
        // the sponsored_storyboard label, and every other case gets the plain storyboard label.
        val isSponsoredStoryboardNotByBrand = (sponsoredStoryboard
                && !contentItem.isSponsoredByBrand)

        val articleAuthorSectionLink = AuthorLinks.buildAuthorSectionLink(contentItem)

        setupTileImage(contentItem)

        // Set the content title.
        storyboardItemTitle.text = contentItem.title

        // Set the description content.
        // Hide the description if a caption exists.
        val captionText = contentItem.captionText
        // A null or blank caption lets the description show; any real caption hides it.
        if (captionText.isNullOrBlank()) {
            ViewUtils.setTextOrGone(storyboardItemDescription, contentItem.description)
        } else {
            storyboardItemDescription.visibility = View.GONE
        }

        // If it exists, show the author avatar.
        setupAuthorAvatar(contentItem)

        // Display the author name.
        setupAuthorName(contentItem)

        // Set up the action bar.
        actionBar.bind(childSection, contentItem)

        // Configure the content type label to reflect the appropriate subtype.
        ViewUtils.setTextOrGone(
            contentTypeLabel,
            if (isSponsoredStoryboardNotByBrand) {
                context.getText(StringRes.sponsored_storyboard)
            } else {
                context.getText(StringRes.storyboard)
            }
        )

        // Configure the author details container clickthrough
        setupAuthorDetailClickListener(articleAuthorSectionLink)

        // Brand sponsorship alone decides whether the header shows, whether or not
        // isSponsoredStoryboard is set.
        if (contentItem.isSponsoredByBrand) {
            sponsoredStoryboardHeader.visibility = View.VISIBLE
            // Populate brand view and update image.
            ViewUtils.setTextOrGone(sponsoredHeaderBrandName, contentItem.sponsoredBy)
            ViewUtils.setTextOrGone(
                sponsoredHeaderPresentedBy,
                context.getText(StringRes.presented_by)
            )

            updateBackgroundImage()

            // The open button and the header click are only wired up when there is a non-blank
            // sponsor URL to open.
            if (contentItem.sponsorUrl != null && !contentItem.sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsoredStoryboardHeader.setOnClickListener {
                    onSponsorClick(it)
                }
            } else {
                sponsorOpenView.visibility = View.GONE
            }
        } else {
            // For content that is not brand-sponsored, the whole header is hidden along with its
            // logo, text and open button.
            sponsoredStoryboardHeader.visibility = View.GONE
        }
    }

}
