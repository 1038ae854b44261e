/*
 * Single-button dialog whose button closes it, then runs the caller's explanation callback given
 * to setDialog.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.tnpsc.R

class QuestionPaperExplanationDialog(context: Activity) : AppDialog(context, R.layout.dialog_explaination) {

    fun setDialog(btnExplanationHandler: () -> Unit) {
        findViewById<Button>(R.id.btnDialogExplanation).setOnClickListener {
            // Dismissed first, so the callback runs with the dialog already closed.
            dismiss()
            btnExplanationHandler()
        }
    }

}
