/*
 * Shows a storyboard cover card by filling its image, title and author in bindItem and wiring the
 * click handlers. Tapping the publisher or the curated-by line opens the author's section from a
 * link built by AuthorLinks. The overflow button opens the item menu with flip, share and save
 * options, which needs the view's context to be a FlipboardActivity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import extensions.setTextOrGone
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import res.StringRes
import ads.nativead.AuthorLinks

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * The init block comes before the view properties, so the layout is inflated before their
     * findViewById lookups run.
     */
    init {
        LayoutInflater.from(context)
            .inflate(LayoutRes.item_storyboard_cover, this)
    }

    /**
     * Set only by bindItem, so getItem needs a prior successful bind.
     */
    private lateinit var feedItem: FeedItem
    private val mediaView: FLMediaView =
        findViewById(IdRes.item_cover_media)
    private val titleView: TextView = findViewById(IdRes.item_cover_title)
    private val curatedByView: TextView = findViewById(IdRes.item_cover_by)
    private val publisherView: TextView = findViewById(IdRes.item_cover_author_name)
    private val overflowView: View = findViewById(IdRes.item_cover_overflow_button)
    private val headerDetailContainer: View = findViewById(IdRes.item_cover_header_detail_container)
    /**
     * Looked up inside the header detail container, not the whole card.
     */
    private val typeView: TextView = headerDetailContainer.findViewById(IdRes.section_metadata_kind)

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): StoryboardCoverItemView {
        return this
    }

    override fun setActionListener(position: Int, onClickListener: View.OnClickListener) {
    }

    override fun setOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Both sectionItem and item must be non-null; otherwise nothing is bound and the previous
     * state stays.
     */
    override fun bindItem(section: Section?, sectionItem: Section?, item: FeedItem?) {
        sectionItem ?: return
        item ?: return
        feedItem = item
        val tileImage = item.section?.tileImage
        // The media view is hidden when the item's section has no tile image.
        if (tileImage != null) {
            ImageManager.with(context).load(tileImage).into(mediaView)
        } else {
            mediaView.visibility = View.GONE
        }
        titleView.text = item.title

        val authorSectionLink = AuthorLinks.buildAuthorSectionLink(item)

        // 0 means no drawable, so the verified icon shows at the end of the publisher name only
        // for items with a verifiedType.
        val iconRes = if (item.verifiedType != null) DrawableRes.verified_icon else 0

        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconRes, 0)
        publisherView.setTextOrGone(item.authorDisplayName)
        // The type label always shows the fixed curated-by string.
        typeView.setTextOrGone(context.getText(StringRes.curated_by))

        // The author link is built once per bind and captured by both click listeners.
        publisherView.setOnClickListener { view ->
            onPublisherClick(authorSectionLink, view)
        }

        curatedByView.setOnClickListener { view ->
            onCuratedByClick(authorSectionLink, view)
        }

        overflowView.setOnClickListener { view -> onOverflowClick(item, sectionItem, view) }
    }

    override fun isDismissable(): Boolean = false

    private fun onPublisherClick(authorSectionLink: ValidSectionLink, view: View) {
        val launcher = SectionLauncher.factory.fromValidLink(authorSectionLink)
        launcher.startSection(context, "sectionLink")
    }

    /**
     * Does the same as onPublisherClick, so both taps open the author's section.
     */
    private fun onCuratedByClick(authorSectionLink: ValidSectionLink, view: View) {
        val launcher = SectionLauncher.factory.fromValidLink(authorSectionLink)
        launcher.startSection(context, "sectionLink")
    }

    private fun onOverflowClick(item: FeedItem, sectionItem: Section, view: View) {
        // Direct cast, so a context that is not a FlipboardActivity throws here.
        val activity = context as FlipboardActivity
        SectionNavigator.showItemMenu(
            activity,
            getView(),
            item,
            sectionItem,
            showFlipOption = true,
            showShareOption = true,
            showSaveOption = true,
        )
    }
}
