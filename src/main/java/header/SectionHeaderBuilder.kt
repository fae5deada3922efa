package header

import android.graphics.Typeface
import android.text.TextUtils
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section

/**
 * Builds the section title shown in a toolbar above an item: the section's name, which opens the
 * section when tapped.
 */
class SectionHeaderBuilder(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String) {
    fun build(): TextView = TextView(activity).apply {
        text = section.title
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(typeface, Typeface.BOLD)
        textSize = 16f
        setOnClickListener { SectionLauncher.fromSection(section).startSection(activity, navFrom) }
    }
}
