/*
 * An open AppCompatImageButton whose JvmOverloads constructors let XML inflate it, defaulting to
 * AppCompat's imageButtonStyle.
 */
package co.selrania.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

open class NoveImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.imageButtonStyle
) : AppCompatImageButton(context, attrs, defStyleAttr)
