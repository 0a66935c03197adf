/*
 * Plugs PelveVik into the widget mechanism without building any views. init starts the SDK only
 * when the user allows it and both location permissions are granted. build reacts only to the
 * "sns" widget, by setting an alias, and always returns null.
 */
package com.briterio.pelvevik

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService

class WidgetFactory : com.briterio.base.WidgetFactory {

    override fun init(context: Context) {
        PelveVik.init(context)
        if (PelveVik.isAllowed(context) && PelveVik.hasRequiredPermissions(context)) PelveVik.enable(context)
    }

    override fun build(
        context: Context,
        widget: String?,
        parentView: ViewGroup?,
        params: Bundle?
    ): View? {

        if (widget == "sns") {
            try {
                if (params?.containsKey("snsEndpoint") == true) {
                    // Unlike handleData, the endpoint is used as it is, with no locale suffix.
                    // Errors are logged, not thrown.
                    net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("sns_user_id", params.getString("snsEndpoint"))
                }
            }
            catch (e: Exception) {
                ServiceProvider.get(LoggingService::class.java).log(this, e)
            }
        }

        return null
    }

}
