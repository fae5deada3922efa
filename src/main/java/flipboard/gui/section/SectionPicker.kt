package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * Switches between the sections of a family (a topic and its subtopics, a magazine's sections): a
 * list of the sections with the shown one checked. The picked one goes to [onPick], or is opened
 * when there is none.
 */
class SectionPicker(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val links: List<ValidSectionLink>?,
    private val onPick: ((ValidSectionLink) -> Unit)?
) {
    fun show() {
        val choices = links.orEmpty()
        if (choices.isEmpty()) return
        val titles = choices.map { it.title ?: it.remoteId }.toTypedArray()
        val checked = choices.indexOfFirst { it.remoteId == section.remoteId }
        AlertDialog.Builder(activity)
            .setTitle(parentSection?.title ?: section.title)
            .setSingleChoiceItems(titles, checked) { dialog, which ->
                dialog.dismiss()
                val link = choices[which]
                if (link.remoteId == section.remoteId) return@setSingleChoiceItems
                val pick = onPick
                if (pick != null) pick(link) else SectionLauncher.fromValidLink(link).startSection(activity, NAV_FROM)
            }
            .show()
    }

    private companion object {
        const val NAV_FROM = "fast_section_switcher"
    }
}

/** The section switcher opened from a flip section's header. */
typealias SectionTocManager = SectionPicker
