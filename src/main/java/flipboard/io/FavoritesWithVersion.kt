package flipboard.io

import base.BaseModel
import flipboard.model.FeedSection

/**
 * The cached favorites, used by FavoritesRepository only.
 */
internal class FavoritesWithVersion(val value: List<FeedSection>, val optOut: List<FeedSection>?, val version: Int): BaseModel()
