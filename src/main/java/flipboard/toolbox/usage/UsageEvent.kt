package flipboard.toolbox.usage

import java.io.Serializable

/**
 * One usage (analytics) event: what happened ([event_action]) to what ([event_category]), with
 * extra data set by key. [submit] hands it to the [UsageEvent.sender], which fills in the common
 * properties and uploads events in batches. Submitted events are recycled after upload and must
 * not be touched again.
 */
class UsageEvent private constructor() {

    var event_action: String? = null
        private set
    var event_category: String? = null
        private set
    var product_type: String? = null
        private set
    /** Milliseconds since the epoch when the event was created. */
    var time: Long = 0
        private set
    var event_data: MutableMap<String, Any?> = LinkedHashMap()
        private set
    /** Properties common to every event (user, session, app version...); set on submit. */
    var properties: MutableMap<String, Any?> = LinkedHashMap()
        private set

    operator fun set(key: String, value: Any?): UsageEvent {
        if (value == null) {
            event_data.remove(key)
        } else {
            event_data[key] = if (value is Enum<*>) value.name else value
        }
        return this
    }

    operator fun set(key: Enum<*>, value: Any?): UsageEvent = set(key.name, value)

    fun get(key: String): Any? = event_data[key]

    fun get(key: Enum<*>): Any? = event_data[key.name]

    fun setProperty(key: String, value: Any?): UsageEvent {
        if (value == null) properties.remove(key) else properties[key] = value
        return this
    }

    @JvmOverloads
    fun submit(sendToGa: Boolean = false) {
        (sender ?: throw IllegalStateException("UsageEvent.sender is not set")).submit(this, sendToGa)
    }

    override fun toString(): String = "UsageEvent($event_category/$event_action $event_data)"

    /** Receives submitted events; the app installs its uploader here at start. */
    interface Sender {
        fun submit(event: UsageEvent, sendToGa: Boolean)
    }

    enum class ProductType { flipboard, briefing, notification }

    enum class EventAction {
        accept_contributor_invite, associate_board, block, click, display, display_item, edit_home, enter, exit,
        favorite, flip, like, open_flipboard, pagebox_display, reload, show_find_friends, subscribe, swipe,
        system_notification, tap_action, tap_adds, tap_create, tap_followers, tap_likes, tap_view_on_web,
        unfavorite, unlike, unsubscribe
    }

    enum class EventCategory {
        alert, app, email, firstlaunch, general, item, magazine, profile, push_message, section, social,
        user_comm
    }

    enum class CommonEventData {
        accept, ad_id, ad_type, display_style, filter, item_type, magazine_category, magazine_id, magazine_name,
        magazine_type, method, nav_from, number_items, page_num, partner_id, promoted, refer_url,
        referring_section_id, section_id, success, tap_count, target_id, time_spent, type, url, view_count
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, group_magazine_invite_accept, new_user,
        overflow_menu, personalize, unknown
    }

    enum class EventDataType {
        add_to_home, adjust_deep_link, category_selector, clear_view_history, clear_view_history_confirmed,
        connect, direct_response, dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide, edu,
        group_magazine_invite_accept, home_tab, no_network, notification_settings, pin_widget_to_home,
        private_mag, public_mag, reader_mode, remove_from_home, reset_data_and_settings, settings, tooltip,
        user_cancelled, user_cancelled_smartlock
    }

    enum class EventDataMethod { with_caption, without_caption }

    enum class DisplayStyle { slide_up_sheet, snackbar }

    enum class TargetId { accept, briefing, flipboard, play_store, pull_down }

    enum class PrerollReason { ad_load_error }

    enum class PlaybackStartMethodData { item }

    enum class ItemType {
        article_slow_to_load_snackbar, history_profile_tab_tooltip, history_tooltip, ngl_opt_in_prompt,
        ngl_opt_in_welcome_prompt
    }

    /** Where a list of items came from, carried from screen to screen with the items it filtered. */
    enum class Filter : Serializable { search_history }

    companion object {
        private const val POOL_SIZE = 32
        private val pool = ArrayList<UsageEvent>(POOL_SIZE)

        /** The uploader; set once by the app while it starts. */
        @JvmStatic
        @Volatile
        var sender: Sender? = null

        @JvmStatic
        @JvmOverloads
        fun create(action: EventAction, category: EventCategory, productType: ProductType? = null): UsageEvent =
                create(action.name, category.name, productType?.name)

        @JvmStatic
        fun create(action: String, category: String, productType: String?): UsageEvent {
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            event.product_type = productType
            event.time = System.currentTimeMillis()
            return event
        }

        /** Clears the events and keeps a few for reuse. */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    event.event_data = LinkedHashMap()
                    event.properties = LinkedHashMap()
                    event.event_action = null
                    event.event_category = null
                    event.product_type = null
                    if (pool.size < POOL_SIZE && pool.none { it === event }) {
                        pool.add(event)
                    }
                }
            }
        }
    }
}
