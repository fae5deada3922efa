/*
 * Represents either a section moved to an index or a section's flag toggled.
 */
package app.feed.ui

import flipboard.service.Section

private sealed class SectionChange {
    class Moved(val index: Int) : SectionChange()
    class Toggled(val section: Section, val flag: Boolean) : SectionChange()
}
