/*
 * Builds display strings for native content: an attribution line, a read-more line with the app
 * name in bold, and a greeting with the current date, all from localized resources.
 */
package ads.nativead

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import app.R
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager

/** String formatters for the native-content parts. */
object TextFormatter {

    /**
     * With isFlipboard true the line is video_created_by filled with videoCreatedBy (empty when
     * null) and the YouTube name, then trimmed of edge whitespace; the link arguments go unused on
     * that path.
     */
    fun formatLinkText(
        context: Context,
        sectionLink: ValidSectionLink?,
        provider: String?,
        title: String?,
        authorTextColor: Int,
        boldTypeface: Typeface?,
        isFlipboard: Boolean,
        videoCreatedBy: String?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence = if (isFlipboard) {
        context
            .getString(R.string.video_created_by, videoCreatedBy ?: "", context.getString(R.string.youtube))
            .trim()
    } else {
        // Provider and title are joined with the localized dot separator, a missing one left out,
        // and the section link is applied only when one exists.
        val linkText = listOfNotNull(provider, title).joinToString(context.getString(R.string.dot_separator))
        if (sectionLink == null) linkText
        else linkText.linkifySections(listOf(sectionLink), authorTextColor, boldTypeface, false, onClickLink)
    }

    fun buildReadMoreText(context: Context): CharSequence {
        val pretext = context.getString(R.string.read_more_on_flipboard)
        val boldtext = context.getString(R.string.flipboard_app_title)
        return SpannableString.valueOf(pretext).apply boldify@{
            // The app title is found case-insensitively inside the localized sentence; when a
            // translation lacks it, the text comes back with no bold span.
            val index = indexOf(boldtext, 0, true)
            if (index != -1) {
                setSpan(
                    CustomTypefaceSpan(FlipboardManager.instance.bold),
                    index, index + boldtext.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    fun getGreeting(context: android.content.Context): kotlin.String {
        val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getDefault(), java.util.Locale.getDefault())
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        // Hours 4 to 11 give morning and 12 to 18 afternoon; any other hour, such as 19 or 2,
        // gives evening.
        val timeOfDay = when (hour) {
            in 4..11 -> R.string.feed_greeting_morning
            in 12..18 -> R.string.feed_greeting_afternoon
            else -> R.string.feed_greeting_evening
        }

        val timeOfDayGreeting = context.resources.getString(timeOfDay)
        // The month is the full localized name, but the "month day, year" order is fixed whatever
        // the locale.
        val month = calendar.getDisplayName(
            java.util.Calendar.MONTH,
            java.util.Calendar.LONG,
            java.util.Locale.getDefault()
        )
        val day = calendar.get(java.util.Calendar.DAY_OF_MONTH)
        val year = calendar.get(java.util.Calendar.YEAR)
        val dateString = "$month $day, $year"

        // Two lines: the greeting, then the date.
        return "$timeOfDayGreeting\n$dateString"
    }
}
