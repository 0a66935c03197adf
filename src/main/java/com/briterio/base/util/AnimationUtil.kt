/*
 * Pulses a view on selection change: a fast linear grow to 1.5x (selected) or 1.25x, then an eased
 * shrink back to 1x.
 */
package com.briterio.base.util

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator

fun View.runSelectedScaleAnimation(selected: Boolean) {
    animate()
        .scaleX(if (selected) 1.5f else 1.25f)
        .scaleY(if (selected) 1.5f else 1.25f)
        .setInterpolator(LinearInterpolator())
        .setDuration(if (selected) 50L else 25L)
        .withEndAction {
            // Queued after the grow ends; the shrink takes triple the grow time, 150 vs 50 ms when
            // selected.
            animate().apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = if (selected) 150L else 75L
                scaleX(1f)
                scaleY(1f)
            }
        }
}
