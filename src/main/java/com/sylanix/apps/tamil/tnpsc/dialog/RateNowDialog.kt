/*
 * Three buttons (rate now, later, not rating) each close the dialog and then invoke their own
 * handler passed to setDialog.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.tnpsc.R

class RateNowDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_rate_now) {

    /**
     * Each handler is bound to a separate button, so one tap runs exactly one of them.
     */
    fun setDialog(rateNowHandler: () -> Unit, rateLaterHandler: () -> Unit, notRatingHandler: () -> Unit) {
        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            dismiss()
            rateNowHandler()
        }
        findViewById<Button>(R.id.rateLaterDialogBtn).setOnClickListener {
            dismiss()
            rateLaterHandler()
        }
        findViewById<Button>(R.id.notRatingDialogBtn).setOnClickListener {
            dismiss()
            notRatingHandler()
        }
    }

}
