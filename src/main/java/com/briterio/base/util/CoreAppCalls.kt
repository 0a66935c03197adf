@file:JvmName("CoreAppCalls")

package com.briterio.base.util

import android.content.Context
import java.lang.reflect.InvocationTargetException

/**
 * Calls the public member [name] of the app's Application (a CoreApp) with [args]; null when the
 * Application has no such member (it is no CoreApp, as in tests that run without the app). Api,
 * ItemLink and IntakeActivity reach the app's settings, router and modules this way while CoreApp is
 * out of the build; once it compiles, they call CoreApp.from(context) directly.
 */
fun callCoreApp(context: Context, name: String, vararg args: Any?): Any? {
    val app = context.applicationContext
    val method = app.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.size == args.size } ?: return null
    try {
        return method.invoke(app, *args)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
