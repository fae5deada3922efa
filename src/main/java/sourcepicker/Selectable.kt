package sourcepicker

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The source picker of a new magazine: the user's followed sections can be checked, and more are
 * found through search ([onSearchFocussed] opens it; [addSection] adds what was found, checked).
 * [onSelectionListener] gets the checked sources after every change.
 */
class Selectable(
    private val activity: FlipboardActivity,
    private val onSelectionListener: (List<ValidSectionLink>) -> Unit,
    private val onSearchFocussed: (Selectable) -> Unit,
) {
    private val selected = LinkedHashMap<String, ValidSectionLink>()
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val padding = (16 * activity.resources.displayMetrics.density).toInt()

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        addView(TextView(activity).apply {
            setText(R.string.source_picker_search)
            setTextColor(Color.GRAY)
            setPadding(0, padding / 2, 0, padding / 2)
            setOnClickListener { onSearchFocussed(this@Selectable) }
        })
        addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        FlipboardManager.instance.user.sections
            .filter { !it.title.isNullOrBlank() && !it.isProfile }
            .mapNotNull { it.toLink() }
            .forEach { addRow(it, false) }
    }

    /** Adds [link] to the list, checked. A source already listed is only checked. */
    fun addSection(link: ValidSectionLink) {
        val existing = list.findViewWithTag<CheckBox>(link.remoteId)
        if (existing != null) {
            existing.isChecked = true
        } else {
            addRow(link, true)
        }
    }

    private fun addRow(link: ValidSectionLink, checked: Boolean) {
        val box = CheckBox(activity).apply {
            tag = link.remoteId
            text = link.title ?: link.remoteId
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selected[link.remoteId] = link else selected.remove(link.remoteId)
                onSelectionListener(selected.values.toList())
            }
        }
        list.addView(box, 0)
        if (checked) {
            selected[link.remoteId] = link
            onSelectionListener(selected.values.toList())
        }
    }

    private fun Section.toLink(): ValidSectionLink? =
        if (remoteId.isEmpty()) null else ValidSectionLink(remoteId, type, feedType, title, description, service = service)
}
