/*
 * Fills a card's attribution row with a circular author avatar, an author name and a reason line,
 * and picks their text from the item and the section type. bind takes one of two paths. Status
 * items get a row that cannot be tapped, with tweet, retweet or YouTube wording and a matching
 * tinted icon. Other items get a tappable row that reports to the ActionHandler. Both paths set
 * isAuthorShown before choosing the reason text, because that choice reads it. Colors are resolved
 * once at construction from the highlighted flag.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.insertHashBefore
import ads.nativead.isPersonFollow
import ads.nativead.isPersonFollowLike
import ads.nativead.isPersonFollowOrLike
import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager
import res.ColorRes
import res.ColorRes2
import res.DimenRes
import res.DrawableRes
import res.IdRes
import res.StringRes
import utils.DrawableUtils
import utils.StringUtils
import utils.ViewUtils

/** Binds the author avatar, author name and reason line of a feed item. */
class AttributionViewHolder(
    private val section: Section,
    itemView: View,
    private val actionHandler: ActionHandler,
    highlighted: Boolean,
    private val hideWhenEmpty: Boolean = false,
) {
    private val attributionContainer: View = itemView.findViewById(IdRes.reason_container)
    private val actorAvatar: FLMediaView = itemView.findViewById(IdRes.reason_avatar)
    private val actorName: TextView = itemView.findViewById(IdRes.reason_name)
    private val reasonText: TextView = itemView.findViewById(IdRes.reason_text)
    private val context = itemView.context
    private val highlightColor = ViewUtils.resolveColor(context, ColorRes.items_carousel_text)
    /**
     * Used for the reason text and to tint the status icons, so both match.
     */
    private val textColor = if (highlighted) {
        highlightColor
    } else {
        ViewUtils.resolveColor(context, ColorRes2.red)
    }

    /** Whether the last [bind] call rendered a visible author avatar + name. */
    var isAuthorShown: Boolean = false
        private set

    init {
        // The name and the reason share highlightColor when highlighted; otherwise the name uses
        // black and the reason uses textColor.
        actorName.setTextColor(if (highlighted) highlightColor else ViewUtils.resolveColor(context, ColorRes2.black))
        reasonText.setTextColor(textColor)
    }

    fun bind(item: FeedItem, onlyShowLikeReason: Boolean) {
        if (item.isStatus()) {
            // On Android, setOnClickListener makes the view clickable even when given null, so
            // clickable is reset afterwards. This stops a recycled row that once held a non-status
            // item from still taking taps.
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatusAttribution(item)
        } else {
            // The lambda captures this item, so a tap reports whichever item was bound last.
            attributionContainer.setOnClickListener { onAttributionClicked(item) }
            bindAttribution(item, onlyShowLikeReason)
        }
    }

    private fun onAttributionClicked(item: FeedItem) {
        actionHandler.onAttributionTapped(item)
    }

    private fun bindAttribution(item: FeedItem, onlyShowLikeReason: Boolean) {
        // Any one of these three conditions clears the avatar, name, reason and icon. The
        // container itself is hidden only when hideWhenEmpty is set.
        if (onlyShowLikeReason ||
            section.hidesAttribution() ||
            section.getAttributionOverride() != null
        ) {
            isAuthorShown = false
            if (hideWhenEmpty) attributionContainer.setVisibility(View.GONE)
            actorAvatar.setVisibility(View.GONE)
            ViewUtils.setTextOrGone(actorName, null)
            ViewUtils.setTextOrGone(reasonText, null)
            reasonText.setCompoundDrawables(null, null, null, null)
            return
        }
        // The container is shown again because a recycled holder may have hidden it in an earlier
        // bind.
        attributionContainer.setVisibility(View.VISIBLE)

        var attributionLink: FeedSectionLink? = null
        // Profile sections never show an author. Magazine, community group and following-feed
        // sections always take the author link. Other sections take it only for person follow or
        // like items.
        if (!section.isProfile()) {
            if (section.isMagazine() || section.isCommunityGroup() || section.isFollowingFeed()) {
                attributionLink = item.getPrimaryItem().authorSectionLink
            } else if (item.isPersonFollowOrLike()) {
                attributionLink = item.getPrimaryItem().authorSectionLink
            }
        }

        // The display name wins over the username only when it is non-null. A blank display name
        // is therefore not replaced, and it hides the author.
        val authorName = attributionLink?.authorDisplayName ?: attributionLink?.authorUsername
        if (attributionLink != null && !authorName.isNullOrBlank()) {
            isAuthorShown = true
            actorAvatar.setVisibility(View.VISIBLE)
            ImageManager.createRequestBuilder(context).circleCrop()
                .placeholder(DrawableRes.avatar_default)
                .load(attributionLink.authorImage)
                .into(actorAvatar)
            ViewUtils.setTextOrGone(actorName, authorName)
        } else {
            isAuthorShown = false
            actorAvatar.setVisibility(View.GONE)
            ViewUtils.setTextOrGone(actorName, null)
        }

        // The item's own reason wins; the section meta's reason is the fallback.
        val reason = item.getReasonSimple() ?: section.getMeta().reasonSimple

        // Magazine and community group sections never show a reason. With an author shown, or in a
        // profile, a follow-like item gets the liked-by text. A follow item, a profile or a
        // following feed gets the magazine text, and anything else gets none. Without an author,
        // the reason's text is used unless its first section link is this section. Topic links
        // pass the text through insertHashBefore with the link title.
        val reasonTextStr =
            if (section.isMagazine() || section.isCommunityGroup()) {
                null
            } else {
                if (isAuthorShown || section.isProfile()) {
                    if (item.isPersonFollowLike()) {
                        context.getString(StringRes.liked_by_single)
                    } else if (item.isPersonFollow() || section.isProfile() || section.isFollowingFeed()) {
                        reasonTextFor(item, context, section.isProfile())
                    } else {
                        null
                    }
                } else if (reason != null) {
                    if (section.isSameSection(reason.getSectionLinks()?.firstOrNull())) {
                        null
                    } else {
                        val sectionLink = reason.getSectionLinks()?.firstOrNull()
                        if (sectionLink != null && sectionLink.type == "topic") {
                            reason.getText()?.insertHashBefore(sectionLink.title)
                        } else {
                            reason.getText()
                        }
                    }
                } else {
                    null
                }
            }
        ViewUtils.setTextOrGone(this.reasonText, reasonTextStr)
        // Clears any icon left by an earlier status bind.
        this.reasonText.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatusAttribution(item: FeedItem) {
        var attributionLink: FeedSectionLink? = null
        // The author link is taken only when the item's service is "flipboard"; otherwise no
        // avatar or name is shown.
        if (item.service == "flipboard") {
            attributionLink = item.getPrimaryItem().authorSectionLink
        }

        val authorName = attributionLink?.authorDisplayName ?: attributionLink?.authorUsername
        if (attributionLink != null && !authorName.isNullOrBlank()) {
            isAuthorShown = true
            actorAvatar.setVisibility(View.VISIBLE)
            ImageManager.createRequestBuilder(context).circleCrop()
                .placeholder(DrawableRes.avatar_default)
                .load(attributionLink.authorImage)
                .into(actorAvatar)
            ViewUtils.setTextOrGone(actorName, authorName)
        } else {
            isAuthorShown = false
            actorAvatar.setVisibility(View.GONE)
            ViewUtils.setTextOrGone(actorName, null)
        }

        // For a tweet with a non-blank author name, a plain post gets the on-behalf-of wording. A
        // retweet gets the in-response-to wording with both names, but only if the original
        // author's name is non-null. If either check fails, the tweet gets no text.
        val isTweet = item.getPrimaryItem().isAttributionTweet()
        var attributionText: String? = null
        if (isTweet) {
            val authorDisplayName = item.getPrimaryItem().authorDisplayName
            if (!authorDisplayName.isNullOrBlank()) {
                if (!item.getPrimaryItem().isRetweetText()) {
                    attributionText = StringUtils.format(context.getString(StringRes.attribution_text_onbehalfof_status), authorDisplayName)
                } else {
                    val originalAuthorDisplayName = item.getPrimaryItem().findOriginal().authorDisplayName
                    if (originalAuthorDisplayName != null) {
                        attributionText =
                            StringUtils.format(context.getString(StringRes.attribution_text_inresponseto_onbehalfof_status), authorDisplayName, originalAuthorDisplayName)
                    }
                }
            }
        } else if (item.getPrimaryItem().isAttributionYouTube()) {
            attributionText = context.getString(StringRes.title_notes_youtube)
        } else if (isAuthorShown && !section.isMagazine() && !section.isCommunityGroup()) {
            attributionText = reasonTextFor(item, context, section.isProfile())
        }
        ViewUtils.setTextOrGone(reasonText, attributionText)

        // An icon appears only alongside non-blank text. A tweet whose author name is blank gets
        // neither text nor the twitter icon.
        val drawableResId = when {
            !attributionText.isNullOrBlank() && isTweet -> DrawableRes.twitter
            !attributionText.isNullOrBlank() && item.getPrimaryItem().isAttributionYouTube() -> DrawableRes.youtube
            else -> null
        }
        val drawable = drawableResId?.let { DrawableUtils.tint(ViewUtils.getDrawable(context, it), textColor) }
        // setCompoundDrawables draws with the bounds already set on the drawable, so the icon is
        // sized as a square of newsstand_icon_size. A null drawable clears the icon slot.
        drawable?.setBounds(0, 0, context.resources.getDimensionPixelSize(DimenRes.newsstand_icon_size), context.resources.getDimensionPixelSize(DimenRes.newsstand_icon_size))
        reasonText.setCompoundDrawables(drawable, null, null, null)
    }

    companion object {
        /**
         * Resolves the magazine attribution text for [item] in [context]; without a magazine
         * title no text is given when [sectionIsProfile] is set.
         */
        private fun reasonTextFor(item: FeedItem, context: Context, sectionIsProfile: Boolean): String? {
            val magazineSectionLink = item.getPrimaryItem().magazineSectionLink
            val magazineTitle = magazineSectionLink?.title
            // With a title "Design", the result is the specific-magazine format filled with
            // "Design". A missing or blank title gives the generic followed-magazine text outside
            // profiles and null inside them.
            return if (magazineTitle.isNullOrBlank()) {
                if (!sectionIsProfile) context.getString(StringRes.from_followed_magazine) else null
            } else {
                StringUtils.format(context.getString(StringRes.from_specific_magazine_format), magazineTitle)
            }
        }
    }
}
