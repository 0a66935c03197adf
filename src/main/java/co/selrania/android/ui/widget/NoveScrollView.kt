/*
 * A ScrollView that passes each onScrollChanged call, with itself as source, to one optional
 * listener after the base class has handled it.
 */
package co.selrania.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A ScrollView that reports each scroll change to its listener. */
open class NoveScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.scrollViewStyle
) : ScrollView(context, attrs, defStyleAttr) {

    interface OnScrollChangedListener {
        fun onScrollChanged(source: ScrollView, left: Int, top: Int, oldLeft: Int, oldTop: Int)
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null removes it.
     */
    private var listener: OnScrollChangedListener? = null

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        this.listener = listener
    }

    /**
     * l and t are the new scroll offsets, and oldl and oldt the previous ones, in pixels.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.onScrollChanged(this, l, t, oldl, oldt)
    }
}
