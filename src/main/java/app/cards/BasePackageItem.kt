/*
 * Common base for card models, carrying view type and layout flags.
 */
package app.cards

sealed class BasePackageItem protected constructor(
        val packageItem: SectionFeedAdapter.Companion.ViewType,
        val isLeftAligned: Boolean,
        val isCompact: Boolean,
        val isHighlighted: Boolean)
