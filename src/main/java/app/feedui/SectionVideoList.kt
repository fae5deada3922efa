/*
 * Builds a vertical RecyclerView listing the playable videos that follow a focused feed item in a
 * section, and keeps that list in step with the section's item events. subscribe() listens to the
 * section's event bus on the main thread and then calls refresh(), which either rebuilds the list
 * from items already loaded or asks for the section to be updated. Load-more additions are
 * appended one video at a time, while a finished update that is not a load-more rebuilds the whole
 * list. setFocusItem changes which item the list follows and returns to the top, and tapping a row
 * starts playback of that video.
 */
package app.feedui

import ads.nativead.ActionHandler
import ads.nativead.BindingExtensions
import ads.nativead.VideoIntents
import res.ColorRes
import res.DimenRes
import io.reactivex.disposables.Disposable
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.service.VideoBasePackageItem
import flipboard.toolbox.usage.UsageEvent
import utils.StringUtils
import utils.ViewUtils
import events.EditionChangedEvent
import res.StringRes

class SectionVideoList(private val activity: FlipboardActivity, private val originSection: Section, private val parentSection: Section?, private val navFrom: String, private var currentItem: FeedItem?) {
    /**
     * The parent section, when present, supplies the items, exclusions, title and events for the
     * list; the origin section is used only when there is no parent, though its id is always
     * passed to startVideo.
     */
    private val targetSection: Section = parentSection ?: originSection
    private var disposable: Disposable? = null
    private val mediaPlayer: ActionHandler
    private val adapter: VideoListAdapter
    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(ViewUtils.resolveColor(context, ColorRes.list_background))
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(DividerDecoration())
    }

    inner class DividerDecoration : RecyclerView.ItemDecoration() {

        private val dividerHeight = activity.resources.getDimensionPixelSize(DimenRes.divider_height)

        private val dividerPaint = Paint().apply {
            color = ViewUtils.resolveColor(activity, ColorRes.divider)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The first adapter position gets no offset; every later row is pushed down by
            // dividerHeight to leave the gap that onDraw paints into.
            outRect.set(0, if (parent.getChildAdapterPosition(view) == 0) 0 else dividerHeight, 0, 0)
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount > 0) {
                for (i in 0 until childCount) {
                    val view = parent.getChildAt(i)
                    // Only rows after the first get a divider, matching the offsets set in
                    // getItemOffsets.
                    if (parent.getChildAdapterPosition(view) > 0) {
                        val left = 0f
                        val right = parent.width.toFloat()
                        // The cast requires each child's layout params to be MarginLayoutParams,
                        // otherwise it throws.
                        val params = view.layoutParams as ViewGroup.MarginLayoutParams
                        // The band ends at the child's top edge minus its top margin: with top
                        // 200, margin 0 and height 2, it covers 198 to 200.
                        val bottom = view.top.toFloat() - params.topMargin
                        val top = bottom - dividerHeight
                        canvas.drawRect(left, top, right, bottom, dividerPaint)
                    }
                }
            }
        }
    }

    private fun onClickVideo(item: ValidItem<FeedItem>) {
        VideoIntents.startVideo(activity, originSection.sectionId, parentSection?.sectionId, item.id, item.legacyItem, item.legacyItem.videoUrl, navFrom, true, true, UsageEvent.PlaybackStartMethodData.item.name)
    }

    private fun onItemEvent(event: Section.ItemEvent) {
        if (event is Section.ItemEvent.ItemAdded) {
            // Only load-more additions are appended here; excluded items and the focused item
            // itself are skipped.
            if (!event.isLoadMore || targetSection.isExcluded(event.item) || event.item == currentItem) {
                return
            }
            // A group item contributes each of its children, and a plain item stands for itself.
            val children = event.item.items ?: listOf(event.item)
            children.mapNotNull { toPlayableVideo(it) }.forEach { adapter.addVideo(it) }
        } else if (event is Section.ItemEvent.UpdateFinished && !event.isLoadMore) {
            updateVideoList()
        }
    }

    private fun updateVideoList() {
        val sectionItems = targetSection.loadedItems.flatMap {
            it.items ?: listOf(it)
        }
        // indexOf gives -1 when the focused item is null or not loaded, so subList starts at 0 and
        // the whole section is listed; with the focus at index 2 of 5 items, only indices 3 and 4
        // are kept.
        val index = sectionItems.indexOf(currentItem)
        val videos = sectionItems.subList(index + 1, sectionItems.size).mapNotNull {
            if (targetSection.isExcluded(it)) {
                null
            } else {
                toPlayableVideo(it)
            }
        }
        // A non-blank section title fills the "more videos from" string; otherwise the generic
        // "more videos" text is used.
        val subtitle = targetSection.title?.let { ViewUtils.nullIfBlank(it) }?.let { StringUtils.format(activity.getString(StringRes.more_videos_from), it) }
                ?: activity.getString(StringRes.more_videos)
        adapter.updateItems(currentItem, videos, subtitle)
    }

    /**
     * Returns a video only when the item converts to a VideoUrlItem whose URL has a path, whose
     * source domain is not "youtube.com", and whose path ends with one of the extensions AppConfig
     * allows; callers drop the nulls.
     */
    private fun toPlayableVideo(item: FeedItem): VideoUrlItem<FeedItem>? {
        val videoItem = item.toVideoItem(false)
        val videoUrlItem = videoItem as? VideoUrlItem
        if (videoUrlItem != null) {
            val path = Uri.parse(videoUrlItem.videoUrl).path ?: return null
            if (videoUrlItem.sourceDomain != "youtube.com" && AppConfig.get().allowedVideoFileExtensions.any { path.endsWith(it) }) {
                return videoUrlItem
            }
        }
        return null
    }

    private fun refresh() {
        if (targetSection.loadedItems.isNotEmpty()) {
            updateVideoList()
        } else {
            // With nothing loaded, the list is built later, when a non-load-more UpdateFinished
            // event reaches onItemEvent.
            VideoBasePackageItem.updateSection(targetSection, false, false)
        }
    }

    fun subscribe() {
        disposable = BindingExtensions.bindTo(ViewUtils.observeOnMain(targetSection.itemEventBus.events())
                .doOnNext { this.onItemEvent(it) }, recyclerView)
                .subscribeWith(EditionChangedEvent()) as Disposable
        // refresh runs after the subscription exists, so events from any update it starts are
        // received.
        refresh()
    }

    fun unsubscribe() {
        disposable?.dispose()
    }

    fun setFocusItem(feedItem: FeedItem?) {
        currentItem = feedItem
        refresh()
        // Returns to the first row so the list for the new focus is seen from its start.
        recyclerView.scrollToPosition(0)
    }

    init {
        // This runs after recyclerView's initializer because initializers run in declaration
        // order, so the handler and adapter receive a view that already exists.
        mediaPlayer = ActionHandler(activity, null, targetSection, null, null, null, recyclerView, null, "media_player", null)
        adapter = VideoListAdapter(mediaPlayer, this::onClickVideo).apply {
            recyclerView.adapter = this
        }
    }
}
