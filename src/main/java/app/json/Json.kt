@file:JvmName("Json")

package app.json

import flipboard.json.JsonUtils

/** [value] written as JSON with the app's JSON settings. */
fun toJsonString(value: Any?): String = JsonUtils.toJson(value)
