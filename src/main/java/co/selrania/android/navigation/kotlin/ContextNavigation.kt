/*
 * An extension that builds an explicit intent for an activity class, lets the caller fill it in,
 * then starts it from this context.
 */
package co.selrania.android.navigation.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

/** Starts [activity] with an intent that [configure] fills in first. */
fun Context.startActivity(activity: KClass<out Activity>, configure: (Intent) -> Unit) {
    val intent = Intent(this, activity.java)
    configure(intent)
    startActivity(intent)
}
