/*
 * Runs a nine-step full-screen walkthrough of exam-screen controls. onCreate removes the title,
 * inflates the tour layout, makes the background transparent, sizes the window to the full display
 * and blocks cancelling. onWindowFocusChanged re-applies that size whenever focus returns.
 * setDialog wires a close button and a pagination button whose captured counter advances on each
 * tap. Each step hides all highlighted controls via invisibileAll, then reveals one control with
 * its hint text, and the ninth tap ends the tour. The close path and the final step both dismiss
 * and then call the same handler.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.buttonPress
import com.sylanix.apps.tamil.tnpsc.clickAnimation

/**
 * Keeps the Activity so show() can check whether it is finishing.
 */
class TourDialog(private val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // hide the title of the dialog
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        // inference the dialog view
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tour)

        // set background
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // set the expected height of dialog
        window?.apply {
            // A fresh params object copied from the current attributes, so only width, height and
            // gravity change. Reassigning attributes applies it.
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(attributes)
            // Sizes come in pixels from the display metrics, e.g. 1080 by 2340 on such a screen,
            // so the window fills the display.
            layoutParams.width = context.resources.displayMetrics.widthPixels
            layoutParams.height = context.resources.displayMetrics.heightPixels
            this.attributes = layoutParams
            this.setGravity(Gravity.CENTER)
        }

        // Back presses and outside taps do not dismiss, so the tour ends only through the close or
        // pagination button.
        setCancelable(false)
    }

    override fun show() {
        // Showing a dialog for a finishing Activity can throw a bad-token error, so the call is
        // skipped in that case.
        if (!activity.isFinishing) {
            super.show()
        }
    }

    fun setDialog(dismissHandler: () -> Unit) {
        findViewById<TextView>(R.id.closeBtn).clickAnimation(context) {
            dismiss()
            dismissHandler()
        }
        // Pagination
        var step = 0
        findViewById<Button>(R.id.paginationBtn).buttonPress(context) {
            step++
            invisibileAll()
            // Trace: taps 1 to 8 give steps 1 to 8, labelled "2 of 9" to "9 of 9". The ninth tap
            // reaches 9 and finishes instead of showing a page.
            if (step == 9) {
                dismiss()
                dismissHandler()
            } else {
                // Adds one because step counts from 0, e.g. step 4 shows "5 of 9".
                findViewById<TextView>(R.id.paginationTextView).text = "${step + 1} of 9"
                when (step) {
                    1 -> {
                        findViewById<TextView>(R.id.offline_exam_review_btn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_review_message)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_font_resize_message)
                    }
                    3 -> {
                        findViewById<TextView>(R.id.offline_exam_title_txt).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_title_message)
                    }
                    4 -> {
                        findViewById<TextView>(R.id.offline_exam_question_flow_txt).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_question_flow_message)
                    }
                    5 -> {
                        findViewById<TextView>(R.id.offline_exam_submit_btn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_submit_message)
                    }
                    6 -> {
                        findViewById<TextView>(R.id.offline_exam_review_mark_btn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_mark_for_review_message)
                    }
                    7 -> {
                        findViewById<ImageView>(R.id.offline_exam_previous_img).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_previous_question)
                    }
                    8 -> {
                        findViewById<ImageView>(R.id.offline_exam_next_img).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_exam_next_question)
                        // The last content step relabels the button, and the next tap reaches step
                        // 9 and closes.
                        findViewById<Button>(R.id.paginationBtn).text = "FINISH"
                    }
                }
            }
        }
    }

    /**
     * Also hides the timer text, which no step reveals again. INVISIBLE keeps each view's layout
     * space, so the remaining views do not shift.
     */
    internal fun invisibileAll() {
        findViewById<TextView>(R.id.offline_exam_timer_txt).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_exam_review_btn).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_exam_title_txt).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_exam_submit_btn).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.offline_exam_review_mark_btn).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.offline_exam_previous_img).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.offline_exam_next_img).visibility = View.INVISIBLE
    }

    /**
     * Repeats the onCreate sizing each time the window gains focus, restoring the full-display
     * size even if the attributes changed meanwhile.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // set the expected height of dialog
        if (hasFocus) {
            window?.apply {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(attributes)
                layoutParams.width = context.resources.displayMetrics.widthPixels
                layoutParams.height = context.resources.displayMetrics.heightPixels
                this.attributes = layoutParams
                this.setGravity(Gravity.CENTER)
            }
        }
    }
}
