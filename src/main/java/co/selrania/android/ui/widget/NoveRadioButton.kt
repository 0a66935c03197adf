/*
 * An open AppCompatRadioButton whose JvmOverloads constructors let XML inflate it, defaulting to
 * AppCompat's radioButtonStyle.
 */
package co.selrania.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

open class NoveRadioButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.radioButtonStyle
) : AppCompatRadioButton(context, attrs, defStyleAttr)
