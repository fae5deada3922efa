/*
 * Builds display text for feed items: author bylines with clickable section links, attribution
 * domains, hashtag and headline prefixes, and relative or absolute timestamps. linkifySections is
 * the shared step that turns section titles and web URLs inside a string into click, URL and
 * typeface spans on a copy of the input. The time formatters take timestamps in seconds and
 * compare them with the current wall clock. formatTimestamp uses relative wording within a week
 * and an absolute date beyond it.
 */
package ads.nativead

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import app.R
import utils.StringUtils
import extensions.trimToNull
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import model.Author
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Splits on single spaces, trims whitespace from the ends of each piece and rejoins with one
 * space, so "a \tb" becomes "a b".
 */
fun CharSequence.collapseWhitespace() = split(" ").joinToString(" ") { it.trim() }

/**
 * Returns null when neither the author section link title nor the display name has non-blank text.
 * Otherwise the localized byline is linkified with the item's section links, filtered to text-link
 * and author types, so the name becomes clickable when a matching section exists.
 */
fun FeedItem.buildAuthorAttribution(context: Context, color: Int, typeface: Typeface? = null, onSectionClick: ((v: ValidSectionLink) -> Unit)? = null): CharSequence? {
    val displayName = (authorSectionLink?.title ?: authorDisplayName)?.trimToNull()
    val formatted = displayName?.let { StringUtils.format(context.getString(R.string.by_x), it) } ?: return null
    val validSections = sectionLinks?.mapNotNull { toValidSectionLink(it) }
    return formatted.linkifySections(validSections, color, typeface, false, onSectionClick)
}


fun String.getAttributionDomain(): String? {
    val headerUrl = toHttpUrlOrNull()
    val domain = headerUrl?.topPrivateDomain()
    var attributionDomain = domain
    if (domain != null && AppConfig.current().imageAttributionDomainBlacklist.contains(domain)) {
        attributionDomain =  null
    }
    return attributionDomain
}


/**
 * The substring must occur in this text; otherwise indexOf returns -1 and the insert throws.
 */
fun CharSequence.insertHashBefore(substring: String) = StringBuilder(this)
    .insert(this.indexOf(substring), '#').toString()

/**
 * Seconds are multiplied by 1000 for DateUtils. The date is always shown, and the time only when
 * withTime is set.
 */
fun formatAbsoluteDate(timestampSeconds: Long, context: Context, withTime: Boolean):
        CharSequence {
    val formatFlags = if (withTime)
        DateUtils.FORMAT_SHOW_TIME
    else
        0
     return DateUtils.formatDateTime(
        context,
        timestampSeconds * 1000,
        formatFlags or DateUtils.FORMAT_SHOW_DATE
    )
}

/**
 * With no authors the result is null, and one or two authors are all named. Three or more name the
 * first author plus a count of the rest, so four authors give the first name and 3.
 */
fun List<Author>.joinAuthorNames(context: Context): CharSequence? {
    val authorNames = map { it.name }
    val byAuthors = when (size) {
        0 -> null
        1 -> StringUtils.format(context.getString(R.string.by_x), authorNames[0])
        2 -> StringUtils.format(context.getString(R.string.by_x_and_y), authorNames[0], authorNames[1])
        else -> StringUtils.format(
            context.getString(
                if (size - 1 == 1) R.string.by_x_and_one_other else R.string.by_x_and_x_others
            ),
            authorNames[0], size - 1
        )
    }
    return byAuthors
}

/**
 * Both spans cover only the two-character prefix "# " at index 0, dimming it to half opacity in
 * the light typeface. The appended text keeps its own spans, and an immutable copy is returned.
 */
fun CharSequence.formatHeadline(): CharSequence {
    val result = SpannableStringBuilder()
    val contentHeaderPreHashAlphaSpan = AlphaSpan(0.5f)
    var flag = result.length
    val typefaceSpan = CustomTypefaceSpan(FlipboardManager.instance.light)
    val typefaceStart = result.length
    result.append("# ")
    result.setSpan(typefaceSpan, typefaceStart, result.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    result.setSpan(contentHeaderPreHashAlphaSpan, flag, result.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    result.append(this)
    return SpannedString(result)
}

/**
 * Adds click and typeface spans for [validSections] found in this text, and URL spans for web links.
 */
fun CharSequence.linkifySections(validSections: List<ValidSectionLink>?, color: Int, typeface: Typeface? = null, skipFilter: Boolean = false, onSectionClick: ((v: ValidSectionLink) -> Unit)? = null): CharSequence {
    val buffer = SpannableString.valueOf(this)
    // Without skipFilter, only textLink and author sections are linked; a null list links no
    // sections, but URLs are still processed.
    val sections = when {
        skipFilter -> validSections
        validSections == null -> null
        else -> kotlin.run {
            validSections.filter { section ->
                section.type == "textLink" || section.type == "author"
            }
        }
    }
    sections?.forEach { section ->
        val title = section.referringText?.trimToNull()
            ?: section.title?.trimToNull()
            ?: return@forEach
        // The first entry of referringTextLoc gives the start offset. When it is absent or empty,
        // the first occurrence of the title is used, and -1 skips the section. An explicit offset
        // must leave room for the title, or setSpan throws.
        val startIndex = section.referringTextLoc?.let {
            if (it.isNotEmpty()) it[0] else null
        } ?: buffer.indexOf(title)
        if (startIndex > -1) {
            val endIndex = startIndex + title.length
            if (onSectionClick != null) {
                buffer.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onSectionClick(section)
                    }

                    // Only the colour is set, so the link is drawn in that colour without the
                    // default underline.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (typeface != null) {
                buffer.setSpan(CustomTypefaceSpan(typeface), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    // Every web URL match gets a URL span carrying the matched text and colour, separately from
    // section spans, so a URL inside a section title carries both.
    Patterns.WEB_URL.matcher(buffer).also { while (it.find()) {
        val start = it.start()
        val end = it.end()
        val span = FLTextUtil.FLURLSpan(it.group(), color)
        buffer.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (typeface != null) {
            buffer.setSpan(CustomTypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }}
    return buffer
}


/**
 * Same shape as formatHeadline, but the prefix is a lone "#" in the black typeface at full
 * opacity.
 */
fun CharSequence.formatHashtag(): CharSequence {
    val result = SpannableStringBuilder()
    val contentHeaderAlphaSpan = AlphaSpan(1f)
    var start = result.length
    val typefaceSpan = CustomTypefaceSpan(FlipboardManager.instance.black)
    val typefaceStart = result.length
    result.append("#")
    result.setSpan(typefaceSpan, typefaceStart, result.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    result.setSpan(contentHeaderAlphaSpan, start, result.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    result.append(this)
    return SpannedString(result)
}

@Suppress("UnnecessaryVariable")
fun formatRelativeTime(timestampSeconds: Long, context: Context): CharSequence {
    // Future timestamps clamp to zero elapsed time and read as just now.
    val elapsedMillis = max(0, System.currentTimeMillis() - 1000 * timestampSeconds)
    val minuteMillis = 1000 * 60L
    val hourMillis = minuteMillis * 60L
    val dayMillis = hourMillis * 24L

    val resources = context.resources
    val result = when {
        // At 90 minutes elapsed (5,400,000 ms), the minute checks and the under-one-hour check
        // fail but the under-two-hours check passes, giving the one-hour string. At 45 minutes the
        // minutes string gets 45.
        elapsedMillis < minuteMillis -> resources.getString(R.string.just_now)
        elapsedMillis < minuteMillis * 2 -> resources.getString(R.string._1_minute_ago)
        elapsedMillis < hourMillis -> StringUtils.format(
            resources.getString(R.string.date_x_minutes_ago),
            TimeUnit.MILLISECONDS.toMinutes(
                elapsedMillis
            )
        )
        elapsedMillis < hourMillis * 2 -> resources.getString(R.string._1_hour_ago)
        elapsedMillis < dayMillis -> StringUtils.format(
            resources.getString(R.string.date_x_hours_ago),
            TimeUnit.MILLISECONDS.toHours(elapsedMillis)
        )
        // Between 24 and 48 hours reads as yesterday. After that, whole days are counted with
        // truncation, so 71 hours gives 2.
        elapsedMillis < 2 * dayMillis -> resources.getString(R.string.yesterday)
        else -> StringUtils.format(
            resources.getString(R.string.date_x_days_ago),
            TimeUnit.MILLISECONDS.toDays(elapsedMillis)
        )
    }
    return result
}

@Suppress("UnnecessaryVariable")
fun formatShortRelativeTime(timestampSeconds: Long, context: Context): CharSequence {
    // Unlike the long form, there are no one-minute or one-hour special strings, so 90 seconds
    // yields the short minutes string with 1.
    val elapsedMillis = max(0, System.currentTimeMillis() - 1000 * timestampSeconds)
    val minuteMillis = 1000 * 60L
    val hourMillis = minuteMillis * 60L
    val dayMillis = hourMillis * 24L

    val resources = context.resources
    val result = when {
        elapsedMillis < minuteMillis -> resources.getString(R.string.just_now)
        elapsedMillis < hourMillis -> StringUtils.format(
            resources.getString(R.string.date_x_minutes_ago_short),
            TimeUnit.MILLISECONDS.toMinutes(
                elapsedMillis
            )
        )
        elapsedMillis < dayMillis -> StringUtils.format(
                resources.getString(R.string.date_x_hours_ago_short),
                TimeUnit.MILLISECONDS.toHours(elapsedMillis)
        )
        elapsedMillis < 2 * dayMillis -> resources.getString(R.string.yesterday)
        else -> StringUtils.format(
                resources.getString(R.string.date_x_days_ago_short),
                TimeUnit.MILLISECONDS.toDays(elapsedMillis)
        )
    }
    return result
}

/**
 * Format a timestamp in one of two ways: if the current time is less than a week from the given
 * timestamp, either an abbreviated or a long relative time; otherwise, an absolute date.
 */
fun formatTimestamp(timestampSeconds: Long, context: Context, shortFormat: Boolean) =
    if (System.currentTimeMillis() - timestampSeconds * 1000 <= DateUtils.WEEK_IN_MILLIS) {
        // Reached when no more than 604,800,000 ms has passed, including future timestamps, whose
        // difference is negative.
        if (shortFormat) {
            formatShortRelativeTime(
                timestampSeconds,
                context
            )
        } else {
            formatRelativeTime(timestampSeconds, context)
        }
    } else {
        // Older timestamps show only the date, without the time.
        formatAbsoluteDate(timestampSeconds, context, false)
    }
