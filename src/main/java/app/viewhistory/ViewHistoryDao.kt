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
     * Uses Room's default conflict strategy, which aborts, so inserting an id already stored
     * throws instead of updating that row.
     */
    @Insert
    suspend fun insert(item: ViewHistoryEntity): Long

    // A reverse query returns items newer than timeViewedSeconds, otherwise older ones
    @Query("SELECT * FROM view_history WHERE CASE WHEN :reverse THEN timeViewedSeconds > :timeViewedSeconds ELSE timeViewedSeconds < :timeViewedSeconds END ORDER BY timeViewedSeconds DESC LIMIT :limit")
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
    "SELECT * FROM view_history WHERE type = :type AND CASE WHEN :reverse THEN timeViewedSeconds > :timeViewedSeconds ELSE timeViewedSeconds < :timeViewedSeconds END ORDER BY timeViewedSeconds DESC LIMIT :limit"
