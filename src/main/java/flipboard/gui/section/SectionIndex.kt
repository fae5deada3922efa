/*
 * Declares a sealed class that holds one integer index, fixed when an instance is constructed.
 */
package flipboard.gui.section

sealed class SectionIndex(val index: Int) {
}
