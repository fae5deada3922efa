package app.viewhistory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Simple DAO to access View History table.
 */
@Dao
interface ViewHistoryDao {

    /**
     * An item viewed again replaces its row, so it moves to the top with its new time.
     * The database's trigger then trims the oldest rows beyond the limit.
     */
    @Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun insert(item: ViewHistoryEntity): Long

    // A reverse query returns items newer than timeViewedSeconds, otherwise older ones
    @Query("SELECT * FROM view_history WHERE CASE WHEN :reverse THEN time_viewed > :timeViewedSeconds ELSE time_viewed < :timeViewedSeconds END ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun getItems(timeViewedSeconds:Long, reverse: Boolean, limit: Int): List<ViewHistoryEntity>

    /**
     * Same paging rule as getItems, limited to rows whose type matches exactly; results are newest
     * first in both directions.
     */
    @Query(SELECT_FILTERING_BY_TYPE_QUERY)
    suspend fun getItemsOfType(
        timeViewedSeconds:Long,
        reverse: Boolean,
        type: String,
        limit: Int
    ): List<ViewHistoryEntity>

}

private const val SELECT_FILTERING_BY_TYPE_QUERY =
    "SELECT * FROM view_history WHERE item_type = :type AND CASE WHEN :reverse THEN time_viewed > :timeViewedSeconds ELSE time_viewed < :timeViewedSeconds END ORDER BY time_viewed DESC LIMIT :limit"
