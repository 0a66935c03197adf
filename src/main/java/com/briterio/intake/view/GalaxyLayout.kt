/*
 * Adds asteroids, centred, to a full-size inner container and moves them only through translation,
 * so gravity keeps them at the centre and place() offsets them onto circles. One ValueAnimator
 * repeats a phase from 0 to 1 forever; each frame recomputes every position from the child count
 * and the layout's size.
 */
package com.briterio.intake.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

/**
 * Its "asteroids" (small views) circle its centre on orbits of growing radius; while [pulsing] the
 * orbits breathe in and out. [start] sets them moving.
 */
class GalaxyLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Holds the asteroids. */
    val childContainer: ViewGroup = FrameLayout(context).also {
        // The inner container fills the layout; asteroids go into it, not into this layout.
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Read on every frame, so a change takes effect at once.
     */
    var pulsing: Boolean = false

    private var animator: ValueAnimator? = null

    fun addAsteroid(view: View) {
        // The view's own params are copied so its size is kept; the gravity then centres it.
        val params = view.layoutParams?.let { LayoutParams(it) } ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        childContainer.addView(view, params)
        // Places every asteroid at phase 0; before layout, width and height are 0, so all of them
        // sit at the centre.
        place(0f)
    }

    fun start() {
        // Cancels any earlier animator so that two never run at once.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = PERIOD
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { place(it.animatedValue as Float) }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the endless animation; start must be called again after the view is re-attached.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    /** Puts each asteroid on its orbit at [phase] (0..1) of a turn. */
    private fun place(phase: Float) {
        val count = childContainer.childCount
        val maxRadius = minOf(width, height) / 2f
        // A radius factor between 0.8 and 1.0 that rises and falls twice per turn.
        val pulse = if (pulsing) 0.9f + 0.1f * Math.sin(phase * 4 * Math.PI).toFloat() else 1f
        for (i in 0 until count) {
            val child = childContainer.getChildAt(i)
            // Orbits are spread evenly inside maxRadius. Example: 3 asteroids in a 400-pixel
            // square get radii 50, 100 and 150.
            val radius = maxRadius * (i + 1) / (count + 1) * pulse
            // Asteroids start evenly spaced, a third of a turn apart for 3, and all turn together.
            val angle = 2 * Math.PI * (phase + i.toFloat() / count)
            child.translationX = (radius * Math.cos(angle)).toFloat()
            child.translationY = (radius * Math.sin(angle)).toFloat()
        }
    }

    private companion object {
        /**
         * One full turn takes 20 seconds.
         */
        const val PERIOD = 20000L
    }
}
