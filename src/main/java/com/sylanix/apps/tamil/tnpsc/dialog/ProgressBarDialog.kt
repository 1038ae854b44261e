/*
 * Shows download progress. setDialog sets the text once, and setProgress is called for each new
 * percentage.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

/** Download progress: title, message and a bar with the percentage. It can't be cancelled. */
class ProgressBarDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_progress_bar) {
    init {
        // Back and outside taps can't close it, so the caller must dismiss it from code.
        setCancelable(false)
    }

    fun setDialog(title: String, message: String) {
        findViewById<TextView>(R.id.dialog_progress_title_txt).text = title
        findViewById<TextView>(R.id.dialog_progress_message_txt).text = message
    }

    fun setProgress(percent: Int) {
        // The value isn't clamped here: 42 sets the bar to 42 and the label to "42%".
        findViewById<ProgressBar>(R.id.dialog_progress_bar).progress = percent
        findViewById<TextView>(R.id.dialog_progress_percent_txt).text = "$percent%"
    }
}
