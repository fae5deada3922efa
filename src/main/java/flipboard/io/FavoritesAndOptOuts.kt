package flipboard.io

import flipboard.service.Section

/**
 * @property userFavorites List of sections that user has favorited.
 * @property userOptOuts List of sections that user has opted out of.
 */
data class FavoritesAndOptOuts(val userFavorites: List<Section>, val userOptOuts: List<Section>)
