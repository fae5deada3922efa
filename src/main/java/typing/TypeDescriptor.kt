package typing

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Carries a full generic type (such as `MutableList<String>`) to the JSON facade. Written as
 * `TypeDescriptor<MutableList<String>>()`: the companion's reified `invoke` captures the type.
 */
class TypeDescriptor<T>(val type: Type) {
    companion object {
        inline operator fun <reified T> invoke(): TypeDescriptor<T> = TypeDescriptor(object : TypeToken<T>() {}.type)
    }
}
