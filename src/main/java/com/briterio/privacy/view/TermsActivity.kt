/*
 * Shows a layout whose WebView loads the URL from the privacy_statement_url string resource, and
 * the toolbar's navigation button closes the activity.
 */
package com.briterio.privacy.view

import android.os.Bundle
import android.webkit.WebView
import com.briterio.base.view.CoreActivity
import com.briterio.privacy.R

/** The privacy statement the intake asks to accept, from the configured address. */
class TermsActivity : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_terms_activity)
        injectViews()
        // If toolbar is null, no close handler is set.
        toolbar?.setNavigationOnClickListener { finish() }
        findViewById<WebView>(R.id.webview).loadUrl(getString(R.string.privacy_statement_url))
    }
}
