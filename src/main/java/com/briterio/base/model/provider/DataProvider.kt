/*
 * Subclasses that override onCreate must call super first, or reading context throws because the
 * lateinit property was never set.
 */
package com.briterio.base.model.provider

import android.content.Context

/** A source of the app's data, one instance per class, made and handed the app's context by [DataProviders]. */
open class DataProvider {

    lateinit var context: Context
        private set

    open fun onCreate(context: Context) {
        this.context = context
    }
}
