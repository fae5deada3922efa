package flipboard.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's database of per-user data. Every table keys its rows by the owning user's uid and
 * keeps the object itself as a JSON descriptor: sections, accounts, userstate, and the table given
 * by [magazinesTable] (its full column spec, for example "magazines(id INTEGER PRIMARY KEY, ...)").
 * An upgrade drops the tables; they are filled again from the server.
 */
class MagazineDatabaseHelper(
        private val magazinesTable: String,
        version: Int,
        context: Context,
) : SQLiteOpenHelper(context, DATABASE_NAME, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sections(id INTEGER PRIMARY KEY, uid TEXT, sectionId TEXT, position INTEGER, descriptor BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, descriptor BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS userstate(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS $magazinesTable")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in TABLES) {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onUpgrade(db, oldVersion, newVersion)

    companion object {
        const val DATABASE_NAME = "flipboard.db"
        val TABLES = listOf("sections", "accounts", "userstate", "magazines")
    }
}

/**
 * Work run inside one database transaction by FlipboardManager.runInTransaction, which sets [db]
 * and [table] first. An exception thrown by [run] rolls the transaction back; [done] runs after
 * every attempt.
 */
abstract class DatabaseHandler {
    lateinit var db: SQLiteDatabase
    lateinit var table: String

    abstract fun run()

    open fun done() {}
}

/** Deletes every row of [table] that belongs to [user]. */
class DeleteUserTableHandler(
        private val user: AppSettings,
        private val manager: FlipboardManager,
        private val tableName: String,
) : DatabaseHandler() {

    override fun run() {
        val deleted = db.delete(table, "uid = ?", arrayOf(user.uid))
        manager.logger.debug("deleted %d rows of %s for user %s", deleted, tableName, user.uid)
    }
}
