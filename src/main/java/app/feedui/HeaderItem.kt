/*
 * List entry of type `HEADER` holding one title string.
 */
package app.feedui

import flipboard.activities.ItemType

class HeaderItem(val title: String) : ListItem2(ItemType.HEADER)
