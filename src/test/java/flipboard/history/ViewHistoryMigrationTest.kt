/*
 * Checks that a view history stored in the first database layout still reads correctly after Room
 * upgrades it. The test first fetches the space topic from the stub server, so that the stored
 * JSON comes from a real parsed item. It then writes a version 1 table by hand with raw SQLite.
 * Next it opens the same file through Room with both migrations, which it reads by reflection from
 * ViewHistoryDatabase. Finally it reads the one video row back through the DAO.
 */
package flipboard.history

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.migration.Migration
import app.viewhistory.ViewHistoryItemConverter
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewHistoryMigrationTest : AppTest() {

    @Test
    fun aFirstVersionHistoryIsUpgradedToTheEntityTable() {
        val section = FlipboardManager.instance.user.sectionById("flipboard/topic%2Fspace")
        SectionFetcher.fetch(section, false)
        waitFor(what = "feed") { section.items.isNotEmpty() && !section.isFetching }
        val video = section.items.first { it.id == "space-4" }.toValidItem()!!

        // The name must match the one given to Room.databaseBuilder below, so that Room opens this
        // hand-made file and does not create a new one.
        val file = app.getDatabasePath("history-v1")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE view_history (id TEXT NOT NULL PRIMARY KEY, time_viewed INTEGER NOT NULL, valid_item TEXT NOT NULL)")
            db.execSQL("INSERT INTO view_history VALUES (?, ?, ?)", arrayOf("space-4", 1000L, ViewHistoryItemConverter().toJson(video)))
            // Room reads this version to choose the migrations it runs, here 1 to 2 and then 2 to
            // 3.
            db.version = 1
        }

        // get(null) reads each field without an instance, so the code relies on both migrations
        // being static fields.
        val migrations = listOf("migration1To2", "migration2To3").map { name ->
            ViewHistoryDatabase::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as Migration
        }
        val upgraded = Room.databaseBuilder(app, ViewHistoryDatabase::class.java, "history-v1")
            .addMigrations(*migrations.toTypedArray()).allowMainThreadQueries().build()
        // single() fails unless exactly one video row comes back after the upgrade.
        val row = runBlocking { upgraded.viewHistoryDao().getItemsOfType(0, true, "video", 10) }.single()
        upgraded.close()
        assertEquals("Video: a sunrise seen from orbit", row.title)
        assertEquals("orbit.example", row.domainName)
        assertEquals("Mara Quist", row.publisherName)
        // The 1000 written into time_viewed must come through unchanged.
        assertEquals(1000L, row.timeViewedSeconds)
    }
}
