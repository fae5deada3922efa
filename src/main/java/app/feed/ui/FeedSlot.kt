/*
 * Models feed positions as either a section slot, which can hold a continue-reading host, or a
 * creator slot. Both keep a mutable index.
 */
package app.feed.ui

import flipboard.service.Section

internal sealed class FeedSlot(var index: Int) {
    class SectionSlot(index: Int, val section: Section) : FeedSlot(index) {
        var host: ContinueReadingHost? = null
        override fun toString(): String = "${section.title} : ${section.sectionId}"
    }

    class Creator(index: Int) : FeedSlot(index) {
        override fun toString(): String = "CREATOR"
    }
}
