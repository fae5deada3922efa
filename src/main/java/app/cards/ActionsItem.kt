/*
 * Feed entry of the FEED_ACTIONS view type, with actions disabled by default.
 */
package app.cards

import app.cards.SectionFeedAdapter.Companion.ViewType

class ActionsItem @JvmOverloads constructor(val actionsEnabled: Boolean = false)
    : BasePackageItem(ViewType.FEED_ACTIONS, false, true, false)
