/*
 * Wraps the given fragment in html and body elements and loads it with no base URL; every link tap
 * becomes an ACTION_VIEW intent instead of loading in the view.
 */
package com.briterio.webview.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows a piece of HTML text (a biography, a page's body); its links open outside the view. */
class RichTextWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    init {
        // Transparent, so the layout behind shows through the text.
        setBackgroundColor(0)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                context.startActivity(Intent(Intent.ACTION_VIEW, request.url ?: Uri.EMPTY))
                // Returning true stops the view from loading the URL itself.
                return true
            }
        }
    }

    fun bind(html: String) {
        loadDataWithBaseURL(null, "<html><body>$html</body></html>", "text/html", "utf-8", null)
    }
}
