/*
 * Room database for viewed-item history, stored in the view_history table, with one lazily built
 * instance for the whole app. On every open, a callback drops and recreates an AFTER INSERT
 * trigger that keeps only the newest rows by time_viewed. Two migrations bring older files to
 * version 3. The 1→2 migration adds title, publisher, domain and type columns plus an index and
 * then backfills them, and the 2→3 migration rewrites publisher names. Both backfills go through
 * updateAllItems, which decodes each row's stored valid_item JSON and writes the columns chosen by
 * a writer object.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import app.viewhistory.ViewHistoryDao
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryItemConverter

@androidx.room.Database(entities = [app.viewhistory.ViewHistoryEntity::class], version = 3, exportSchema = false)
@androidx.room.TypeConverters(ViewHistoryItemConverter::class)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun viewHistoryDao(): ViewHistoryDao

    companion object {
        /**
         * Built on first access with the application context, with the callback and both
         * migrations registered before build.
         */
        val instance: ViewHistoryDatabase by lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.appContext,
                ViewHistoryDatabase::class.java,
                "view_history_database"
            ).addCallback(triggerResetCallback)
                .addMigrations(migration1To2)
                .addMigrations(migration2To3).build()
        }

        /**
         * The row limit is read from AppConfig once, when this string is built. With a limit of
         * 100, the 101st insert deletes the row with the oldest time_viewed.
         */
        private val trimTriggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppConfig.instance.historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * A fixed query that binds no arguments, matching argCount 0.
         */
        private val allItemsSelector = object : SupportSQLiteQuery {
            override val sql = "SELECT * FROM view_history"
            override fun bindTo(statement: SupportSQLiteProgram) {}
            override val argCount = 0
        }

        private fun updateAllItems(
            db: SupportSQLiteDatabase,
            valuesWriter: (ContentValues, ValidItem<FeedItem>) -> Unit
        ) {
            // One ContentValues is reused for every row. The clear below keeps one row's columns
            // from leaking into the next update.
            val contentValues = ContentValues()
            val cursor = db.query(allItemsSelector)
            // The cursor is opened before the transaction starts, and all row updates commit
            // together at the end.
            db.beginTransaction()
            val converter = ViewHistoryItemConverter()
            if (cursor.moveToFirst()) {
                do {
                    val validItemJson = cursor.getString(cursor.getColumnIndex("valid_item"))
                    val validItem = converter.fromJson2(validItemJson)
                    val id = cursor.getString(cursor.getColumnIndex("id"))

                    contentValues.clear()

                    valuesWriter(contentValues, validItem)

                    // Rows are matched by the id string read from the cursor, and only the columns
                    // the writer put are changed.
                    db.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, contentValues, "id=?", arrayOf(id))
                } while (cursor.moveToNext())
            }
            cursor.close()
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The schema changes commit in their own transaction before the backfill, which
                // opens a separate transaction inside updateAllItems.
                db.beginTransaction()
                db.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                db.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                db.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // Existing rows need a value for a NOT NULL column, so an empty-string default is
                // given.
                db.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                db.setTransactionSuccessful()
                db.endTransaction()

                updateAllItems(db, TitleValuesWriter)
            }
        }

        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only publisher_name is recomputed here, and the other backfilled columns stay as
                // they are.
                updateAllItems(db, PublisherValueWriter)
            }
        }

        private val triggerResetCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Dropping the trigger first makes every open install the current limit. CREATE
                // TRIGGER IF NOT EXISTS alone would keep a trigger built with an older limit.
                @Suppress("SqlNoDataSourceInspection") db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(trimTriggerSql)
            }
        }

        /**
         * A function object, so it can be passed straight to updateAllItems as valuesWriter.
         */
        private object PublisherValueWriter : (ContentValues, ValidItem<FeedItem>) -> Unit {
            override fun invoke(p1: ContentValues, p2: ValidItem<FeedItem>) = p1.writePublisher(p2)
            private fun ContentValues.writePublisher(validItem: ValidItem<FeedItem>) {
                put("publisher_name", ViewHistoryHelper.getSourceName(validItem))
            }
        }

        /**
         * Fills every column added by the 1→2 migration from the decoded item.
         */
        private object TitleValuesWriter : (ContentValues, ValidItem<FeedItem>) -> Unit {
            override fun invoke(p1: ContentValues, p2: ValidItem<FeedItem>) = p1.writeValues(p2)
            private fun ContentValues.writeValues(validItem: ValidItem<FeedItem>) {
                put("title", ViewHistoryHelper.getItemTitle(validItem))
                put("publisher_name", ViewHistoryHelper.getSourceName(validItem))
                put("domain_name", validItem.sourceDomain)
                put("item_type", validItem.type)
            }
        }
    }
}
