/*
 * Turns a page template into multi-line text: its name, width and height ranges and item count,
 * then each area's portrait and landscape frame, with a note where the area is full bleed.
 */
package extensions

import flipboard.model.SectionPageTemplate
import java.util.Locale

/** Describes a page template in text, for the template debug screens. */
object PageTemplateFormatter {

    @JvmStatic
    fun format(template: SectionPageTemplate): String = buildString {
        append("Name: ").append(template.name).append('\n')
        append("Width: ").append(range(template.minWidth, template.maxWidth)).append('\n')
        append("Height: ").append(range(template.minHeight, template.maxHeight)).append('\n')
        append("Items: ").append(template.numberOfItems)
        // Areas are numbered from 1, each after a blank line.
        template.areas.forEachIndexed { index, area ->
            append("\n\n#").append(index + 1)
            append("\n  portrait: ").append(frame(area, true))
            if (area.getFullBleedPortrait()) {
                append(" (full bleed)")
            }
            append("\n  landscape: ").append(frame(area, false))
            if (area.getFullBleedLandscape()) {
                append(" (full bleed)")
            }
        }
    }

    /**
     * A max of Int.MAX_VALUE means no upper bound: range(600, Int.MAX_VALUE) gives "600 and up",
     * range(0, 599) gives "0 to 599".
     */
    private fun range(min: Int, max: Int): String =
        if (max == Int.MAX_VALUE) "$min and up" else "$min to $max"

    /**
     * Locale.US keeps a period as the decimal mark on any device; each value has two decimals, so
     * 0.5 prints as "0.50".
     */
    private fun frame(area: SectionPageTemplate.Area, portrait: Boolean): String =
        String.format(
            Locale.US, "x=%.2f y=%.2f w=%.2f h=%.2f",
            area.getX(portrait), area.getY(portrait), area.getWidth(portrait), area.getHeight(portrait)
        )
}
