package app.viewhistory

import androidx.paging.PagingSource
import androidx.paging.PagingState

/**
 * Loads pages of the View History table, keyed by timeViewedSeconds. A negative key loads in reverse.
 */
class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private var type: String?
) : PagingSource<Long, ViewHistoryEntity>() {

    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        return try {
            // The initial key -1 means reverse from 1 second, so every row newer than 1 is
            // returned.
            val key = params.key ?: -1L
            val negative = key < 0
            // Sign selects direction: -500 loads rows newer than 500, 500 loads rows older than
            // 500.
            val actualKey = if (negative) key * -1 else key
            val posts = when (val type = type) {
                null, "" ->  // If type is null or empty, then no filters
                    viewHistoryDao.getItems(actualKey, negative, params.loadSize)
                else ->  // there is a filter by type
                    viewHistoryDao.getItemsOfType(actualKey, negative, type, params.loadSize)
            }

            LoadResult.Page(
                data = posts,
                // A negative key queries in reverse from the first item
                prevKey = posts.firstOrNull()?.let { it.timeViewedSeconds * -1 },
                nextKey = posts.lastOrNull()?.timeViewedSeconds
            )

        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * The refresh key is used for subsequent refresh calls to PagingSource.load after the initial load.
     */
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? {
        // Refresh always starts from the initial key
        return -1L
    }
}
