/*
 * ViewPager whose swiping can be switched off with setPagingEnabled.
 */
package com.briterio.ticketscanner.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/** The ticket detail pager: a ViewPager whose swiping can be switched off (the detail screen pages only in portrait). */
class TicketViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * When disabled, both handlers return false without calling super, so the pager neither
     * handles nor intercepts touches and its children still receive them.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)
}
