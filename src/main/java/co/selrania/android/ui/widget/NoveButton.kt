/*
 * An open AppCompatButton whose JvmOverloads constructors let XML inflate it, defaulting to
 * AppCompat's buttonStyle.
 */
package co.selrania.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

open class NoveButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr)
