package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import flipboard.activities.FlipboardActivity
import flipboard.model.MentionLink

/**
 * A caption field where `@username` words mention users of a service. [getMentions] gives each mention
 * with where it stands in [getStrippedText], the text with surrounding blanks removed.
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    /** The mentions known before editing; the text's own `@name` words are added to them. */
    private var knownMentions: List<MentionLink> = emptyList()

    /** [service] names whose users are mentioned (only the app's own users can be). */
    fun setup(activity: FlipboardActivity, service: String, mentions: List<MentionLink>?) {
        knownMentions = mentions.orEmpty()
    }

    fun getStrippedText(): String = text?.toString()?.trim().orEmpty()

    fun getMentions(): List<MentionLink> {
        val stripped = getStrippedText()
        return knownMentions + MENTION.findAll(stripped).map { match ->
            MentionLink(type = "user", username = match.groupValues[1], referringText = match.value,
                referringTextLoc = listOf(match.range.first, match.value.length))
        }.filter { found -> knownMentions.none { it.username == found.username } }.toList()
    }

    private companion object {
        val MENTION = Regex("(?<![\\w@])@(\\w{1,30})")
    }
}
