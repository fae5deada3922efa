package flipboard.gui.board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of the topic picker: nothing, a loading row, or the topics dealt into rows of at most
 * [columnCount] tags (fewer when long titles would not fit the screen's width).
 */
class BoardLayout(private val context: Context, private val columnCount: Int) {

    enum class State { HIDE_ALL, LOADING, TOPICS_LIST }

    sealed class Item(val viewType: Int) {
        object Loading : Item(VIEW_TYPE_LOADING)
        class TopicRow(val topics: List<TopicInfo>) : Item(VIEW_TYPE_TOPICS)
    }

    private var state = State.LOADING
    private var topics: List<TopicInfo> = emptyList()

    var items: List<Item> = listOf(Item.Loading)
        private set

    fun updateTopics(newTopics: List<TopicInfo>) {
        topics = newTopics
        rebuild()
    }

    fun setState(newState: State) {
        state = newState
        rebuild()
    }

    private fun rebuild() {
        items = when (state) {
            State.HIDE_ALL -> emptyList()
            State.LOADING -> listOf(Item.Loading)
            State.TOPICS_LIST -> rows()
        }
    }

    /**
     * Fills each row with tags while their titles fit the screen's width (a tag takes its title
     * at about 9 dp a letter plus 32 dp of padding), up to [columnCount] per row.
     */
    private fun rows(): List<Item> {
        val metrics = context.resources.displayMetrics
        val rowWidthDp = metrics.widthPixels / metrics.density - 32
        val rows = ArrayList<Item>()
        var row = ArrayList<TopicInfo>()
        var used = 0f
        for (topic in topics) {
            val width = (topic.title?.length ?: 0) * 9f + 32f
            if (row.isNotEmpty() && (row.size >= columnCount || used + width > rowWidthDp)) {
                rows += Item.TopicRow(row)
                row = ArrayList()
                used = 0f
            }
            row += topic
            used += width
        }
        if (row.isNotEmpty()) rows += Item.TopicRow(row)
        return rows
    }

    companion object {
        const val VIEW_TYPE_TOPICS = 0
        const val VIEW_TYPE_LOADING = 1
    }
}
