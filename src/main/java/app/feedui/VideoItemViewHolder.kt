/*
 * Binds one focused video, a CurrentVideoItem, into the video_info layout: title, description,
 * publisher avatar and name, and an action bar. The description is hidden when it repeats the
 * title, and each bind starts collapsed. After layout, a posted check shows the expand toggle only
 * when the description's last line is ellipsized. Tapping the toggle switches between the
 * collapsed line limits and unlimited lines and turns the icon.
 */
package app.feedui

import ads.nativead.ActionHandler
import ads.nativead.TextFormatter
import ads.nativead.linkifySections as formatDescription
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cards.ActionBarViewHolder
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import utils.ViewUtils

class VideoItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.video_info, parent, false)) {
    /**
     * Read by onExpandClick to decide which state comes next.
     */
    private var expanded = false
    private val titleView: TextView = itemView.findViewById(IdRes.tv_video_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.tv_video_description)
    private val expandContainer: View = itemView.findViewById(IdRes.expand_collapse_container)
    private val expandIcon: View = itemView.findViewById(IdRes.expand_collapse_icon)
    private val avatarView: FLMediaView = itemView.findViewById(IdRes.video_publisher_avatar)
    private val authorView: TextView = itemView.findViewById(IdRes.tv_video_publisher_name)
    private val actionsHelper: ActionBarViewHolder = ActionBarViewHolder(itemView, actionHandler, true, false)

    private fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            titleView.maxLines = Integer.MAX_VALUE
            descriptionView.maxLines = Integer.MAX_VALUE
            expandIcon.rotation = 180F
        } else {
            // Collapsed limits are four title lines and two description lines; the icon rotation
            // of 180 versus 0 marks the state.
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandIcon.rotation = 0F
        }
    }

    override fun bind(item: ListItem2) {
        // Any other ListItem2 is ignored, leaving the views as an earlier bind left them.
        val currentItem = item as? CurrentVideoItem ?: return
        val videoItem = currentItem.videoItem
        actionsHelper.bindValidItem(videoItem)
        val context = itemView.context
        titleView.text = videoItem.title
        // The toggle stays hidden until the posted check runs, and setExpanded(false) undoes an
        // expanded state left over from a recycled holder.
        expandContainer.visibility = View.GONE
        ViewUtils.setTextOrGone(descriptionView, videoItem.description?.let {
            if (it == videoItem.title) {
                null
            } else it
        }?.formatDescription(null, ViewUtils.resolveColor(context, ColorRes.description_link), FlipboardManager.instance.bold))
        setExpanded(false)
        // Posting defers the check until the new text has been laid out, so the ellipsis count
        // reflects this item; if there is still no layout, the toggle stays hidden.
        descriptionView.post { VideoItemViewHolder.updateExpandVisibility(this) }

        // Without an author section link this block is skipped, so the avatar, name and badge keep
        // their earlier values.
        videoItem.authorSectionLink?.let { sectionLink ->
            sectionLink.image?.let {
                avatarView.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context).load(it).placeholder(DrawableRes.avatar_placeholder).asCircle().into(avatarView)
            } ?: run {
                avatarView.visibility = View.GONE
            }
            // The displayed name is the non-blank section title, otherwise the non-blank source
            // domain, otherwise null; a blank title with domain "example.com" shows "example.com".
            // Tapping the link opens the section link through actionHandler.
            authorView.text = TextFormatter.formatLinkText(context, sectionLink, sectionLink.title?.let { sectionTitle ->
                ViewUtils.nullIfBlank(sectionTitle)
            }.let { sectionTitle ->
                if (sectionTitle != null) {
                    sectionTitle
                } else {
                    videoItem.sourceDomain?.let { viewDomain ->
                        ViewUtils.nullIfBlank(viewDomain)
                    }
                }
            }, videoItem.legacyItem.itemPrice, ViewUtils.resolveColor(context, ColorRes.author_link), FlipboardManager.instance.normal, videoItem is VideoYoutubeItem, videoItem.authorDisplayName) { actionHandler.openSectionLink(it) }
            // The badge appears only when contentQuality is exactly "high"; a resource of 0 clears
            // the left drawable.
            authorView.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.contentQuality == "high") DrawableRes.high_quality_badge else 0, 0, 0, 0)
        }
    }

    companion object {
        private fun onExpandClick(holder: VideoItemViewHolder, view: View) {
            holder.setExpanded(!holder.expanded)
        }

        // Shows the expand toggle only when the description is cut off
        private fun updateExpandVisibility(holder: VideoItemViewHolder) {
            holder.descriptionView.layout?.let { layout ->
                holder.expandContainer.visibility = if ((layout.lineCount > 0) && (layout.getEllipsisCount(layout.lineCount - 1) > 0)) View.VISIBLE else View.GONE
            }
        }
    }

    init {
        // Set once at construction; it reads the holder's current state, so it stays correct
        // across rebinds.
        expandContainer.setOnClickListener { onExpandClick(this, it) }
    }
}
