/*
 * Draws one carousel card suggesting a section to follow, with a title, a follower count and a
 * follow button. bind resolves the link against the current user's sections; when it finds one, it
 * configures the button and makes the whole card open that section. onMeasure sizes the button
 * first and reserves its width for the two text lines. onLayout stacks the title over the subtitle
 * from the top padding and pins the button to the right edge. A button tap is forwarded to
 * onFollow with this view, whose item field holds the last bound suggestion.
 */
package app.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.CarouselItemBase
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max
import res.R
import ads.nativead.formatHashtag
import util.normalize
import extensions.setTextOrGone as setTextOrHide

class FollowSuggestionView(context: Context) : CarouselItemBase(context) {
    private val titleView: TextView by bindView(R.id.follow_suggestion_title)
    private val subtitleView: TextView by bindView(R.id.follow_suggestion_subtitle)
    private val followButton: FollowButton by bindView(R.id.follow_suggestion_follow_button)
    var item: SectionLinkItem<FeedItem>? = null
    var onFollow: ((FollowSuggestionView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.follow_suggestion_view, this)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFollowClicked(button: View) {
        onFollow?.invoke(this)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSuggestedSectionClicked(section: Section, button: View) {
        SectionLauncher.factory.fromSection(section).startSection(context, "follow_discovery")
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val r = right - left - paddingRight
        val t = paddingTop
        val b = bottom - top - paddingBottom
        var nextTop = t
        // The value placeTop returns is added to nextTop, so the subtitle starts below the title.
        nextTop += CarouselItemBase.placeTop(titleView, nextTop, l, r, 3)
        CarouselItemBase.placeTop(subtitleView, nextTop, l, r, 3)
        CarouselItemBase.layoutFromRight(followButton, r, t, b, 48)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        val followWidth = CarouselItemBase.widthOf(followButton)
        // followWidth is passed as width already used, so the text is measured in the space left
        // beside the button.
        measureChildWithMargins(titleView, widthMeasureSpec, followWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, followWidth, heightMeasureSpec, 0)
        // For example, a 40px title, a 20px subtitle and a 48px button give max(60, 48) = 60, plus
        // the vertical padding.
        val height = paddingTop + paddingBottom +
                max(
                        CarouselItemBase.heightOf(titleView) + CarouselItemBase.heightOf(subtitleView),
                        CarouselItemBase.heightOf(followButton))
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun bind(sectionLinkItem: SectionLinkItem<FeedItem>, sourceSection: Section?) {
        this.item = sectionLinkItem
        val user = FlipboardManager.instance.user
        val section = user.getSectionByLink(sectionLinkItem.sectionLink)
        titleView.text = sectionLinkItem.title.formatHashtag()
        // A missing or zero count yields no subtitle text. A count of 1 uses the singular string,
        // and larger counts go through formatFollowerCount into the plural format.
        val subtitle = when (val count = sectionLinkItem.followers) {
            null, 0 -> null
            1 -> context.getString(R.string.follower_count_one)
            else -> context.getString(R.string.follower_count_format, FollowerCountFormatter.formatFollowerCount(count)).normalize()
        }
        subtitleView.setTextOrHide(subtitle)
        if (section != null) {
            followButton.apply {
                from = "follow_discovery"
                this.section = section
                // The button keeps its existing feedId when the source section is null or has
                // none.
                sourceSection?.feedId?.let {
                    feedId = it
                }
                setOnClickListener(::onFollowClicked)
            }
            setOnClickListener { onSuggestedSectionClicked(section, it) }
        }
    }
}
