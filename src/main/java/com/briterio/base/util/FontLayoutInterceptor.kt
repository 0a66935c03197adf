/*
 * Runs after ViewPump inflates each view. For TextViews it applies again the font resources read
 * straight from the inflation attributes.
 */
package com.briterio.base.util

import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import dev.b3nedikt.viewpump.InflateResult
import dev.b3nedikt.viewpump.Interceptor

/**
 * Gives each inflated TextView the font resource that its layout names in `fontFamily` (android: or
 * app:), keeping its style, on every API level and for every kind of TextView.
 */
class FontLayoutInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        val view = result.view as? TextView ?: return result
        val attrs = result.attrs ?: return result
        for (i in 0 until attrs.attributeCount) {
            // 0 means the attribute is not a resource reference, such as a family name written as
            // plain text.
            val font = attrs.getAttributeResourceValue(i, 0)
            // The type check keeps out string or other references named fontFamily. The current
            // typeface's style is kept, so a bold view stays bold.
            if (attrs.getAttributeName(i) == "fontFamily" && font != 0 && view.resources.getResourceTypeName(font) == "font") {
                ResourcesCompat.getFont(view.context, font)?.let { view.setTypeface(it, view.typeface?.style ?: Typeface.NORMAL) }
            }
        }
        return result
    }
}
