/*
 * Checks two text helpers against the Robolectric app context. formatTimestamp turns epoch seconds
 * into a relative label, in long or short form, and falls back to a date for older times. The
 * attribution and linkify extensions build Spanned text, whose clickable spans the test finds,
 * measures and fires.
 */
package ads.nativead

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.view.View
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.test.AppTest
import flipboard.util.FLTextUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextFormatTest : AppTest() {

    /**
     * Epoch seconds for a moment the given number of seconds ago. A negative argument gives a
     * future time, for example ago(-600) is ten minutes ahead.
     */
    private fun ago(seconds: Long) = System.currentTimeMillis() / 1000 - seconds

    @Test
    fun timesReadAsMinutesHoursAndDaysAgoThenAsADate() {
        // The offsets straddle each boundary. -600 and 30 read as Just now, 90 as one minute, 305
        // as five minutes and 5400 as one hour. 10805 reads as three hours, 129600 (36 hours) as
        // Yesterday and 259205 as three days.
        val times = listOf(-600L, 30L, 90L, 5 * 60 + 5L, 90 * 60L, 3 * 3600 + 5L, 36 * 3600L, 3 * 86400 + 5L)
        assertEquals(
            listOf("Just now", "Just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "Yesterday", "3 days ago"),
            times.map { formatTimestamp(ago(it), app, false).toString() })
        assertEquals(
            listOf("Just now", "Just now", "1m", "5m", "1h", "3h", "Yesterday", "3d"),
            times.map { formatTimestamp(ago(it), app, true).toString() })
        // At 30 days the label becomes a plain date, compared against DateUtils, which takes
        // milliseconds, hence the times 1000.
        val lastMonth = ago(30 * 86400L)
        assertEquals(DateUtils.formatDateTime(app, lastMonth * 1000, DateUtils.FORMAT_SHOW_DATE), formatTimestamp(lastMonth, app, true).toString())
    }

    @Test
    fun attributionLinksTheAuthorAndWebAddresses() {
        val section = FlipboardManager.instance.user.sectionById("flipboard/topic%2Ftechnology")
        SectionFetcher.fetch(section, false)
        waitFor(what = "feed") { section.items.isNotEmpty() && !section.isFetching }
        val item = section.items.first { it.id == "tech-1" }

        var opened: ValidSectionLink? = null
        // The callback captures the tapped ValidSectionLink, so the test can check that the author
        // span opens that author's user section.
        val text = item.buildAuthorAttribution(app, Color.RED, Typeface.DEFAULT_BOLD) { opened = it } as Spanned
        assertEquals("By Mara Quist", text.toString())
        val click = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Mara Quist", text.subSequence(text.getSpanStart(click), text.getSpanEnd(click)).toString())
        click.onClick(View(app))
        assertEquals("flipboard/user%2F101", opened!!.remoteId)

        // Only the web address should get an FLURLSpan; single() fails if the surrounding words
        // were linked as well.
        val linked = "More at https://news.example/a and nowhere else".linkifySections(null, Color.RED) as Spanned
        val url = linked.getSpans(0, linked.length, FLTextUtil.FLURLSpan::class.java).single()
        assertEquals("https://news.example/a", linked.subSequence(linked.getSpanStart(url), linked.getSpanEnd(url)).toString())
    }
}
