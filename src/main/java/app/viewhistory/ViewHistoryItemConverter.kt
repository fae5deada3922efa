/*
 * Room type converters that store a ValidItem as the JSON of its legacy FeedItem and rebuild it by
 * parsing that JSON; a failed parse or conversion throws.
 */
package app.viewhistory

import androidx.room.TypeConverter
import app.json.toJsonString
import flipboard.json.fromJson
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

class ViewHistoryItemConverter {
    @TypeConverter
    fun toJson(validItem: ValidItem<FeedItem>) : String = toJsonString(validItem.legacyItem).toString()
    @TypeConverter
    fun fromJson2(validItemStr: String) = fromJson(validItemStr, FeedItem::class.java)!!.toValidItem(false)!!
}
