package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

/** A title, a message and an OK button, which closes the dialog and then runs the action. */
class MessageDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_message) {
    fun setDialog(title: String, message: String, action: () -> Unit) {
        findViewById<TextView>(R.id.dialog_message_title_txt).text = title
        findViewById<TextView>(R.id.dialog_message_txt).text = message
        findViewById<Button>(R.id.dialog_message_ok_btn).setOnClickListener {
            dismiss()
            action()
        }
    }
}
