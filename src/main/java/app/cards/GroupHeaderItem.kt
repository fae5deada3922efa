package app.cards

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/** The header row above the items of a group: the group's title, in the group's [color] when it has one. */
class GroupHeaderItem(val franchise: FranchiseItem<FeedItem>, val color: Int?) :
    BasePackageItem(ViewType.GROUP_HEADER, false, false, false)
