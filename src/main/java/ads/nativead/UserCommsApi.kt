package ads.nativead

import flipboard.model.UserCommsItem
import flipboard.service.FlipboardManager
import io.reactivex.Observable

/** Fetches one user-comms card (prompt, tooltip, snackbar) by its id. */
object UserCommsApi {
    @JvmStatic
    fun fetch(id: String): Observable<UserCommsItem> = FlipboardManager.instance.flapClient.getUserCommsById(id)

    @JvmStatic
    fun fetchItem(id: String): Observable<UserCommsItem> = fetch(id)
}

object UserCommsFetcher {
    @JvmStatic
    fun fetch(id: String): Observable<UserCommsItem> = UserCommsApi.fetch(id)
}

/** Shows this card on [activity], anchored at [anchorView], with the card's own texts and action. */
fun UserCommsItem.showUserCommWithDefaults(activity: android.app.Activity, anchorView: android.view.View?) =
    showUserComm(activity, anchorView)

/** Formats an item description: section names become links in [color] and [typeface], web links too. */
fun CharSequence.formatDescription(sections: List<flipboard.model.ValidSectionLink>?, color: Int, typeface: android.graphics.Typeface?): CharSequence =
    linkifySections(sections, color, typeface)
