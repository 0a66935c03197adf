/*
 * Connects the module hooks to the location SDK in two ways. Incoming data that holds an SNS
 * endpoint sets an alias on the SDK instance. The settings screen gets a single switch that stores
 * the user's choice and starts or stops the SDK.
 */
package com.briterio.pelvevik

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.SettingItem

class Module : IModule {

    override fun handleData(context: Context, key: String?, data: MutableMap<String, out Any>) {
        try {
            if (data.containsKey("snsEndpoint")) {
                // The alias is the endpoint, an underscore and the current locale, so endpoint E
                // with locale L gives E_L. Nothing happens while the SDK has no instance. A value
                // that is not a String throws ClassCastException, which is caught and logged.
                net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("sns_user_id", "${data["snsEndpoint"] as String}_${CoreApp.from(context).getCurrentLocale()}")
            }
        }
        catch (e: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, e)
        }
    }

    /**
     * The user's opt-out on the settings screen: switched off, the SDK stops and stays stopped at later
     * starts; switched on again, it starts when the location permissions are granted.
     */
    override fun getSettingItems(context: Context): List<SettingItem> {
        // 16dp converted to pixels for this display and applied on all four sides of the switch.
        val padding = ScreenUtils.dp2px(context, 16f).toInt()
        val toggle = SwitchCompat(context)
        toggle.text = context.getString(R.string.pelvevik_setting_allow)
        toggle.setPadding(padding, padding, padding, padding)
        // The initial state comes from isAllowed, which also reports false while the process
        // checked there is running.
        toggle.isChecked = PelveVik.isAllowed(context)
        toggle.setOnCheckedChangeListener { _, allowed ->
            PelveVik.setAllowed(context, allowed)
            if (allowed) WidgetFactory().init(context.applicationContext) else PelveVik.disable()
        }
        return listOf(SettingItem(0, context.getString(R.string.pelvevik_setting_section), toggle))
    }

}
