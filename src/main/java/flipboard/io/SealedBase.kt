/*
 * Declares an empty sealed class that nothing in this package extends.
 */
package flipboard.io

sealed class SealedBase
