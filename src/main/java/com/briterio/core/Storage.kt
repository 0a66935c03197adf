/*
 * Defines a string key-value store keyed by the Key enum, an implementation backed by
 * SharedPreferences, and a property delegate. The delegate reads and writes one key through any
 * Storage, so a delegated property maps onto exactly one stored value.
 */
package com.briterio.core

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The keys that the app keeps in a [Storage]. */
enum class Key {
    EDITION_DATA,
    SELECTED_EDITION
}

/** A small key-value store of strings. */
interface Storage {
    fun get(key: Key): String?
    fun put(key: Key, value: String?)
}

/** A [Storage] in the app's shared preferences. */
class PrefsStorage(context: Context) : Storage {
    /**
     * The preferences file "core", private to the app.
     */
    private val prefs = context.getSharedPreferences("core", Context.MODE_PRIVATE)

    /**
     * Values are stored under the enum constant's name, so renaming a constant loses what was
     * stored for it.
     */
    override fun get(key: Key): String? = prefs.getString(key.name, null)

    override fun put(key: Key, value: String?) {
        // apply writes asynchronously. Putting null removes the key, so the delegate reads its
        // default again.
        prefs.edit().putString(key.name, value).apply()
    }
}

/** A property kept in [storage] under [key]; reads [default] while nothing is stored. */
class Prefs(private val storage: Storage, private val key: Key, private val default: String? = null) :
    ReadWriteProperty<Any?, String?> {
    /**
     * A missing value, or one removed by putting null, yields default.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = storage.get(key) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) = storage.put(key, value)
}
