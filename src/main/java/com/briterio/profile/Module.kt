/*
 * Maps profile deep links to fragments: host favourites opens ProfileFragment, host settings opens
 * SettingsFragment, and any other host falls through to the IModule default.
 */
package com.briterio.profile

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.briterio.base.IModule
import com.briterio.base.view.CoreFragment
import com.briterio.profile.settings.SettingsFragment
import com.briterio.profile.view.ProfileFragment

class Module : IModule {

	override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
		if ("favourites" == uri.host) {
			return ProfileFragment().apply {
				arguments = (options ?: Bundle()).apply {
					// The URI fragment picks the starting tab, e.g. #places gives tab 1; any other
					// fragment leaves tab unset.
					if (uri.fragment == "performances") {
						putInt("tab", 0)
					} else if (uri.fragment == "places") {
						putInt("tab", 1)
					}
					// An optional nav_title query parameter is passed on for the fragment's title.
					uri.getQueryParameter("nav_title")?.let {
						putString("nav_title", it)
					}
				}
			}
		} else if ("settings" == uri.host) {
			return SettingsFragment().apply {
				arguments = (options ?: Bundle()).apply {
					uri.getQueryParameter("nav_title")?.let {
						putString("nav_title", it)
					}
				}
			}
		}


		return super.open(context, uri, options)
	}

}
