package app.cards

/** The header of a community group's feed; the holder reads everything from the section. */
class CommunityHeaderItem : BasePackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), CardMarker
