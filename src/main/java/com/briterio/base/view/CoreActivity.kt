/*
 * Replaces the activity's AppCompatDelegate with one that inflates through ViewPump and wraps
 * contexts with Restring. injectViews then looks up the toolbar.
 */
package com.briterio.base.view

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.ViewPumpAppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.briterio.base.R
import dev.b3nedikt.restring.Restring

/**
 * The app's activities. Their context is wrapped by Restring and their views inflated through
 * ViewPump, so that strings put in over the air show.
 */
open class CoreActivity : AppCompatActivity() {

    /** The layout's toolbar (id `toolbar`), once [injectViews] has run. */
    var toolbar: Toolbar? = null
        private set

    /**
     * lazy builds the delegate once, on its first use, around the standard delegate from super, so
     * every getDelegate call returns the same instance.
     */
    private val appCompatDelegate: AppCompatDelegate by lazy {
        ViewPumpAppCompatDelegate(super.getDelegate(), this) { Restring.wrapContext(it) }
    }

    override fun getDelegate(): AppCompatDelegate = appCompatDelegate

    /** Finds the views the activity's base needs in the layout just set. */
    open fun injectViews() {
        toolbar = findViewById(R.id.toolbar)
    }
}
