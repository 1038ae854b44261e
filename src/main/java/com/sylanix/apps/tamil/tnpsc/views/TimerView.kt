/*
 * Draws a circular countdown: a full ring, a progress arc that starts at the top, and the
 * remaining time as centered text. The owner first sets the total duration with
 * setTotalProgressTimeInSeconds, then calls setTimeText with the milliseconds left. Each of those
 * calls advances the arc by a fixed step and requests a redraw, and onDraw reads the shared fields
 * progressTime, timeText and isAlert.
 */
package com.sylanix.apps.tamil.tnpsc.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.tnpsc.R

class TimerView : View {

    private lateinit var paintCircle: Paint
    private lateinit var paintText: Paint
    private lateinit var oval: RectF
    /**
     * Sweep angle of the progress arc in degrees; it only grows, by circleMeasure /
     * totalProgressTimeInSeconds on each setTimeText call.
     */
    private var progressTime = 0f
    private var totalProgressTimeInSeconds = 0f
    private var appBaseColorDark = resources.getColor(R.color.color_tnpsc_exam_dark)
    private var timeText = "0:00"
    private var circleMeasure = 360.0f
    /**
     * Turns the progress arc red; setTimeText sets it and nothing here clears it, so it stays on
     * once set.
     */
    private var isAlert = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Every constructor calls this because the lateinit paints and oval must exist before the
     * first onDraw.
     */
    private fun init() {
        // Arc Circle Paint
        paintCircle = Paint()
        paintCircle.style = Paint.Style.STROKE
        paintCircle.isAntiAlias = true
        // A zero stroke width makes Android draw a one-pixel hairline, whatever the canvas scale.
        paintCircle.strokeWidth = 0.0f

        // Text Time Paint
        paintText = Paint()
        paintText.style = Paint.Style.FILL
        paintText.isAntiAlias = true
        paintText.strokeWidth = 3.0f

        oval = RectF()
    }

    /**
     * Must be called before setTimeText, since the arc step is divided by this value.
     */
    fun setTotalProgressTimeInSeconds(totalProgressTimeInSeconds: Float) {
        this.totalProgressTimeInSeconds = totalProgressTimeInSeconds
    }

    /**
     * Example: 125000 ms gives minutes 2 and seconds 5, shown as 2:05; the % 60 on minutes drops
     * whole hours, so 3725000 ms also shows 2:05.
     */
    fun setTimeText(millisUntilFinished: Long) {

        // Calculate Time and format
        val minutes = ((millisUntilFinished / (1000 * 60)) % 60).toInt()
        val seconds = ((millisUntilFinished / 1000) % 60).toInt()
        var secondsText = seconds.toString()
        if (seconds < 10) {
            secondsText = "0$seconds"
        }

        if (seconds < 30 && minutes == 0) {
            isAlert = true
        }

        timeText = "$minutes:$secondsText"

        // The step assumes one call per second: with a total of 60 the arc grows 6 degrees per
        // call and closes after 60 calls.
        progressTime += circleMeasure / totalProgressTimeInSeconds

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Half of the view height, padding is 5% of the width
        val mHeight = measuredHeight * 0.5f
        val mWidth = measuredWidth.toFloat()
        val widthFactor = mWidth * 0.05f

        // Draw arc with complete circle and Progress Arc
        paintCircle.color = appBaseColorDark
        // Both sides of the oval use the width, so the ring is an inset circle only when the view
        // is square; a 200x200 view gives an oval from 10 to 190.
        oval.set(widthFactor, widthFactor, mWidth - widthFactor, mWidth - widthFactor)
        canvas.drawArc(oval, -90f, circleMeasure, false, paintCircle)// Draw Complete circle

        //Draw Progress circle
        if(isAlert) {
            paintCircle.color = Color.RED
            paintText.color = Color.WHITE
        } else {
            paintCircle.color = appBaseColorDark
            paintText.color = Color.WHITE
        }
        oval.set(widthFactor, widthFactor, mWidth - widthFactor, mWidth - widthFactor)
        canvas.drawArc(oval, -90f, progressTime, false, paintCircle)

        // Draw Time Text based on Width And height
        paintText.textAlign = Paint.Align.CENTER
        paintText.textSize = mHeight * 0.7f
        // The x position is half the height, so the text is centered horizontally only in a square
        // view; a height of 200 gives size 70 and a baseline at 130.
        canvas.drawText(timeText, mHeight, mHeight + (mHeight * 0.3f), paintText)
    }
}
