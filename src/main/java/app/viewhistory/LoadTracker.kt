package app.viewhistory

import flipboard.history.ViewHistoryDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Knows the oldest entry of the reading history, so the list can tell when the user has scrolled
 * to its end. The entry is read once, in the background, when the tracker is made; until then
 * [lastItem] is null.
 */
class LoadTracker {
    @Volatile
    private var oldest: ViewHistoryEntity? = null

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            oldest = runCatching {
                ViewHistoryDatabase.instance.viewHistoryDao().getItems(0, true, Int.MAX_VALUE).lastOrNull()
            }.getOrNull()
        }
    }

    fun lastItem(): ViewHistoryEntity? = oldest
}

/** The item a history entry was made from. */
fun ViewHistoryEntity.legacyItemHolder() = validItem
