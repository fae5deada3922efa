/*
 * Turns a tab's list of drawer items into list rows, with getItemViewType and getView both
 * dispatching on the item's class. A ConfigSection with a brick becomes a row of picture tiles,
 * and one without becomes a plain text row. The carousel is the one shared row: a single
 * LoopingCarouselPager is kept in carouselPager and moved into whichever row asks for it. Tile and
 * section-row taps go through open, which wraps the item in a Section and either hands it to
 * onSectionClick or launches it with a source tagged by groupId.
 */
package flipboard.gui

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.LoopingCarouselPager
import flipboard.model.Brick
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.DualBrick
import flipboard.model.TripleBrick
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The rows of one explore tab: headers, the spotlight carousel, picture tiles (one to three per
 * row) and plain section rows. A tap on a tile or a row opens its section.
 */
class ExploreTabAdapter(
    private val activity: FlipboardActivity,
    private val onSectionClick: ((Section) -> Unit)?,
    private val groupId: String
) : BaseAdapter() {

    /**
     * Null counts as an empty list. Assigning a new list redraws the rows through
     * notifyDataSetChanged.
     */
    var items: List<ContentDrawerListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** The spotlight carousel of this tab, once its row was made. */
    var carouselPager: LoopingCarouselPager? = null
        private set

    /**
     * Read once. Each dp size below is multiplied by it, e.g. 16dp at density 2.0 is 32px.
     */
    private val density = activity.resources.displayMetrics.density

    override fun getCount(): Int = items?.size ?: 0

    override fun getItem(position: Int): Any? = items?.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 5

    /**
     * Types follow the same class checks as getView: headers are 0, the carousel 1, a
     * ConfigSection with a brick 2, and anything else 3.
     */
    override fun getItemViewType(position: Int): Int = when (items?.getOrNull(position)) {
        is ContentDrawerListItemHeader, is ContentDrawerListItemHeaderWithGuideSwitcher -> 0
        is CarouselCard -> 1
        is ConfigSection -> if ((items?.getOrNull(position) as ConfigSection).brick != null) 2 else 3
        else -> 3
    }

    /**
     * convertView is not used, so each call builds a new row; an item of any other class gets an
     * empty View.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items?.getOrNull(position)
        return when (item) {
            is ContentDrawerListItemHeader -> header(item.title, item.subtitle)
            is ContentDrawerListItemHeaderWithGuideSwitcher -> header(null, null)
            is CarouselCard -> carousel(item)
            is ConfigSection -> if (item.brick != null) brickRow(item.brick!!, item) else sectionRow(item)
            is ContentDrawerListItemSection -> sectionRow(item)
            else -> View(activity)
        }
    }

    private fun header(title: String?, subtitle: String?): View = TextView(activity).apply {
        // Title and subtitle go on separate lines. A null one is left out, and with both null the
        // text is empty.
        text = listOfNotNull(title, subtitle).joinToString("\n")
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        val padding = (16 * density).toInt()
        setPadding(padding, padding, padding, padding / 2)
    }

    private fun carousel(card: CarouselCard): View {
        // One pager is kept for the tab and taken out of its old parent before it is returned,
        // because a view can have only one parent. A card with no sections leaves the pager
        // showing what it had.
        val pager = carouselPager ?: LoopingCarouselPager(activity).also { carouselPager = it }
        (pager.parent as? ViewGroup)?.removeView(pager)
        if (card.sections.isNotEmpty()) pager.setCardSections(card.sections)
        // The row is 220dp tall, e.g. 440px at density 2.0, and uses the list's own layout params
        // type.
        pager.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (220 * density).toInt())
        return pager
    }

    private fun brickRow(first: Brick, section: ConfigSection): View {
        // A triple brick gives up to three tiles and a dual brick up to two, with missing columns
        // dropped by listOfNotNull; any other brick is one tile.
        val tiles = when (first) {
            is TripleBrick -> listOfNotNull(first, first.secondColumn, first.thirdColumn)
            is DualBrick -> listOfNotNull(first, first.childBrick)
            else -> listOf(first)
        }
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val height = (140 * density).toInt()
        for (tile in tiles) {
            val image = FLMediaView(activity)
            tile.imageURL?.let { ImageManager.createRequestBuilder(activity).fallbackUrl(it).intoMedia(image) }
            // A tile without its own section opens the row's section.
            val target = tile.section ?: section
            image.setOnClickListener { open(target) }
            // Zero width with weight 1 splits the row evenly: three tiles on 360dp get 120dp each,
            // or 116dp after the 2dp margins on each side.
            row.addView(image, LinearLayout.LayoutParams(0, height, 1f).apply {
                val margin = (2 * density).toInt()
                setMargins(margin, margin, margin, margin)
            })
        }
        return row
    }

    private fun sectionRow(section: ContentDrawerListItemSection): View = TextView(activity).apply {
        text = section.title
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val padding = (16 * density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        setOnClickListener { open(section) }
    }

    private fun open(item: ContentDrawerListItemSection) {
        val section = Section(item)
        val click = onSectionClick
        // When the callback is set, it replaces the launcher; otherwise the source reads explore_
        // plus groupId, e.g. explore_news for groupId news.
        if (click != null) click(section) else SectionLauncher.fromSection(section).startSection(activity, "explore_$groupId")
    }
}
