package utils

object MapUtils {

    /** The map stored under [key], or null when there is none. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>
}
