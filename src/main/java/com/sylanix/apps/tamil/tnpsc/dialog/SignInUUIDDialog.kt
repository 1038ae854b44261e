/*
 * Asks for a user name and a location. Proceed passes both texts to the handler and closes the
 * dialog only when neither field is empty.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.sylanix.apps.tamil.tnpsc.R

class SignInUUIDDialog(val mContext: Activity) : AppDialog(mContext, R.layout.dialog_location_details) {

    fun setDialog(btnProceedHandler: (String, String) -> Unit) {
        findViewById<Button>(R.id.btnProceed).setOnClickListener {
            // Whitespace-only input counts as non-empty. If either field is empty, the tap does
            // nothing and the dialog stays open.
            if (findViewById<EditText>(R.id.txtUserName).text.toString().isNotEmpty() && findViewById<EditText>(R.id.txtUserLocation).text.toString().isNotEmpty()){
                btnProceedHandler.invoke(findViewById<EditText>(R.id.txtUserName).text.toString(), findViewById<EditText>(R.id.txtUserLocation).text.toString())
                dismiss()
            }
        }
    }
}
