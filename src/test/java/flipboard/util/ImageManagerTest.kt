/*
 * A Robolectric test of the image loader against the shared server: a bitmap fetched at a given
 * size, then an image loaded into a view.
 */
package flipboard.util

import android.graphics.Bitmap
import android.widget.ImageView
import ads.nativead.HttpCache
import flipboard.test.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageManagerTest : AppTest() {

    @Test
    fun imagesAreLoadedFromTheServerAndKeptOnDisk() {
        val url = server.baseUrl + "img/story-space-1.png?w=120&h=80"
        var bitmap: Bitmap? = null
        // The size asked for matches the w and h in the URL, and the decoded bitmap must come back
        // at exactly 120×80.
        ImageManager.with(app).load(url).fetchBitmap(120, 80).subscribe({ bitmap = it }, { throw AssertionError(it) })
        waitFor(what = "bitmap") { bitmap != null }
        assertEquals(120, bitmap!!.width)
        assertEquals(80, bitmap!!.height)
        // After the fetch, the response must be in the HTTP cache of the loader's client.
        assertTrue(HttpCache.hasInCache(url, ImageManager.okHttpClient))

        val view = ImageView(app)
        // Laying the view out gives it a 60×40 size before the image is loaded into it.
        view.layout(0, 0, 60, 40)
        ImageManager.with(app).load(server.baseUrl + "img/story-space-2.png?w=60&h=40").intoImageView(view)
        waitFor(what = "image shown") { view.drawable != null }
        assertNotNull(view.drawable)
    }
}
