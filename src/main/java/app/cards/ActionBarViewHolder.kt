/*
 * Binds a card's action bar (share, like, flip, overflow and timestamp) to one FeedItem and sends
 * taps to an ActionHandler. The constructor finds the views and applies the initial tint. It also
 * registers click listeners that read the feedItem field, so bindFeedItem (directly or through
 * bind or bindValidItem) must run before any tap reaches them. The like icon follows the item's
 * like state through a commentary observer, which is added when the view attaches and removed when
 * it detaches, using whichever flipboardLikeItem is set at that moment. updateColors switches icon
 * and timestamp colors between the cached accent color and the normal resource colors.
 */
package app.cards

import ads.nativead.ActionHandler
import ads.nativead.formatTimestamp
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import res.ColorRes
import res.ColorRes2
import res.DrawableRes
import res.IdRes
import utils.DrawableUtils
import utils.ViewUtils

class ActionBarViewHolder(
    private val itemView: View,
    actionHandler: ActionHandler,
    private val showTimestamp: Boolean,
    private var invertColors: Boolean
) {
    private val shareButton: ImageView = itemView.findViewById(IdRes.item_action_bar_share)
    private val likeButton: ImageView = itemView.findViewById(IdRes.item_action_bar_like)
    private val flipButton: ImageView = itemView.findViewById(IdRes.item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(IdRes.item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(IdRes.item_action_bar_timestamp)
    private val accentColor: Int = ViewUtils.resolveColor(itemView.context, ColorRes2.accent)
    /**
     * Set only by bindFeedItem; a click before the first bind throws because the lateinit is still
     * unset.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Null when the user is anonymous or the item gives no like target; null hides the like button
     * and turns a like tap into a no-op.
     */
    private var flipboardLikeItem: FeedItem? = null

    init {
        // Force is needed because the field already equals the constructor value, so the equality
        // check in updateColors would otherwise return before any tint is applied.
        updateColors(invertColors, force = true)

        val commentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(update: FeedItem) {
                updateLikeIcon(update.isLiked)
            }
        }

        // The observer is registered only while the view is attached, so add and remove stay
        // paired with the window lifecycle.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                flipboardLikeItem?.addObserver(commentaryChangedObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                flipboardLikeItem?.removeObserver(commentaryChangedObserver)
            }
        })

        shareButton.setOnClickListener { actionHandler.share(feedItem) }
        // The tap passes both the displayed item and its like target.
        likeButton.setOnClickListener { flipboardLikeItem?.let { actionHandler.toggleLike(feedItem, it, likeButton) } }
        flipButton.setOnClickListener { actionHandler.flip(feedItem, itemView) }
        overflowButton.setOnClickListener { actionHandler.showOverflowMenu(feedItem, overflowButton, itemView, false, false, false) }
    }

    fun bind(packageItem: VideoBasePackageItem<out ValidItem<FeedItem>>) {
        bindValidItem(packageItem.item)
    }

    /**
     * With no explicit createdAt, the item's own dateCreated is used, which is what bind relies
     * on.
     */
    fun bindValidItem(item: ValidItem<FeedItem>, createdAt: Long? = item.dateCreated) {
        bindFeedItem(item.legacyItem, createdAt)
    }

    fun bindFeedItem(item: FeedItem, createdAt: Long? = null) {
        feedItem = item

        shareButton.isVisible = item.canShareUrl()

        // Anonymous users get no like target, so the like button stays hidden for them.
        val things = FlipboardManager.instance.user
        val isSignedIn = !things.isAnonymous()
        flipboardLikeItem = if (isSignedIn) feedItem.itemForFlipboardLike else null

        // When a like target exists, the icon reflects its current state right away instead of
        // waiting for a commentary change.
        flipboardLikeItem?.let { likeItem ->
            likeButton.isVisible = true
            updateLikeIcon(likeItem.isLiked)
        } ?: run {
            likeButton.isVisible = false
        }

        // The flip button uses the same canShareUrl test as the share button, so the two are
        // always shown or hidden together.
        flipButton.isVisible = feedItem.canShareUrl()

        timestampView.isVisible = showTimestamp
        if (showTimestamp) {
            // An explicit createdAt wins over item.dateCreated, and values of zero or less count
            // as missing. For example, createdAt null with dateCreated 0 gives a null timestamp
            // and an empty text.
            val timestamp = (createdAt ?: item.dateCreated).takeIf { it > 0L }
            timestampView.text = timestamp?.let { formatTimestamp(it, itemView.context, false) }
        }
    }

    /**
     * The accent color is cached at construction, but the normal tint is resolved again on every
     * call.
     */
    private fun getIconColor(): Int = if (invertColors) accentColor else ViewUtils.resolveColor(itemView.context, ColorRes.icon_tint)

    fun updateColors(invertColors: Boolean, force: Boolean = false) {
        // Repeated calls with an unchanged flag do nothing unless forced.
        if (!force && this.invertColors == invertColors) return

        this.invertColors = invertColors

        ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(getIconColor()))
        ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(getIconColor()))
        ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(getIconColor()))

        val timestampColor = if (invertColors) accentColor else ViewUtils.resolveColor(itemView.context, ColorRes.timestamp_text)
        timestampView.setTextColor(timestampColor)

        // The unliked icon is tinted with getIconColor, so it must be redrawn whenever the color
        // mode changes.
        flipboardLikeItem?.let { updateLikeIcon(it.isLiked) }
    }

    private fun updateLikeIcon(isLiked: Boolean) {
        val drawable = if (isLiked) {
            ViewUtils.getDrawable(likeButton.context, DrawableRes.ic_liked)
        } else {
            // mutate gives this drawable its own state, so the color filter does not leak to other
            // drawables loaded from the same resource; the liked icon keeps its own colors.
            ViewUtils.getDrawable(likeButton.context, DrawableRes.ic_like).mutate().apply {
                colorFilter = DrawableUtils.createColorFilter(getIconColor())
            }
        }

        likeButton.setImageDrawable(drawable)
    }
}
