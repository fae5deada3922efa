@file:JvmName("CollectionUtil")

package util

import flipboard.model.ValidImage

/** The list, or null when it is empty. */
fun <T> List<T>.nullIfEmpty(): List<T>? = ifEmpty { null }

/** The images that may be cropped to fit, leaving out those marked noCrop. */
fun List<ValidImage>.filterNoCrop(): List<ValidImage> = filterNot { it.noCrop }

/** The map under [key], or an empty map when the value is missing or not a map. */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getMap(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()

fun Map<String, *>.getString(key: String, defaultValue: String?): String? = toolbox.Utils.getString(this, key, defaultValue)

fun Map<String, *>.getBoolean(key: String, defaultValue: Boolean): Boolean = toolbox.Utils.getBoolean(this, key, defaultValue)
