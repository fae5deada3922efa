/*
 * Tests the HTTP byte cache against the local test server, covering cache-only lookups before and
 * after a download and clearing, and which directory getCacheDir picks per the cache_location
 * preference while emptying the other one.
 */
package ads.nativead

import flipboard.service.PreferenceStore
import flipboard.test.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HttpCacheTest : AppTest() {

    @Test
    fun downloadsStayAvailableToCacheOnlyLookupsUntilCleared() {
        val url = server.baseUrl + "img/cache-probe.png?w=16&h=16"
        // Before any download a cache-only lookup returns null, so it never fetches by itself.
        assertNull(HttpCache.getFromCache(url))
        var downloaded: android.util.Pair<ByteArray, String>? = null
        // The fetch yields a pair of the body bytes and the content type.
        HttpCache.fetchBytes(url).subscribe({ downloaded = it.value }, { throw AssertionError(it) })
        waitFor(what = "download") { downloaded != null }
        assertTrue(downloaded!!.second.startsWith("image/png"))
        // Afterwards the cache-only lookup returns exactly the downloaded bytes.
        assertArrayEquals(downloaded!!.first, HttpCache.getFromCache(url)!!.first)

        HttpCache.clearDiskCache()
        assertNull(HttpCache.getFromCache(url))
    }

    @Test
    fun theCacheIsWhereTheSettingSaysAndTheOtherPlaceIsRemoved() {
        val internal = app.getDir("probe-cache", 0)
        val external = app.getExternalFilesDir("probe-cache")!!
        File(internal, "old").writeText("x")
        // With no preference set the external directory is chosen, and stale files in the internal
        // one are removed in the background, hence the wait.
        assertEquals(external, HttpCache.getCacheDir(app, "probe-cache", true))
        waitFor(what = "internal removed") { !File(internal, "old").exists() }

        // Choosing internal reverses the choice, and the external directory must then be gone or
        // empty.
        PreferenceStore.main().edit().putString("cache_location", "internal").commit()
        File(external, "old").writeText("x")
        assertEquals(internal, HttpCache.getCacheDir(app, "probe-cache", true))
        waitFor(what = "external removed") { !File(external, "old").exists() }
        assertFalse(external.exists() && external.list()!!.isNotEmpty())
    }
}
