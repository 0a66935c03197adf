/*
 * Loads the URL from the fragment's arguments into the layout's web view with JavaScript enabled,
 * and keeps navigation inside that view.
 */
package com.briterio.webview.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.briterio.base.R
import com.briterio.base.view.CoreFragment

/** A web page (argument [URL]) shown in the main screen; its links open in the same view. */
class WebviewFragment : CoreFragment(R.layout.webview_fragment) {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.webview).apply {
            settings.javaScriptEnabled = true
            // Setting any client keeps link taps in this view; with no client set, they are handed
            // to another app.
            webViewClient = WebViewClient()
            // Without a URL argument, the view stays blank.
            arguments?.getString(URL)?.let { loadUrl(it) }
        }
    }

    companion object {
        const val URL = "WebviewFragment.URL"
    }
}
