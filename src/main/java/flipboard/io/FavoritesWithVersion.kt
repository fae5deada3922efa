package flipboard.io

import base.BaseModel
import flipboard.model.FeedSection

/**
 * File-private, so only code in this file can use it.
 */
private class FavoritesWithVersion(val value: List<FeedSection>, val optOut: List<FeedSection>, val version: Int): BaseModel()
