package flipboard.ads

/**
 * How a feed places ads: at least [minItemsBetweenAds] items between two ads (the server may ask
 * for more), and whether video ads may be loaded at all.
 */
class AdPlacementOptions @JvmOverloads constructor(
        val minItemsBetweenAds: Int = 6,
        val allowVideoAds: Boolean = true,
)
