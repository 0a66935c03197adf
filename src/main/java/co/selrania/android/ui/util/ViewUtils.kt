package co.selrania.android.ui.util

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Adapts a Kotlin lambda to setOnClickListener.
 */
fun View.onClick(block: (View) -> Unit) = setOnClickListener { block(it) }

/** Changes only the margins that are given. */
fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // A view whose params carry no margins is left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    // Assigning layoutParams again requests a layout, so the new margins take effect.
    layoutParams = params
}

/** Runs [block] once, after the next layout of this view's tree. */
fun <T : View> T.afterLayout(block: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running block, so block runs only once even if it
            // causes another layout.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            block()
        }
    })
}

fun View.setHeight(height: Int) {
    // A view that has no layout params yet, for example one not added to a parent, is left
    // unchanged.
    layoutParams?.let {
        it.height = height
        layoutParams = it
    }
}

/**
 * The extension and this function would both compile to setHeight(View, int) in the same class, so
 * this one is renamed to avoid the clash.
 */
@JvmName("setHeightOf")
fun setHeight(view: View, height: Int) = view.setHeight(height)

val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

/** The activity the view's context belongs to, unwrapping context wrappers. */
fun getActivity(view: View): Activity? {
    var context = view.context
    // Follows baseContext links, for example through a ContextThemeWrapper around an activity;
    // reaching a context that is not a wrapper ends the loop and gives null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
