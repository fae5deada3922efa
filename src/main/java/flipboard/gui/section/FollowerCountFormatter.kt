package flipboard.gui.section

import ads.nativead.formatShortRelativeTime
import ads.nativead.getAttributionDomain
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import flipboard.gui.FLMediaView
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.util.ImageManager
import io.reactivex.android.schedulers.AndroidSchedulers
import model.Author
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Text and avatar helpers for cards and headers: compact counts ("1.2K"), metric labels, item
 * attributions ("Author • source • 2h"), a magazine's contributor names, and round avatars with
 * an initial-letter placeholder.
 */
object FollowerCountFormatter {

    private const val SEPARATOR = " \u2022 "

    // ---- counts ---------------------------------------------------------------------------------

    /** A compact count: 999 stays "999", 1,234 gives "1.2K", 15,300 "15K", 2,500,000 "2.5M". */
    @JvmStatic
    fun format(count: Long): String {
        val magnitude = abs(count)
        val (scaled, suffix) = when {
            magnitude >= 1_000_000_000L -> count / 1_000_000_000.0 to "B"
            magnitude >= 1_000_000L -> count / 1_000_000.0 to "M"
            magnitude >= 1_000L -> count / 1_000.0 to "K"
            else -> return count.toString()
        }
        // One decimal below 10 (1.2K), none above (15K); a trailing ".0" is dropped.
        val text = if (abs(scaled) < 10) String.format(Locale.US, "%.1f", scaled).removeSuffix(".0")
        else abs(scaled).toLong().let { if (scaled < 0) "-$it" else "$it" }
        return text + suffix
    }

    @JvmStatic
    fun format(count: Int): String = format(count.toLong())

    @JvmStatic
    fun formatFollowerCount(count: Int): String = format(count.toLong())

    /** The shown value of a metric: the server's text as it is, or else its count compacted. */
    @JvmStatic
    fun metricValue(metric: Metric): String = metric.value.ifBlank { format(metric.raw) }

    /** A metric as "value label", for example "1.2K Followers". */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun format(context: Context, metric: Metric): String =
        listOf(metricValue(metric), metric.displayName).filter { it.isNotBlank() }.joinToString(" ")

    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String = format(context, metric)

    /** The follower count an item carries in its profile metrics, for the line under its title. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun format(section: Section?, item: FeedItem): String? {
        val metric = item.commentary.profileMetrics?.firstOrNull { it.type == "follower" } ?: return null
        return listOf(metricValue(metric), metric.displayName).filter { it.isNotBlank() }.joinToString(" ")
            .takeIf { it.isNotBlank() }
    }

    /** Who an item comes from: its author, else its source's domain. */
    @JvmStatic
    fun format(item: FeedItem): String? =
        item.authorDisplayName?.takeIf { it.isNotBlank() } ?: sourceOf(item)

    // ---- item texts -------------------------------------------------------------------------------

    @JvmStatic
    fun getPrimaryText(item: FeedItem): String? =
        listOf(item.strippedTitle, item.title, item.plainText, item.text).firstOrNull { !it.isNullOrBlank() }

    /** The line under a numbered entry: author and source. */
    @JvmStatic
    fun getDetailText(item: FeedItem): String? {
        val author = item.authorDisplayName?.takeIf { it.isNotBlank() }
        val source = sourceOf(item)?.takeIf { it != author }
        return listOfNotNull(author, source).joinToString(SEPARATOR).ifEmpty { null }
    }

    private fun sourceOf(item: FeedItem): String? =
        (item.sourceURL?.getAttributionDomain() ?: item.sourceDomain)?.takeIf { it.isNotBlank() }

    /**
     * "Author • source • 2h" in [color], leaving out what is turned off or missing (the source
     * also when it repeats the author). Null when nothing is left.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun buildAttribution(
        context: Context,
        section: Section?,
        item: FeedItem,
        color: Int,
        showAuthor: Boolean,
        showSource: Boolean,
        showTime: Boolean
    ): CharSequence? {
        val author = if (showAuthor) item.authorDisplayName?.takeIf { it.isNotBlank() } else null
        return attribution(context, item, author, color, showSource, showTime)
    }

    /** Like [buildAttribution], with the sponsor named first ("Sponsored by Brand"). */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun formatSponsor(
        context: Context,
        section: Section?,
        item: FeedItem,
        color: Int,
        showSponsor: Boolean,
        showSource: Boolean,
        showTime: Boolean
    ): CharSequence? {
        val sponsorName = listOf(item.sponsor, item.advertiserName, item.authorDisplayName).firstOrNull { !it.isNullOrBlank() }
        val sponsor = if (showSponsor && sponsorName != null) {
            context.getString(flipboard.app.R.string.gui_sponsored_by_format, sponsorName)
        } else null
        return attribution(context, item, sponsor, color, showSource, showTime)
    }

    private fun attribution(context: Context, item: FeedItem, lead: String?, color: Int, showSource: Boolean, showTime: Boolean): CharSequence? {
        val parts = mutableListOf<CharSequence>()
        lead?.let { parts += it }
        if (showSource) {
            sourceOf(item)?.takeIf { source -> parts.none { it.toString().equals(source, ignoreCase = true) } }?.let { parts += it }
        }
        if (showTime && item.dateCreated > 0) {
            parts += formatShortRelativeTime(item.dateCreated, context)
        }
        if (parts.isEmpty()) return null
        val text = SpannableString(parts.joinToString(SEPARATOR))
        text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    // ---- magazines ----------------------------------------------------------------------------------

    /**
     * A magazine's owner followed by its contributors, from the section's contributor list and
     * the cover item's activity, without repeats.
     */
    @JvmStatic
    fun getContributorsList(section: Section, item: FeedItem): List<Author> {
        val names = LinkedHashSet<String>()
        item.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names += it }
        val fromSection: List<Commentary> = section.getContributors().orEmpty()
        val fromItem: List<Commentary> = item.commentary.commentary.orEmpty()
        (fromSection + fromItem)
            .filter { it.type == null || it.type == "owner" || it.type == "contributor" }
            .mapNotNullTo(names) { it.authorDisplayName?.takeIf { name -> name.isNotBlank() } }
        return names.map { Author(it) }
    }

    // ---- avatars -------------------------------------------------------------------------------------

    /** The avatar load running for each view, dropped when the view gets another avatar. */
    private val avatarLoads = WeakHashMap<FLMediaView, Disposable>()

    private val avatarColors = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFF4511E.toInt(), 0xFF6D4C41.toInt()
    )

    /**
     * A round avatar of [size] pixels showing the first letter of [name] on a colour picked from
     * the name, so the same name always gets the same colour. No name gives a plain grey circle.
     */
    @JvmStatic
    fun createDefaultAvatar(context: Context, name: String?, size: Int): Drawable {
        val px = size.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val trimmed = name?.trim().orEmpty()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = if (trimmed.isEmpty()) Color.LTGRAY else avatarColors[(trimmed.hashCode() and 0x7fffffff) % avatarColors.size]
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint)
        if (trimmed.isNotEmpty()) {
            val letter = trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).uppercase(Locale.getDefault())
            paint.color = Color.WHITE
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = px * 0.45f
            paint.textAlign = Paint.Align.CENTER
            val baseline = px / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(letter, px / 2f, baseline, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Shows [imageUrl] cropped to a circle of [avatarSize] in [mediaView], with [name]'s default
     * avatar until it has loaded (and when there is no URL or the load fails). A positive
     * [ringWidth] draws a ring of [ringColor] around it.
     */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, imageUrl: String?, mediaView: FLMediaView, avatarSize: Int, ringWidth: Int, ringColor: Int) {
        val imageView = mediaView.getOrCreateImageView()
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        avatarLoads.remove(mediaView)?.dispose()
        mediaView.clear()
        mediaView.setImageDrawable(withRing(context, createDefaultAvatar(context, name, avatarSize), avatarSize, ringWidth, ringColor))
        if (imageUrl.isNullOrBlank() || avatarSize <= 0) return
        val viewRef = WeakReference(mediaView)
        val request = ImageManager.createRequestBuilder(context).fallbackUrl(imageUrl).bitmap(avatarSize, avatarSize)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                val view = viewRef.get() ?: return@subscribe
                val round = RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true }
                view.setImageDrawable(withRing(view.context, round, avatarSize, ringWidth, ringColor))
            }, { /* the default avatar stays */ })
        avatarLoads[mediaView] = request
    }

    /**
     * The avatar of a list row: like [loadAvatar], with the placeholder tinted [tint] while the
     * image loads and no ring.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun loadImage(context: Context, name: String?, imageUrl: String?, mediaView: FLMediaView, avatarSize: Int, iconSize: Int, tint: Int) {
        loadAvatar(context, name, imageUrl, mediaView, avatarSize, 0, tint)
    }

    private fun withRing(context: Context, avatar: Drawable, size: Int, ringWidth: Int, ringColor: Int): Drawable {
        if (ringWidth <= 0 || size <= 0) return avatar
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        avatar.setBounds(ringWidth, ringWidth, size - ringWidth, size - ringWidth)
        avatar.draw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ringWidth.toFloat()
            color = ringColor
        }
        canvas.drawCircle(size / 2f, size / 2f, (size - ringWidth) / 2f, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    /** The terms-of-use and privacy line, see [setupTosAndPrivacyText]. */
    @JvmStatic
    fun bindLegalText(textView: TextView, navFrom: String?) = setupTosAndPrivacyText(textView, navFrom)
}
