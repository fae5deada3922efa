/*
 * Runs a bottom sheet that lists the user's cover stories and favorite sections, plus hidden
 * (opted-out) sections under a header, and lets the user reorder, remove, unhide, delete or
 * personalize them. The flat items list is the state shared by loading, the adapter and drag
 * handling: bindSections rebuilds it from repository results, the adapter renders it, and drags
 * change it in place before moveFavorite2 is called with the new position. Favorites are fetched
 * once on construction and rebound whenever the repository update stream emits a Loaded update.
 * show must run before any action that dismisses the sheet, because dialog is assigned only there.
 * Dismissal submits one edit_home usage event recording whether anything changed.
 */
package app.feed.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.DialogActionListener
import dialogs.FLDialog
import dialogs.FLProgressDialog
import extensions.bindTo
import extensions.bindToActivity
import extensions.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionSheet
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesRepository
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import events.EditionChangedEvent
import reorder.ReorderCallback
import res.R
import tracking.SectionUsage
import utils.StringUtils.format as formatString
import extensions.observeOnMain
import extensions.subscribeOnIo

class HomeEditSheet(
    private val activity: FlipboardActivity,
    private val navMethod: UsageEvent.MethodEventData,
    private val onDone: (() -> Unit)? = null
) {
    /**
     * Set by any remove tap or completed drag, and read only on dismissal to report success as 1
     * or 0.
     */
    private var hasChanged: Boolean = false
    /**
     * Assigned only in show; the personalize, delete and remove paths call dismiss on it and throw
     * if they run before show.
     */
    private lateinit var dialog: Dialog
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Flat adapter model: cover stories first, then favorites, then an optional header followed by
     * hidden sections; drags reorder it in place.
     */
    private val items = mutableListOf<ReorderItem>()
    private val adapter = SectionAdapter()
    /**
     * Section ids already reported as viewed while hidden, so rebinding or recycling rows does not
     * resubmit the display event for this sheet instance.
     */
    private val hiddenSectionIds = mutableSetOf<String>()
    /**
     * A non-null onDone disables dragging and personalizing of rows, and makes a successful remove
     * or delete call onDone and close the sheet.
     */
    private val editable = onDone != null
    /**
     * Assigned at the end of init, after the adapter and layout manager it needs have been
     * created.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Rebinds whenever the repository reports a Loaded update; other update kinds are ignored
        // in onEventBusEvent.
        FavoritesRepository.updates.events()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext {
                onEventBusEvent(it)
            }
            .subscribe(EditionChangedEvent())
        // Initial load runs on the IO scheduler and binds on the main thread; a failure only
        // prints the stack trace and leaves the list as it was.
        FavoritesRepository.fetchFavorites()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EditionChangedEvent<FavoritesAndOptOuts>() {
                override fun onNext(result: FavoritesAndOptOuts) {
                    bindSections(result.userFavorites, result.userOptOuts)
                }

                override fun onError(error: Throwable) {
                    error.printStackTrace()
                }
            })
        itemTouchHelper = ItemTouchHelper(ReorderCallback(adapter, layoutManager, false))
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun onEventBusEvent(update: FavoritesRepository.FavoritesUpdate) {
        if (update is FavoritesRepository.FavoritesUpdate.Loaded) {
            bindSections(update.favoritesAndOptOuts.userFavorites, update.favoritesAndOptOuts.userOptOuts)
        }
    }

    /**
     * Called from the dismiss listener set in show; the dialog argument is unused.
     */
    private fun onSheetDismissed(dialog: DialogInterface) {
        val usage = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
        usage.set(UsageEvent.CommonEventData.success, if (hasChanged) 1 else 0)
        usage.set(UsageEvent.CommonEventData.target_id, navMethod)
        usage.submit()
    }

    /**
     * Rebuilds items from scratch on each call, and the cover stories row is always present and
     * treated as a favorite. For example, 4 favorites and 2 opt-outs give 8 items: cover, 4
     * favorites, header, 2 hidden.
     */
    private fun bindSections(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        // Cover stories always lead the list
        val coverStories = FlipboardManager.instance.user.coverStories
        items.add(ReorderItem.SectionItem(coverStories, true))
        items += favorites.map { ReorderItem.SectionItem(it, true) }
        // The header is added only when there is at least one opt-out, so an empty opt-out list
        // leaves no header row.
        if (optOuts.isNotEmpty()) {
            items.add(ReorderItem.Header(R.string.edit_section_hidden_section_header))
            items += optOuts.map { ReorderItem.SectionItem(it, false) }
        }
        // A full refresh is used because the whole list was replaced.
        adapter.notifyDataSetChanged()

        val countFormat = activity.getString(R.string.edit_home_dialog_count)
        // Dynamic feeds don't count against the favorites limit
        val favoriteCount = favorites.count { !it.meta.dynamicFeed }
        // With 6 favorites of which 2 are dynamic feeds, the count shows 4 against the configured
        // maximum; cover stories are not counted because only favorites is checked.
        countView.text = formatString(countFormat, favoriteCount, AppConfig.get().maxFavoritesCount)
    }

    /**
     * Starts a drag as soon as the handle is pressed, without waiting for a long press; returning
     * false leaves the event unconsumed.
     */
    private fun onReorderTouch(holder: SectionAdapter.SectionViewHolder, v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            itemTouchHelper.startDrag(holder)
        }
        return false
    }

    /**
     * Closes this sheet before opening the personalize dialog for the section.
     */
    private fun onPersonalizeClick(section: Section, v: View) {
        dialog.dismiss()
        ReorderDialog.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
    }

    /**
     * Handles a row's remove or add button, branching on favorite or hidden, dynamic feed, and
     * user-owned writable section. hasChanged is set before any confirmation, so opening a menu
     * and backing out still reports success on dismissal.
     */
    private fun onRemoveClick(isFavorite: Boolean, section: Section, holder: SectionAdapter.SectionViewHolder, v: View) {
        hasChanged = true
        if (isFavorite) {
            // Dynamic favorites get a hide-forever action instead of removal; the alert event is
            // logged when the menu opens, and the confirm event when the action is picked.
            if (section.meta.dynamicFeed) {
                val e = SectionUsage.eventFor(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section)
                e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                e.submit()
                val menu = ActionSheet(activity, v)
                menu.add(R.string.section_hide_forever_action) {
                    activity.progressIndicator.show()
                    // The progress indicator is dismissed in doFinally, after success or failure
                    // alike; this result is not used to rebind the list here.
                    FavoritesRepository.optOutCarouselFavorite2(section)
                        .observeOnMain()
                        .bindTo(contentView)
                        .doFinally {
                            activity.dismissProgressIndicator()
                        }
                        .subscribe(EditionChangedEvent())
                    val confirmEvent = SectionUsage.eventFor(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                    confirmEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                    confirmEvent.submit()
                }
                menu.show()
            } else if (section.isOwnedByUser && !section.isReadOnly) {
                val menu = ActionSheet(activity, v)
                val removeText: String = activity.getString(R.string.action_sheet_remove_from_home)
                menu.addText(removeText) {
                    holder.showRemoveOptions(section)
                }
                val deleteText: String = activity.getString(R.string.action_sheet_delete_section)
                menu.addText(deleteText) {
                    // On success the callback delivers the new favorites and opt-out lists, which
                    // onSectionDeleted binds.
                    MagazineManager.deleteSection(section, activity, section.remoteId, navMethod, "edit_home") { newFavoritesList, newOptOutsList ->
                        onSectionDeleted(newFavoritesList, newOptOutsList)
                    }
                }
                menu.show()
            } else {
                // Any other favorite goes straight to the remove confirmation.
                holder.showRemoveOptions(section)
            }
        } else {
            // For hidden rows, only dynamic feeds are unhidden; tapping a hidden non-dynamic row
            // does nothing beyond marking the sheet changed.
            if (section.meta.dynamicFeed) {
                val e = SectionUsage.eventFor(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                e.submit()
                activity.progressIndicator.show()
                FavoritesRepository.removeOptOut(section)
                    .observeOnMain()
                    .bindTo(contentView)
                    .doFinally {
                        activity.dismissProgressIndicator()
                    }
                    .subscribe(EditionChangedEvent())
            }
        }
    }

    /**
     * Rebinds first, so the list is current even if the sheet stays open; only when onDone was
     * given does it notify onDone and close.
     */
    private fun onSectionDeleted(newFavoritesList: List<Section>, newOptOutsList: List<Section>) {
        bindSections(newFavoritesList, newOptOutsList)
        if (editable) {
            onDone?.invoke()
            dialog.dismiss()
        }
    }

    /**
     * Renders items and applies drag moves to them; as an inner class it reads and writes the
     * sheet's items list directly.
     */
    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallback.ReorderAdapter {
        override fun isReorderable(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Header rows are never draggable; section rows use the flag computed in bind.
            return viewHolder is SectionViewHolder && viewHolder.isReorderable()
        }

        override fun getItemCount() = items.size
        /**
         * Header maps to 1, favorite rows to 2 and hidden rows to 3; types 2 and 3 both create
         * SectionViewHolder, but RecyclerView keeps them in separate recycle pools.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is ReorderItem.Header -> 1
            is ReorderItem.SectionItem -> if ((items[position] as ReorderItem.SectionItem).isFavorite) 2 else 3
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is SectionViewHolder && item is ReorderItem.SectionItem) {
                holder.bind(item.section, item.isFavorite)
            } else if (holder is HeaderViewHolder && item is ReorderItem.Header) {
                holder.titleView.setText(item.titleRes)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) HeaderViewHolder(parent) else SectionViewHolder(parent)
        }

        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.bindingAdapterPosition
            val to = targetViewHolder.bindingAdapterPosition
            // Applies one step of a drag: with items [A, B, C], moving from 0 to 2 removes A,
            // giving [B, C], and inserts it at 2, giving [B, C, A].
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }

        override fun onSelectedChanged(position: Int) {
        }

        /**
         * Runs once a drag ends, with items already in their final order, and reports the move as
         * positions among the user's own favorites, leaving out cover stories and dynamic feeds.
         */
        override fun onMoveCompleted(
            fromPosition: Int,
            fromViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            toViewHolder: RecyclerView.ViewHolder
        ) {
            // The progress dialog stays up until the move request finishes; doFinally below
            // dismisses it on success or failure.
            val progressDialog = FLProgressDialog()
            progressDialog.setMessageRes(R.string.reorder_dialog_title)
            progressDialog.show(activity, "reordering")

            hasChanged = true

            // Positions are sent relative to the user's own favorites only
            val userFavorites = items.filterIsInstance<ReorderItem.SectionItem>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStories }
            val movedItem = items[toPosition]
            // Copy of items with the move undone: the moved item is taken back from toPosition and
            // reinserted at fromPosition.
            val itemsBeforeMove = items.toMutableList().apply { add(fromPosition, removeAt(toPosition)) }
            val favoritesBeforeMove = itemsBeforeMove.filterIsInstance<ReorderItem.SectionItem>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStories }
            // Example: items [cover, X, D, Y, Z] with D dynamic, and Z dragged from 4 to 1, gives
            // [cover, Z, X, D, Y]. The favorites were [X, Y, Z] and are now [Z, X, Y], so this
            // sends 2 and 0. A failure shows a sync error dialog.
            FavoritesRepository.moveFavorite2(favoritesBeforeMove.indexOf(movedItem), userFavorites.indexOf(movedItem))
                .subscribeOnIo()
                .observeOnMain()
                .doFinally {
                    progressDialog.dismiss()
                }
                .bindToActivity(activity)
                .subscribe(object : EditionChangedEvent<FavoritesAndOptOuts>() {
                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        FLDialog().apply {
                            setTitleRes(R.string.sync_error_title)
                            setMessageRes(R.string.magazine_add_failed)
                            show(this@HomeEditSheet.activity, "error")
                        }
                    }
                })
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.home_edit_dialog_category, parent, false)
        ) {
            val titleView = itemView as TextView
        }

        /**
         * Row for both favorite and hidden sections; bind resets all row state and listeners on
         * each call, so a recycled holder acts on its current section.
         */
        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TopicCarouselItem(parent.context)) {
            private val rowView = itemView as TopicCarouselItem
            private var reorderable = true

            init {
                // Full width, with a fixed height taken from section_action_height.
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.context.resources.getDimensionPixelOffset(R.dimen.section_action_height))
            }

            fun isReorderable() = reorderable

            /**
             * Sets up the row for one section. The image comes from the section's preview item
             * when one is available, and otherwise from the configured default magazine image URL.
             */
            fun bind(section: Section, isFavorite: Boolean) {
                val sectionId = section.sectionId
                // Report each hidden section only once per sheet
                if (!isFavorite && sectionId !in hiddenSectionIds) {
                    hiddenSectionIds += sectionId
                    val e = SectionUsage.eventFor(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
                    e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                    e.submit()
                }

                // Only favorites that are neither cover stories nor dynamic feeds can be dragged,
                // and none can when onDone was given.
                reorderable = !section.isCoverStories && !section.meta.dynamicFeed && isFavorite && !editable
                rowView.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                // When a row is not draggable, the handle is GONE (freeing its space) if onDone
                // was given, and INVISIBLE (keeping its space) otherwise.
                rowView.reorderHandleView.visibility = when {
                    reorderable -> View.VISIBLE
                    editable -> View.GONE
                    else -> View.INVISIBLE
                }

                val personalizable = section.canPersonalize() && !section.isReadOnly && !editable
                rowView.titleIconView.visibility = if (personalizable) View.VISIBLE else View.GONE
                rowView.personalizeButton.visibility = if (personalizable) View.VISIBLE else View.GONE
                if (isFavorite) {
                    rowView.removeButton.setImageResource(R.drawable.minus_section_icon_48x48)
                } else {
                    rowView.removeButton.setImageResource(R.drawable.plus_section_icon_48x48)
                }

                // Falls back to the raw title when no display name is set.
                val title = if (section.hasDisplayName()) section.displayName else section.title
                rowView.titleTextView.text = title

                (section.previewItem?.availableImage?.let { ImageManager.with(activity).load(it) }
                    ?: ImageManager.with(activity).loadUrl(AppConfig.get().defaultMagazineImageURLString))
                    .prepare()
                    .into(rowView.itemImageView)

                // Listeners are replaced on every bind and capture this call's section and
                // isFavorite.
                rowView.personalizeButton.setOnClickListener {
                    onPersonalizeClick(section, it)
                }
                rowView.removeButton.setOnClickListener {
                    onRemoveClick(isFavorite, section, this@SectionViewHolder, it)
                }

                rowView.reorderHandleView.setOnTouchListener { v, event ->
                    onReorderTouch(this, v, event)
                }
            }

            /**
             * Asks for confirmation, then removes the section from favorites on the IO scheduler;
             * success and failure are logged through trackUsage with 1 and 0.
             */
            fun showRemoveOptions(section: Section) {
                FLDialog().apply {
                    setTitleText(itemView.findActivity().resources.getString(R.string.action_sheet_remove_from_home))
                    setPositiveRes(R.string.ok)
                    setNegativeRes(R.string.cancel)

                    setActionListener(object : DialogActionListener {
                        override fun onAction(dialog: DialogFragment) {
                            FavoritesRepository.removeFavorite(section, "carousel")
                                .subscribeOnIo()
                                .observeOnMain()
                                .bindToActivity(itemView.findActivity())
                                .doOnNext {
                                    onRemoveSuccess(section, it)
                                }
                                .doOnError {
                                    onRemoveFailure(section, it)
                                }
                                .subscribe(EditionChangedEvent())
                        }
                    })
                }.show(itemView.findActivity(), "remove_from_home")
            }

            /**
             * Rebinds from the returned lists, then, if onDone was given, calls it and closes the
             * sheet.
             */
            private fun onRemoveSuccess(section: Section, result: FavoritesAndOptOuts) {
                val (favorites, optOuts) = result
                section.trackUsage(UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                bindSections(favorites, optOuts)
                if (editable) {
                    onDone?.invoke()
                    dialog.dismiss()
                }
            }

            private fun onRemoveFailure(section: Section, error: Throwable) {
                section.trackUsage(UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
            }
        }
    }

    /**
     * Assigns dialog, so it must be called before any path that dismisses the sheet; the dismiss
     * listener set here triggers the edit_home usage event.
     */
    fun show() {
        val bottomSheet = BottomSheetDialog(activity).apply {
            setContentView(contentView)
            setOnDismissListener {
                onSheetDismissed(it)
            }
        }
        dialog = bottomSheet
        bottomSheet.show()

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
        event.submit()
    }
}
