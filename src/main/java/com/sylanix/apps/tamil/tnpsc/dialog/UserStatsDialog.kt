/*
 * Shows a last exam score and a percentage, both passed in as ready-made strings; OK closes the
 * dialog before running the caller's handler, and calling setDialog again replaces both texts and
 * the listener.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

class UserStatsDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_user_stats) {

    fun setDialog(
        lastExamScore: String,
        percentage: String,
        handler: () -> Unit
    ) {

        findViewById<TextView>(R.id.user_stats_last_exam_score_txt)
            .text = lastExamScore

        findViewById<TextView>(R.id.user_stats_percentage_txt)
            .text = percentage

        findViewById<Button>(R.id.user_stats_ok_btn).setOnClickListener {
            dismiss()
            handler()
        }
    }

}
