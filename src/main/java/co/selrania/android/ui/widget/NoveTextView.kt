/*
 * An open AppCompatTextView whose JvmOverloads constructors let XML inflate it, defaulting to the
 * platform textViewStyle.
 */
package co.selrania.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class NoveTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)
