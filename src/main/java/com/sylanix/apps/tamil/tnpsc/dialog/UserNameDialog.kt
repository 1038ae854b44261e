/*
 * Collects a user name: Proceed passes the typed text to the caller's callback and closes the
 * dialog, while Cancel closes it first and then runs the cancel callback.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.sylanix.apps.tamil.tnpsc.R

class UserNameDialog(val mContext: Activity) : AppDialog(mContext, R.layout.dialog_user_details) {

    fun setDialog(
        btnProceedHandler: (String) -> Unit,
        btnCancelHandler: () -> Unit
    ) {

        findViewById<Button>(R.id.btnProceed).setOnClickListener {

            // Empty input keeps the dialog open and calls nothing; text of only spaces still
            // passes, since only the length is checked and not blankness.
            if (findViewById<EditText>(R.id.txtUserName).text.toString().length > 0) {
                btnProceedHandler(findViewById<EditText>(R.id.txtUserName).text.toString())
                this.dismiss()
            }
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            this.dismiss()
            btnCancelHandler()
        }
    }
}
