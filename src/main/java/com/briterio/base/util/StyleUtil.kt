/*
 * Reads attributes from a style resource rather than from the theme, each through a TypedArray
 * that is recycled before returning.
 */
package com.briterio.base.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes

/** Reads single attributes of style resources. */
object StyleUtil {
    @JvmStatic
    fun getColorFromStyle(context: Context, @StyleRes style: Int, @AttrRes attr: Int, default: Int): Int {
        val values = context.obtainStyledAttributes(style, intArrayOf(attr))
        try {
            // default comes back when the style does not set the attribute, and finally recycles
            // the array even when getColor throws.
            return values.getColor(0, default)
        } finally {
            values.recycle()
        }
    }

    @JvmStatic
    fun getDrawableFromStyle(context: Context, @StyleRes style: Int, @AttrRes attr: Int): Drawable? {
        val values = context.obtainStyledAttributes(style, intArrayOf(attr))
        try {
            // Null when the style does not set the attribute.
            return values.getDrawable(0)
        } finally {
            values.recycle()
        }
    }

    /** The height of the status bar, which content drawn behind it is padded by. */
    @JvmStatic
    fun getStatusBarPadding(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 for an unknown resource, so the padding is then 0.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
