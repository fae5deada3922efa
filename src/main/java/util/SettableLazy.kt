package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A lazily computed property that can also be assigned: the first read runs [initializer]
 * unless a value was set before.
 */
class SettableLazy<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
