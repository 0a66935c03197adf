/*
 * A ScrollView that takes every touch, passes it to a gesture detector and can stop scrolling
 * while still reporting flings and taps. A vertical fling calls onSwipeUp or onSwipeDown by its
 * direction. Because children never get touches directly, a tap is passed on as a click to the
 * child under the finger.
 */
package com.briterio.fullmap.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ScrollView
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children

class ToggleScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs),
    GestureDetector.OnGestureListener {
    private val gestureDetector = GestureDetectorCompat(context, this)

    var scrollingEnabled = true
    var onSwipeUp: (() -> Unit)? = null
    var onSwipeDown: (() -> Unit)? = null

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        gestureDetector.let {
            if (ev != null) {
                it.onTouchEvent(ev)
            }
        }
        // When scrolling is off, the event is used up without scrolling, but the detector has
        // already seen it, so swipes and taps still work.
        return if (!scrollingEnabled) true else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Always intercepting means no child gets touch events of its own, so clicks only reach a
        // child through onSingleTapUp.
        return true
    }

    override fun onShowPress(e: MotionEvent?) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Forward the tap as a click to the child under it
        return children.map { child ->
            val hitRect = Rect()
            child.getHitRect(hitRect)
            // The tap's y is relative to the view, so scrollY is added to compare it with the
            // child's hit rect. For example, a tap at y=50 with scrollY=300 hits a child spanning
            // 300 to 400.
            hitRect.contains(e.x.toInt(), e.y.toInt() + scrollY) && child.performClick()
        }.any { it }
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        when {
            // Screen y grows downward, so a negative velocity is an upward fling.
            velocityY < 0 -> onSwipeUp?.invoke()
            velocityY > 0 -> onSwipeDown?.invoke()
        }
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent?) {}
}
