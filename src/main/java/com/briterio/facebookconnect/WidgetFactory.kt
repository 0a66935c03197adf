/*
 * Builds the "featuretoggle" widget: a Facebook sign-in switch that follows whether the SDK holds
 * a live token. Any other widget name gives null.
 */
package com.briterio.facebookconnect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.briterio.base.model.provider.DataProviders
import com.briterio.facebookconnect.model.manager.UserManager
import com.briterio.facebookconnect.view.settings.FacebookLoginActivity
import com.facebook.AccessToken

class WidgetFactory : com.briterio.base.WidgetFactory {

    override fun init(context: Context) {
    }

    /** Returns null for unknown widget names. */
    override fun build(context: Context, widget: String?, parentView: ViewGroup?, params: Bundle?): View? = with(LayoutInflater.from(context)) {

        when (widget) {

            "featuretoggle" -> {
                // The Facebook sign-in switch, added to the parent view (the settings page keeps no
                // other reference). It shows the user's token, again whenever its window regains the
                // focus, as after the sign-in screen.
                val userManager = DataProviders.from(context).get(UserManager::class.java)
                with(inflate(R.layout.fbconnect_btn_featuretoggle, parentView, false) as SwitchCompat) {
                    // Checked only while a token exists and has not expired.
                    isChecked = userManager.token.exists()
                    setOnClickListener {
                        // The switch has already toggled when the click listener runs. Turning it
                        // on opens the sign-in screen, and turning it off clears the SDK's current
                        // token.
                        if (isChecked) context.startActivity(Intent(context, FacebookLoginActivity::class.java))
                        else AccessToken.setCurrentAccessToken(null)
                    }
                    // Re-checks when focus returns. For example, after a cancelled sign-in the
                    // switch shows on, and this resets it to off.
                    viewTreeObserver.addOnWindowFocusChangeListener { isChecked = userManager.token.exists() }
                    // The view comes back already attached; adding it to another parent again
                    // would throw IllegalStateException.
                    parentView?.addView(this)
                    this
                }
            }

            else -> null
        }
    }
}
