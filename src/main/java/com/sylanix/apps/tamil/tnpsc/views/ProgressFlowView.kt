/*
 * Draws a horizontal bar whose length follows a running percentage total that callers raise or
 * lower through addProgress and removeProgress. Each change triggers a redraw, and onSizeChanged
 * sets the line thickness to half the view height.
 */
package com.sylanix.apps.tamil.tnpsc.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.tnpsc.R

class ProgressFlowView : View {

    /**
     * Holds the running percentage, not clamped to any range: a value above 100 draws past the
     * right edge, and a value below 1 draws the line backwards from its start.
     */
    private var progress = 0f
    private lateinit var paint: Paint

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = resources.getColor(R.color.colorPrimaryTransparentDark)
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Adds the delta to the running total, then requests a redraw and returns the new total.
     */
    fun addProgress(progress: Float): Float {
        this.progress += progress
        this.invalidate()
        return this.progress
    }

    fun removeProgress(progress: Float): Float {
        this.progress -= progress
        this.invalidate()
        return this.progress
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.strokeWidth = (h * 0.5).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val height = measuredHeight * 0.5f
        val width = measuredWidth.toFloat()
        // The bar is centred vertically and runs from 1% of the width to progress/100 of the
        // width; for a width of 400 and progress 50, it runs from x 4 to x 200.
        canvas.drawLine(
                0.01f * width,
                height,
                (progress / 100) * width,
                height,
                paint
        )
    }

}
