/*
 * Profile feed header item with all three layout flags off.
 */
package app.cards

class ProfileHeaderItem: BasePackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false), CardMarker
