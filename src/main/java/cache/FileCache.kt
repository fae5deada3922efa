package cache

import json.JsonSerializer
import java.io.File
import java.lang.reflect.Type

/** Values stored as JSON files in [dir], one file per key. */
class FileCache(private val dir: File, private val serializer: JsonSerializer) {

    private fun fileFor(key: String): File = File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    @Synchronized
    fun put(key: String, value: Any?) {
        dir.mkdirs()
        if (value == null) {
            fileFor(key).delete()
        } else {
            fileFor(key).writeBytes(serializer.serialize(value))
        }
    }

    @Synchronized
    fun <T> get(key: String, type: Type): T? {
        val file = fileFor(key)
        return if (file.exists()) serializer.deserialize(file.readBytes(), type) else null
    }

    @Synchronized
    fun remove(key: String) {
        fileFor(key).delete()
    }

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** Every stored value as its JSON text, by file name. */
    @Synchronized
    fun all(): Map<String, String> =
            dir.listFiles()?.associate { it.name.removeSuffix(".json") to it.readText() } ?: emptyMap()
}

/** A key-value store of typed values in front of a [FileCache]. */
class DataCache(private val store: FileCache) {

    operator fun set(key: String, value: Any?) = store.put(key, value)

    operator fun <T> get(key: String, type: Class<T>): T? = store.get(key, type)

    fun getTyped(key: String, type: Type): Any? = store.get<Any>(key, type)

    fun remove(key: String) = store.remove(key)

    fun clear() = store.clear()

    fun all(): Map<String, String> = store.all()
}
