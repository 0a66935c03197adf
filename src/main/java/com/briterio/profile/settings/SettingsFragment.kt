/*
 * Builds the settings screen when the view is created: first a toggle row for each identity
 * provider flagged for settings, then a titled section for each group of setting items collected
 * from the enabled modules, then build info. Providers and items are each ordered by their order
 * field before being added to services_container. On resume it announces a menu change and
 * refreshes the toggle rows, so they show the current provider state.
 */
package com.briterio.profile.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.Modules
import com.briterio.base.analytics.Analytics
import com.briterio.base.util.flattenList
import com.briterio.base.view.CoreFragment
import com.briterio.identityprovider.IdentityProviderManager
import com.briterio.profile.R
import com.briterio.profile.view.IdentityProviderToggleLayout
import dev.chrisbanes.insetter.Insetter
import kotlinx.android.synthetic.main.profile_view_settings.*

internal class SettingsFragment : CoreFragment(R.layout.profile_view_settings) {

    // Looked up on each access and null once the view is gone, hence the safe calls.
    private val toolbar get() = view?.findViewById<Toolbar>(R.id.toolbar)
    private val toolbarTitle get() = view?.findViewById<TextView>(R.id.txt_toolbar_title)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Analytics.getAnalytics().trackSettingsView()

        // update title
        toolbarTitle?.text = arguments?.getString("nav_title") ?: getString(R.string.settings_title)

        // build identity provider section
        val allProviders = IdentityProviderManager.getInstance().identityProviders
        // Hidden providers are dropped first; sortedBy keeps providers with equal order in list
        // order.
        val sortedProviders =
            allProviders.filter { it.showInSettings }.sortedBy { it.order }
        val inflater = LayoutInflater.from(view.context)
        for (provider in sortedProviders) {
            val layout = inflater.inflate(
                R.layout.profile_li_identity_toggle,
                services_container,
                false
            ) as IdentityProviderToggleLayout
            layout.configure(provider)
            services_container.addView(layout)
        }

        // Asks each enabled module the app has for its setting items and drops null results. It
        // flattens and sorts the items by order, then groups them by section. groupBy keeps the
        // order in which sections first appear: e.g. orders 1 in A, 2 in B and 3 in A give section
        // A with two items, then B.
        val sections = let {
            val context = view.context
            val app = CoreApp.from(context)
            Modules.ENABLED_MODULES
                .filter { app.hasModule(it) }
                .map { app.getModuleFeature(it, IModule::class.java) }
        }
            .map { module -> module?.getSettingItems(view.context) }
            .filterNotNull()
            .flattenList()
            .sortedBy { it.order }
            .groupBy { it.section }

        // build sections
        sections.forEach { (section, items) ->
            val sectionView = LayoutInflater.from(view.context).inflate(
                R.layout.profile_view_settings_section,
                services_container,
                false
            )
            sectionView.findViewById<TextView>(R.id.txtSectionTitle).text = section
            items.map { it.view }.forEach {
                sectionView.findViewById<ViewGroup>(R.id.section_item_container)
                    .addView(it)
            }
            services_container.addView(sectionView)
        }

        // Build info
        txtVersionInfo.text = getString(R.string.app_build_info)

        // From API 20 the insets are applied by hand. The toolbar's top padding becomes the top
        // system inset, and the version text gets the bottom inset added to the padding before insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Turned off so the default inset handling does not add to the padding set below.
            toolbar?.fitsSystemWindows = false

            // initialState holds the paddings from before any insets, so repeated inset passes do
            // not keep growing the bottom padding; the toolbar's top padding is replaced, not
            // added to.
            Insetter.setOnApplyInsetsListener(view) { v, insets, initialState ->
                toolbar?.setPadding(
                    toolbar!!.paddingLeft,
                    insets.systemWindowInsetTop,
                    toolbar!!.paddingRight,
                    toolbar!!.paddingBottom
                )

                txtVersionInfo.setPadding(
                    txtVersionInfo.paddingLeft,
                    txtVersionInfo.paddingTop,
                    txtVersionInfo.paddingRight,
                    insets.systemWindowInsetBottom + initialState.paddings.bottom
                )
            }
        }
    }

    // Runs on every resume. Only direct children of type IdentityProviderToggleLayout are
    // refreshed, not the items inside section views.
    override fun onResume() {
        super.onResume()
        CoreApp.from(view!!.context)
            .announceMenuitemChange("com.briterio.profile")

        // refresh identity provider toggles
        services_container.children
            .mapNotNull { it as? IdentityProviderToggleLayout }
            .forEach { it.refreshState() }
    }
}
