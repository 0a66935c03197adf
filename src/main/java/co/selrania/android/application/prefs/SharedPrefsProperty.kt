/*
 * Meant for Kotlin's by delegation: each read and write goes to the file named after the package
 * with _preferences, the name Android's default shared preferences use, with no cached copy.
 */
package co.selrania.android.application.prefs

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's shared preferences under [key]; [default] is read while nothing is
 * stored, and setting null removes the value.
 */
class SharedPrefsProperty<T>(private val default: T, private val key: String, context: Context) : ReadWriteProperty<Any?, T> {

    private val prefs = context.applicationContext.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * The stored value is cast to T unchecked, so it must have been stored as T's type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = (prefs.all[key] as T?) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // Anything but Boolean, Int, Long and Float is stored as its toString; apply writes in the
        // background.
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
