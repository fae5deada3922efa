package common

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Properties stored in SharedPreferences under their own name. */
object PreferenceDelegates {

    fun longPreference(prefs: SharedPreferences, default: Long = 0L): ReadWriteProperty<Any?, Long> =
            object : ReadWriteProperty<Any?, Long> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): Long = prefs.getLong(property.name, default)

                override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
                    prefs.edit().putLong(property.name, value).apply()
                }
            }
}
