/*
 * Looks the name up among the drawables of this app's package at run time, as
 * Context.getDrawable(name) does.
 */
package co.selrania.android.media.graphics

import android.content.Context

object ResourceUtils {

    /** The id of this app's drawable named [name], 0 when there is none. */
    @JvmStatic
    fun getDrawableId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)
}
