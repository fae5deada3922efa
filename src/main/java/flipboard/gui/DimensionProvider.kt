/*
 * Declares a single integer dimension that implementers supply.
 */
package flipboard.gui

interface DimensionProvider {
    val dimension: Int
}
