/*
 * A delegate that backs an Activity property with its intent extras, one key per property name.
 */
package co.selrania.android.navigation.kotlin

import android.app.Activity
import androidx.core.os.bundleOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the activity's intent extras, under the property's name.
 */
class ActivityExtras<T> : ReadWriteProperty<Activity, T?> {

    /**
     * Returns null when the intent or its extras are missing. The cast is unchecked, so a value of
     * another type fails where it is used.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Activity, property: KProperty<*>): T? = thisRef.intent?.extras?.get(property.name) as T?

    override fun setValue(thisRef: Activity, property: KProperty<*>, value: T?) {
        // putExtras merges, so the other extras are kept.
        thisRef.intent.putExtras(bundleOf(property.name to value))
    }
}
