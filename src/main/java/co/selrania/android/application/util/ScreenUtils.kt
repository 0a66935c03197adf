/*
 * Reads from the context's current resources, so the width follows the configuration in force,
 * e.g. after rotation.
 */
package co.selrania.android.application.util

import android.content.Context
import android.util.TypedValue

object ScreenUtils {

    /**
     * dp times the display density: at density 2.0, 16 dp gives 32 px.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun getWidthPx(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** One of Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE. */
    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation
}
