package base

import flipboard.json.JsonUtils

/**
 * Base of the JSON models; a model prints as its JSON form.
 */
abstract class BaseModel {
    override fun toString(): String = JsonUtils.toJson(this)
}
