/*
 * Creates every data connector named by the app, once, when initialize runs. initialize must be
 * called before instance is read. Each connector is created by reflection from its class name.
 */
package com.briterio.dataconnector

import android.content.Context
import com.briterio.base.CoreApp

/**
 * Makes the data connectors the app names (CoreApp.dataConnectors: a class name, or a simple name in this
 * package), each with the app's context; none when it names none.
 */
class DataConnectorManager private constructor(context: Context) {

    val dataConnectors: List<DataConnector> =
        CoreApp.from(context).dataConnectors.map { name ->
            val className = if (name.contains('.')) name else "${javaClass.`package`!!.name}.$name"
            // Each class needs a public constructor that takes one Context. A missing class or
            // constructor throws, and then no manager is built.
            Class.forName(className).getConstructor(Context::class.java).newInstance(context) as DataConnector
        }

    companion object {
        /**
         * Reading it before initialize throws UninitializedPropertyAccessException.
         */
        lateinit var instance: DataConnectorManager

        @JvmStatic
        fun initialize(context: Context) {
            instance = DataConnectorManager(context)
        }
    }
}
