package com.briterio.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/** A module's widgets (views other modules show), found by CoreApp as the class `<module id>.WidgetFactory`. */
interface WidgetFactory {
    /** Once, when the app starts. */
    fun init(context: Context)

    /** The widget named [widget], or null when this module has none of that name. */
    fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View?
}
