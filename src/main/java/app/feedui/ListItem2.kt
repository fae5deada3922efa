/*
 * Sealed base of player list entries, each carrying a fixed `ItemType`.
 */
package app.feedui

import flipboard.activities.ItemType

sealed class ListItem2(val type: ItemType)
