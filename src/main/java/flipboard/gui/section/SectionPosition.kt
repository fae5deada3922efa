/*
 * Pairs a section id with the sort index that orders it.
 */
package flipboard.gui.section

class SectionPosition internal constructor(val sectionId: String, val sortIndex: Long)
