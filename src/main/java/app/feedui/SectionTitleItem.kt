/*
 * Title list entry built on `ListItem` with the constant type `1` and a nullable title.
 */
package app.feedui

class SectionTitleItem(title: String?) : ListItem(1, title)
