/*
 * A list entry with an optional title and the fixed type code 2.
 */
package app.feedui

class TitledItem(title: String?) : ListItem(2, title)
