/*
 * Resolves the name at run time in this app's package; getIdentifier's 0 for no match is what maps
 * to null.
 */
package co.selrania.android.application.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** The drawable of this app named [name], or null when there is none. */
fun Context.getDrawable(name: String): Drawable? {
    val id = resources.getIdentifier(name, "drawable", packageName)
    return if (id == 0) null else ContextCompat.getDrawable(this, id)
}
