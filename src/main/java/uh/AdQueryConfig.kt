package uh

/**
 * What an ad placement can show: which banner sizes may be asked for and whether promoted
 * collections may fill it. By default a placement takes all of them.
 */
data class AdQueryConfig(
    val supports300x250: Boolean = true,
    val supports300x600: Boolean = true,
    val supports1x1: Boolean = true,
    val promotedCollectionEnabled: Boolean = true
)
