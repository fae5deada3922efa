/*
 * Binds a list of notification items to a list view, choosing a layout for each item type: a
 * section header, a loading row that may start fetching the user's notifications section, a
 * network-error row, or a full notification row. replaceItems swaps the whole list and redraws.
 * Each row's unread dot compares the item's creation time with a persisted newest-read timestamp,
 * which updateNewestReadTimestamp only ever raises before redrawing.
 */
package app.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.R
import common.PreferenceDelegates
import utils.ViewUtils
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferenceStore
import flipboard.service.VideoBasePackageItem
import flipboard.util.FLTextUtil
import flipboard.util.ImageManager
import flipboard.util.LinkOpener
import time.TimeFormat

/**
 * Backs the notification view.
 */
internal class NotificationsAdapter(val context: Context) : BaseAdapter() {
    /**
     * Rows in display order; the position serves as both index and item id, so ids are not stable
     * across replaceItems.
     */
    private val items = ArrayList<NotificationItem>()
    /**
     * Persisted in the main preference store and compared directly with each item's dateCreated,
     * so both must use the same units.
     */
    private var newestReadNotificationTimestamp: Long by PreferenceDelegates.longPreference(PreferenceStore.main())

    class HeaderViewHolder(header: View) {
        val titleView: TextView = header.findViewById<TextView>(R.id.title) as TextView
    }

    /**
     * Looks up every child of a notification row once, so recycled rows rebind without further
     * findViewById calls.
     */
    class NotificationViewHolder(notificationPanel: View) {
        val authorAvatar: ImageView = notificationPanel.findViewById<ImageView>(R.id.row_notification_author_avatar) as ImageView
        val indicatorView: View = notificationPanel.findViewById<View>(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = notificationPanel.findViewById<AttributionBadgeView>(R.id.row_notification_attribution_badge) as AttributionBadgeView
        val titleText: TextView = notificationPanel.findViewById<TextView>(R.id.row_notification_title_text) as TextView
        val bodyText: TextView = notificationPanel.findViewById<TextView>(R.id.row_notification_text) as TextView
        val itemImage: FLMediaView = notificationPanel.findViewById<FLMediaView>(R.id.row_notification_item_image) as FLMediaView
        val replyButton: View = notificationPanel.findViewById<View>(R.id.row_notification_reply_button)
        val followButton: FollowButton = notificationPanel.findViewById<FollowButton>(R.id.row_notification_follow_button) as FollowButton

        init {
            followButton.from = "notification_list"
        }
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not show until the next call.
     */
    fun replaceItems(newItems: List<NotificationItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): NotificationItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = items.size

    /**
     * BaseAdapter keeps one recycle pool per value of getItemViewType, so this count must exceed
     * every item type; types 0 through 4 fit.
     */
    override fun getViewTypeCount(): Int = 5

    /**
     * Only type-0 rows are clickable; headers, loading rows, error rows and all other types are
     * disabled.
     */
    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) == 0
    }

    override fun getItemViewType(position: Int): Int {
        val notificationItem = getItem(position)
        return notificationItem.type
    }

    /**
     * A convertView is only handed back for a row of the same type, which is why each branch can
     * cast its tag to that type's holder without checking.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val notificationItem = getItem(position)
        when (notificationItem.type) {
            2 -> {
                val section = FlipboardManager.instance.user.notificationsSection
                // Binding the loading row starts a fetch of the notifications section, but only
                // when the section reports that it needs one.
                if (section.needsFetch()) {
                    VideoBasePackageItem.fetch(section, false)
                }

                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.row_loading, parent, false)
                }
            }
            1 -> {
                val headerViewHolder: HeaderViewHolder
                if (convertView != null) {
                    headerViewHolder = convertView.tag as HeaderViewHolder
                } else {
                    // The header layout's root is a text view, which becomes the row and carries
                    // its holder in its tag.
                    val header = LayoutInflater.from(context).inflate(R.layout.notification_section_header, parent, false) as FLTextView
                    headerViewHolder = HeaderViewHolder(header)
                    convertView = header
                    header.tag = headerViewHolder
                }

                headerViewHolder.titleView.text = notificationItem.text
            }
            4 -> if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_network_error, parent, false)
            }
            else -> {
                // Type 0, type 3 and any other type without its own branch render as a full
                // notification row built from the item's feed item.
                val item = notificationItem.feedItem
                val holder: NotificationViewHolder
                if (convertView != null) {
                    holder = convertView.tag as NotificationViewHolder
                    // Drops the previous row's media, so a stale image is not shown while the new
                    // one loads or when this row hides the image.
                    holder.itemImage.clear()
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
                    holder = NotificationViewHolder(convertView)
                    convertView!!.tag = holder
                }

                // Every branch below sets the visibility of all four optional views, because a
                // recycled holder still carries the previous row's state; follow,
                // acceptedYourInvite and unknown types fall to the last branch.
                val notificationType = item.notificationType
                if (notificationType == NotificationType.TYPE_COMMENT.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.COMMENT)
                    holder.followButton.visibility = View.GONE
                    val referredByItems = item.referredByItems
                    // The reply button appears only when there is a referring item to reply to,
                    // and its listener captures that list.
                    if (referredByItems != null && !referredByItems.isEmpty()) {
                        holder.replyButton.visibility = View.VISIBLE
                        holder.replyButton.setOnClickListener { openReferredSection(referredByItems, item) }
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (notificationType == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    val sectionLinks = item.sectionLinks
                    if (sectionLinks != null && !sectionLinks.isEmpty()) {
                        holder.followButton.visibility = View.VISIBLE
                        holder.followButton.section = FlipboardManager.instance.user.getSectionByLink(sectionLinks.get(0))
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (notificationType == NotificationType.TYPE_ADD.typeName || notificationType == NotificationType.TYPE_RETWEET.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (notificationType == NotificationType.TYPE_LIKE.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }

                // Prefer the image of the first referring item; otherwise fall back to the
                // item's own content image.
                val referredByItems = item.referredByItems
                val imageUrl: String? = when {
                    referredByItems == null || referredByItems.isEmpty() -> null
                    else -> referredByItems[0].imageUrl
                }

                val imageSize = context.resources.getDimensionPixelSize(R.dimen.notification_item_image_size)
                // The fallback content image is picked for a square the size of the
                // notification_item_image_size dimension, in pixels.
                var bestImageUrl = imageUrl ?: item.contentImage?.getBestFitUrl(imageSize, imageSize)

                // Rows whose type hid the image, such as comments and followYou, never load one,
                // and a visible image slot with no URL is hidden as well.
                if (holder.itemImage.visibility == View.VISIBLE && bestImageUrl != null) {
                    ImageManager.createRequestBuilder(context)
                            .loadUrl(bestImageUrl)
                            .into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                ImageManager.createRequestBuilder(context)
                        .asCircle()
                        .placeholder(R.drawable.avatar_default_user)
                        .loadImage(item.authorImage)
                        .intoImageView(holder.authorAvatar)

                val title = item.text ?: ""
                val ssb: SpannableStringBuilder = SpannableStringBuilder(title)
                // Passes the author's display name and the bold typeface to applyTypefaceSpan; a
                // missing text was turned into an empty string above.
                val styled = FLTextUtil.applyTypefaceSpan(ssb, item.authorDisplayName, FlipboardManager.instance.getTypeface("bold"))
                // dateCreated is multiplied by 1000 before formatting, so 1500 becomes 1500000,
                // and the result is appended after a space in the tertiary text colour.
                val withDate = FLTextUtil.appendColorSpan(
                    styled,
                    " " + TimeFormat.formatTime(context, item.dateCreated * 1000, true).toString(), ViewUtils.resolveColor(context, R.attr.textTertiary)
                )

                holder.bodyText.text = withDate
                ViewUtils.setTextOrGone(holder.titleText, item.contentTitle)
                // INVISIBLE rather than GONE keeps the row's layout the same whether or not the
                // dot shows; with the boundary at 1000, an item created at 1001 shows the dot and
                // one created at 1000 does not.
                holder.indicatorView.visibility = if (item.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
            }
        }

        return convertView
    }

    private fun openReferredSection(referredByItems: List<FeedItem>, item: FeedItem) {
        // The adapter's context must be an Activity or the cast fails; the reply targets the first
        // referring item in the notifications section and passes the notification author's display
        // name.
        LinkOpener.openReply((context as Activity?)!!, FlipboardManager.instance.user.notificationsSection, referredByItems.get(0), "notification_list", true, true, item.authorDisplayName)
    }

    fun updateNewestReadTimestamp(timestamp: Long) {
        // The boundary only moves forward, so an older or equal timestamp is ignored and causes no
        // redraw.
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            notifyDataSetChanged()
        }
    }

    /**
     * getView compares typeName against FeedItem.notificationType; only comment, followYou,
     * addedPost, retweet and like get their own layout.
     */
    enum class NotificationType(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet")
    }
}
