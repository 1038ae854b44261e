/*
 * Renders a result summary: a bold title across the top and two filled circles side by side. Each
 * circle has a small label above it, a top value at its centre, a divider line and a bottom value
 * below. setSummary and setTitle only store strings, and onDraw lays everything out as fractions
 * of the measured size. Two shared Paint objects carry the styling, and each helper overwrites
 * their colour, size, typeface and alignment before drawing.
 */
package com.sylanix.apps.tamil.tnpsc.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.tnpsc.R

class ResultSummaryView : View {
    /**
     * paint is reused for both circles and paintText for every label, so settings carry over
     * between calls; for example, the strokeWidth set in drawCustomCircle stays on paint after it
     * returns.
     */
    private var paint = Paint();
    private var paintText = Paint();
    private var darkRed =
        resources.getColor(R.color.color_tnpsc_exam_dark);
    private var white = Color.WHITE;
    private var circleColorPercentage =
        resources.getColor(R.color.colorPrimaryTransparentDark);
    private val circleColorMark =
        resources.getColor(R.color.color_tnpsc_exam_dark);
    private val normalSmallFontSize =
        resources.getDimensionPixelSize(R.dimen.custom_view_font_size_small);
    private val normalFontSize =
        resources.getDimensionPixelSize(R.dimen.custom_view_font_size_medium);
    /**
     * All text starts empty; drawText skips empty strings, while drawCustomCircle still issues the
     * draw call for them.
     */
    private var title = ""
    private var userPercentage = ""
    private var outOfPercentage = ""
    private var userMark = ""
    private var outOfMark = ""
    private var titleCircle1 = ""
    private var titleCircle2 = ""

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
            context,
            attrs,
            defStyle
    ) {
    }


    /**
     * studentAttendanceof becomes outOfMark, the second circle's bottom text; nothing here
     * requests a redraw, so new values appear only when the view is next drawn.
     */
    fun setSummary(
            circleTitle1: String,
            userPercentage: String,
            outOfPercentage: String,
            circleTitle2: String,
            userMark: String,
            studentAttendanceof: String
    ) {
        this.userPercentage = userPercentage
        this.userMark = userMark
        this.outOfMark = studentAttendanceof
        this.outOfPercentage = outOfPercentage
        this.titleCircle1 = circleTitle1
        this.titleCircle2 = circleTitle2

    }

    fun setTitle(title: String) {
        this.title = title;
    }

    /**
     * Uses the spec sizes as given, whatever the measure mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val canvasWidth = measuredWidth
        val canvasHeight = measuredHeight

        // The title is centred at half the width with its baseline at 15% of the height.
        var x = canvasWidth * 0.5

        var startX: Double = canvasWidth * 0.0
        drawText(
                paintText,
                canvas,
                title,
                (startX + x).toFloat(),
                (canvasHeight * 0.15).toFloat(),
                normalFontSize,
                "center",
                true
        )

        // The radius comes from the width alone: width/8. For an 800x600 view: radius 100, title
        // at (400, 90), label baselines at y 210, both circle centres at y 340, and circle centres
        // at x 260 and x 580.
        var startY: Double = canvasWidth * 0.25
        val radius = (startY * 0.5).toInt()


        x = canvasWidth * 0.2
        drawText(
                paintText,
                canvas,
                titleCircle1,
                (startX + x + radius).toFloat(),
                (canvasHeight * 0.35).toFloat(),
                normalSmallFontSize,
                "center",
                false
        )
        drawCustomCircle(
                paint,
                canvas,
                circleColorPercentage,
                userPercentage,
                outOfPercentage,
                (startX + x + radius).toFloat(),
                (canvasHeight * 0.4 + radius).toFloat(),
                radius.toFloat(),
                circleColorMark
        )

        x = (canvasWidth * 0.6)
        drawText(
                paintText,
                canvas,
                titleCircle2,
                (startX + x + radius).toFloat(),
                (canvasHeight * 0.35).toFloat(),
                normalSmallFontSize,
                "center",
                false
        )
        // Here the fill colour equals the ring colour, so no separate ring shows, and the text is
        // white.
        drawCustomCircle(
                paint,
                canvas,
                circleColorMark,
                userMark,
                outOfMark,
                (startX + x + radius).toFloat(),
                (canvasHeight * 0.4 + radius).toFloat(),
                radius.toFloat(),
                white
        )
    }

    private fun drawCustomCircle(
            paint: Paint,
            canvas: Canvas,
            circleColor: Int,
            textTop: String?,
            textBottom: String?,
            x: Float,
            y: Float,
            radius: Float,
            textColor: Int
    ) {
        // margin is a fifth of the radius, so a radius of 100 gives a margin of 20.
        var margin = (radius * 2 / 10)
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // The outer circle is 5% larger and drawn first, and the inner circle paints over it,
        // leaving a thin ring in circleColorMark.
        paint.color = circleColorMark
        canvas.drawCircle(
                x,
                y,
                (radius + radius * 0.05).toFloat(),
                paint
        )
        paint.color = circleColor
        canvas.drawCircle(
                x,
                y,
                radius,
                paint
        )
        paint.color = textColor
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = normalFontSize.toFloat()
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)


        // The top text's baseline sits at the centre, so it occupies the upper half of the circle.
        if (textTop != null) {
            canvas.drawText(
                    textTop,
                    x,
                    y,
                    paint
            )
        }
        // With a radius of 100, this draws a 6px divider at y+20 from x-80 to x+80.
        paint.strokeWidth = (margin * 0.3).toFloat()
        canvas.drawLine(
                ((x - radius) + margin),
                (y + margin),
                ((x + radius) - margin),
                (y + margin),
                paint
        )
        paint.textSize = normalSmallFontSize.toFloat()
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        // The bottom text's baseline is at y + 3*margin, which is y+60 for a radius of 100.
        if (textBottom != null) {
            canvas.drawText(
                    textBottom,
                    x,
                    (y + (margin * 3)),
                    paint
            )
        }
    }

    private fun drawText(
            paint: Paint,
            canvas: Canvas,
            text: String?,
            x: Float,
            y: Float,
            textSize: Int,
            textAlignment: String,
            isBold: Boolean
    ) {
        // Every label uses circleColorMark, whatever colour the paint held before.
        paint.color = circleColorMark
        paint.textSize = textSize.toFloat();
        if (isBold) {
            paint.typeface = Typeface.create(
                    Typeface.DEFAULT,
                    Typeface.BOLD
            )
        } else {
            paint.typeface = Typeface.create(
                    Typeface.DEFAULT,
                    Typeface.NORMAL
            )
        }
        // Any alignment string other than these three leaves the paint's previous alignment in
        // place.
        when (textAlignment) {
            "center" -> paint.textAlign = Paint.Align.CENTER
            "left" -> paint.textAlign = Paint.Align.LEFT
            "right" -> paint.textAlign = Paint.Align.RIGHT
        }
        // Null or empty text is skipped, so unset titles draw nothing.
        if (text !=
                null &&
                text.isNotEmpty()
        ) {
            canvas.drawText(
                    text,
                    x,
                    y,
                    paint
            )
        }
    }
}
