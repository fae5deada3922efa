/*
 * Deletes one of the user's own sections in two steps. deleteSection asks for confirmation in a
 * dialog, and its positive button calls delete. That method removes the board on the server,
 * refetches the home favorites and passes the user's favorites and opt-outs to the caller. A
 * progress indicator covers the whole request and is dismissed on success and on failure alike.
 */
package app.feed.ui

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Deletes the user's own sections (customized topics, boards) after asking. */
object MagazineManager {

    /**
     * Asks, then deletes [section] (its board, or [remoteId] when it has none) on the server and
     * reloads the home favorites, which [onDeleted] receives.
     */
    @JvmStatic
    fun deleteSection(
        section: Section,
        activity: FlipboardActivity,
        remoteId: String,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        onDeleted: (favorites: List<Section>, optOuts: List<Section>) -> Unit,
    ) {
        // No dialog is built for an activity that is no longer alive.
        if (!activity.isAlive) return
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.delete_section_title_format, section.title))
            .setMessage(R.string.delete_section_message)
            .setPositiveButton(R.string.delete_section_confirm) { _, _ -> delete(section, activity, remoteId, method, navFrom, onDeleted) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun delete(
        section: Section,
        activity: FlipboardActivity,
        remoteId: String,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        onDeleted: (List<Section>, List<Section>) -> Unit,
    ) {
        activity.progressIndicator.show()
        // The request runs on the io scheduler, and results come back on the main thread, where
        // the callbacks touch the UI. A response without success is turned into an exception
        // inside flatMap. As a result, favorites are refetched only after the server confirms the
        // delete, and any failure reaches the error toast instead of onDeleted.
        FlipboardManager.instance.flapClient.client.deleteBoards(listOf(section.boardId ?: remoteId))
            .subscribeOn(Schedulers.io())
            .flatMap { response ->
                if (!response.success) throw IllegalStateException(response.errormessage ?: "deleteBoards failed")
                FavoritesRepository.fetchFavorites()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { activity.dismissProgressIndicator() }
            .subscribe({ favorites ->
                onDeleted(favorites.userFavorites, favorites.userOptOuts)
                // The unsubscribe event is sent only after a successful delete and refetch. It
                // uses remoteId as the section id, even when a board id was what got deleted.
                UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, remoteId)
                    .set(UsageEvent.CommonEventData.method, method)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }, {
                // The error toast is skipped when the activity has died in the meantime.
                if (activity.isAlive) activity.toaster.showError(activity.getString(R.string.delete_section_failed))
            })
    }
}
