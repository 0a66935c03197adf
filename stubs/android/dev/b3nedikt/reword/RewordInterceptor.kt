// Stand-in for Reword (dev.b3nedikt.reword:reword), which is not served here: a ViewPump
// interceptor that sets each inflated TextView's text and hint again from the string resources
// named in the layout, so the strings put into Restring show.
package dev.b3nedikt.reword

import android.widget.TextView
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.viewpump.InflateResult
import dev.b3nedikt.viewpump.Interceptor

object RewordInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        // Rewords only a TextView's text and hint; Reword also rewords toolbar titles and bottom
        // navigation menus.
        val view = result.view as? TextView ?: return result
        val attrs = result.attrs ?: return result
        for (i in 0 until attrs.attributeCount) {
            val id = attrs.getAttributeResourceValue(i, 0)
            if (id == 0) continue
            when (attrs.getAttributeNameResource(i)) {
                android.R.attr.text -> Restring.getText(view.resources, id)?.let { view.text = it }
                android.R.attr.hint -> Restring.getText(view.resources, id)?.let { view.hint = it }
            }
        }
        return result
    }
}
