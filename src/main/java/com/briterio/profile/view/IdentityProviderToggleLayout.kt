/*
 * Shows one identity provider's title and description next to a switch that authenticates with the
 * provider when turned on and unauthenticates when turned off. The provider is stored by
 * configure, and both the auth calls and the state sync read it, so the switch does nothing with a
 * provider until configure runs. Code-driven changes go through setChecked, which detaches the
 * listener so they do not start authentication. The switch is resynced with the provider's state
 * whenever the window becomes visible.
 */
package com.briterio.profile.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import co.selrania.android.ui.util.getActivity
import com.briterio.base.util.StyleUtil
import com.briterio.identityprovider.IdentityProvider
import com.briterio.profile.R

class IdentityProviderToggleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.LinearLayoutCompat(context, attrs),
    CompoundButton.OnCheckedChangeListener {

    private var identityProvider: IdentityProvider? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<SwitchCompat>(R.id.btnToggle).setOnCheckedChangeListener(this)
        // Tapping the title toggles the switch, which fires onCheckedChanged just as a direct tap
        // does.
        findViewById<TextView>(R.id.txtTitle).setOnClickListener { findViewById<SwitchCompat>(R.id.btnToggle).toggle() }

        // Each colour is read from the background attribute of a style, falling back to the brand
        // colour.
        val offTintColor = StyleUtil.getColorFromStyle(context, R.style.settings_switch_off_tint, android.R.attr.background, resources.getColor(R.color.main_brand_color))
        val tintColor = StyleUtil.getColorFromStyle(context, R.style.settings_switch_tint, android.R.attr.background, resources.getColor(R.color.main_brand_color))
        val buttonColor = StyleUtil.getColorFromStyle(context, R.style.settings_switch_button, android.R.attr.background, resources.getColor(R.color.main_brand_color))

        // Create the states
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )

        // The states are unchecked then checked. The thumb keeps one colour while the track moves
        // from the off tint to the on tint.
        val thumbColors = intArrayOf(buttonColor, buttonColor)
        val trackColors = intArrayOf(offTintColor, tintColor)

        findViewById<SwitchCompat>(R.id.btnToggle).thumbTintList = ColorStateList(states, thumbColors)
        findViewById<SwitchCompat>(R.id.btnToggle).trackTintList = ColorStateList(states, trackColors)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        if (visibility == View.VISIBLE) {
            identityProvider?.let {
                setChecked(it.authenticated)
            }
        }
    }

    fun configure(provider: IdentityProvider) {
        identityProvider = provider
        findViewById<TextView>(R.id.txtTitle).text = provider.title
        findViewById<TextView>(R.id.txtDescription).text = provider.description
        setChecked(provider.authenticated)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Without a host activity the switch keeps its new position and the provider is not
        // called.
        val activity = getActivity(this) ?: return

        if (isChecked) {
            // The switch is set to the result when authentication reports back, so a failure turns
            // it off again. The error text is not used.
            identityProvider?.authenticate(activity) { success: Boolean, error: String? ->
                setChecked(success)
            }
        } else {
            identityProvider?.unauthenticate()
        }
    }

    fun refreshState() {
        // Without a provider the switch keeps its current state.
        setChecked(identityProvider?.authenticated ?: findViewById<SwitchCompat>(R.id.btnToggle).isChecked)
    }

    /**
     * The listener is removed around the change so this update does not authenticate or
     * unauthenticate.
     */
    fun setChecked(isChecked: Boolean) {
        findViewById<SwitchCompat>(R.id.btnToggle)?.setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.btnToggle)?.isChecked = isChecked
        findViewById<SwitchCompat>(R.id.btnToggle)?.setOnCheckedChangeListener(this)
    }

}
