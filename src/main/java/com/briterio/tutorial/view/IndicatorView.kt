/*
 * Draws a horizontal row of page dots, using the active bitmap at the current position and the
 * inactive bitmap everywhere else. The constructor loads both bitmaps and an 8dp gap. init(max,
 * position) sets the page count and the current page, and onMeasure derives the width from them,
 * so init should run before layout. Nothing is drawn unless there are at least two pages.
 */
package com.briterio.tutorial.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import co.selrania.android.application.util.ScreenUtils
import com.briterio.base.R

class IndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private var max: Int = 0
    private var position: Int = 0

    private var padding: Float = 0f
    private lateinit var activePageIndicator: Bitmap
    private lateinit var inactivePageIndicator: Bitmap
    private var pageIndicatorSize: Float = 0f

    init {
        if (isInEditMode) {
            // default for preview
            init(5, 2)
        }

        padding = ScreenUtils.dp2px(context, 8f)

        activePageIndicator = BitmapFactory.decodeResource(resources, R.drawable.img_infobubble_page_active)
        inactivePageIndicator = BitmapFactory.decodeResource(resources, R.drawable.img_infobubble_page_inactive)
        // The active bitmap's width is used as the size of both dots.
        pageIndicatorSize = activePageIndicator.width.toFloat()
    }

    fun init(max: Int, position: Int) {
        // max is only updated when position fits it, so init(3, 3) keeps the old max but still
        // sets position to 3.
        if (max > 1 && position > -1 && position < max) {
            this.max = max
        }
        this.position = position
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With 20px dots, 16px padding and max 5: (20+16)*4 + 16 + 16 = 176px.
        val w = Math.round((pageIndicatorSize + padding) * (max - 1) + padding + padding)
        setMeasuredDimension(w, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (max > 1) {
            // Centres the dots vertically.
            val y = (height - pageIndicatorSize) / 2f

            for (i in 0 until max) {
                // With 20px dots and 16px padding, dot i=2 starts at 8 + 36*2 = 80px.
                canvas.drawBitmap(if (i == position) activePageIndicator else inactivePageIndicator, padding / 2 + (pageIndicatorSize + padding) * i, y, null)
            }
        }
    }

}
