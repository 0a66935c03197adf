package com.briterio.pelvevik

import android.content.Context
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.CoreApp
import com.briterio.base.IModule

class Module : IModule {

    /**
     * The alias is the endpoint plus the current locale, so endpoint "x" with locale "en" gives
     * "x_en". A non-String value throws and is logged, and nothing is set when the SDK isn't
     * running.
     */
    override fun handleData(context: Context, key: String?, data: MutableMap<String, out Any>) {
        try {
            if (data.containsKey("snsEndpoint")) {
                net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("sns_user_id", "${data["snsEndpoint"] as String}_${CoreApp.from(context).getCurrentLocale()}")
            }
        }
        catch (e: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, e)
        }
    }

}
