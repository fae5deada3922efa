package app.cards

import flipboard.model.ValidImage

/**
 * Corresponds to the header of a sponsored section.
 */
class SponsorHeaderItem(val name: String, val image: ValidImage?) :
        PackageItem(ViewType.SPONSOR_HEADER, false, false, false), CardMarker
