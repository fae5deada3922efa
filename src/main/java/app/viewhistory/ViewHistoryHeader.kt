/*
 * Lays out in code a horizontal bar with back, title, a hidden row of type choices, search and
 * clear. The search button toggles search mode, which hides the title and clear and shows the
 * choices. Tapping a choice selects its type, and tapping it again deselects it. selectType
 * restyles the choices and passes the type to the search callback only in search mode. Leaving
 * search resets the selection, reports null so every item shows, then reports the mode change.
 * Back while searching leaves search instead of calling onBack.
 */
package app.viewhistory

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * The bar above the reading history: back, the title, search and clear. Search swaps the title
 * for the item types the history can be narrowed to; closing search shows every item again.
 */
class ViewHistoryHeader(context: Context) : LinearLayout(context) {

    /**
     * Uses system drawables as icons. The strings set the content descriptions.
     */
    private val backButton = iconButton(android.R.drawable.ic_menu_revert, R.string.section_toolbar_back)
    val titleView: TextView = TextView(context).apply {
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER_VERTICAL
    }
    /**
     * Hidden until search mode, where it takes the title's place.
     */
    private val typeChoices = LinearLayout(context).apply {
        orientation = HORIZONTAL
        visibility = View.GONE
    }
    /**
     * null means no type is chosen and every item shows.
     */
    private var selectedType: String? = null
    private val searchButton = iconButton(android.R.drawable.ic_menu_search, R.string.view_history_search)
    val clearButton: ImageButton = iconButton(android.R.drawable.ic_menu_delete, R.string.view_history_clear)

    private var onSearchTextChanged: ((String?) -> Unit)? = null
    private var onSearchModeToggled: ((Boolean) -> Unit)? = null

    /** Whether the type choices are shown. */
    var isSearchActive = false
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(backButton)
        // Title and choices both take weight 1, and only one of them is visible at a time.
        addView(titleView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(typeChoices, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(searchButton)
        addView(clearButton)
        searchButton.setOnClickListener { setSearchActive(!isSearchActive) }
        for ((type, label) in TYPES) {
            typeChoices.addView(TextView(context).apply {
                // The tag holds the FeedItem type that selectType compares against.
                tag = type
                setText(label)
                // These values are raw pixels, not dp.
                setPadding(24, 16, 24, 16)
                // Tapping the chosen type again deselects it.
                setOnClickListener { selectType(if (selectedType == type) null else type) }
            })
        }
        // Runs while search is off and before any callback is set, so it only styles every choice
        // as unselected.
        selectType(null)
    }

    /** Shows only the items of [type] (a [FeedItem] type), or all of them for null. */
    fun selectType(type: String?) {
        selectedType = type
        for (i in 0 until typeChoices.childCount) {
            val choice = typeChoices.getChildAt(i) as TextView
            // With a null type no tag matches, so every choice is drawn grey and normal.
            val selected = choice.tag == type
            choice.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            choice.setTextColor(if (selected) Color.BLACK else Color.GRAY)
        }
        // Outside search mode the choice is only restyled and nothing is reported.
        if (isSearchActive) onSearchTextChanged?.invoke(type)
    }

    private fun iconButton(icon: Int, description: Int) = ImageButton(context).apply {
        setImageResource(icon)
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = context.getString(description)
    }

    fun setOnClickBack(onBack: () -> Unit) {
        // While searching, back first leaves search mode.
        backButton.setOnClickListener { if (isSearchActive) setSearchActive(false) else onBack() }
    }

    fun setSearchTextChangedCallback(callback: (String?) -> Unit) {
        onSearchTextChanged = callback
    }

    fun setSearchModeToggled(callback: (Boolean) -> Unit) {
        onSearchModeToggled = callback
    }

    /** Shows or hides the type choices; hiding them shows every item again. */
    fun setSearchActive(active: Boolean) {
        // Repeating the current mode does nothing and calls no callbacks.
        if (active == isSearchActive) return
        isSearchActive = active
        titleView.visibility = if (active) View.GONE else View.VISIBLE
        typeChoices.visibility = if (active) View.VISIBLE else View.GONE
        clearButton.visibility = if (active) View.GONE else View.VISIBLE
        // isSearchActive is already false here, so selectType(null) reports nothing. The explicit
        // null report follows it.
        if (!active) {
            selectType(null)
            onSearchTextChanged?.invoke(null)
        }
        // The mode callback runs last, after the filter has been reset.
        onSearchModeToggled?.invoke(active)
    }

    companion object {
        private val TYPES = listOf(
            FeedItem.TYPE_POST to R.string.view_history_type_articles,
            FeedItem.TYPE_VIDEO to R.string.view_history_type_videos,
            FeedItem.TYPE_SECTION to R.string.view_history_type_sections
        )
    }
}
