/*
 * Fills a generic dialog with an optional title, an optional message and up to two labelled
 * buttons, each bound through prepareButton to its action.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

class CustomDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_custom) {
    fun setDialog(
        title: String? = null,
        message: String? = null,
        btn1: Pair<String, () -> Unit>? = null,
        btn2: Pair<String, () -> Unit>? = null
    ) {
        // A null title or message leaves the layout's own text in place.
        if (title != null)
            findViewById<TextView>(R.id.titleDialogTxt).text = title
        if (message != null)
            findViewById<TextView>(R.id.descDialogTxt).text = message
        // a single button is shown in the "maybe" slot, two buttons use ok/cancel
        if (listOf<Pair<String, () -> Unit>?>(btn1, btn2).filterNotNull().size == 1) {
            // Whichever single button is given fills the maybe slot, so a call with only btn2 also
            // lands there.
            if (btn1 != null) {
                findViewById<Button>(R.id.maybeDialogBtn).prepareButton(btn1.first, btn1.second)
            }
            if (btn2 != null) {
                findViewById<Button>(R.id.maybeDialogBtn).prepareButton(btn2.first, btn2.second)
            }
        } else {
            // With both buttons, btn1 goes to ok and btn2 to cancel; with neither, no button is
            // prepared.
            if (btn1 != null) {
                findViewById<Button>(R.id.btn_dialog_ok).prepareButton(btn1.first, btn1.second)
            }
            if (btn2 != null) {
                findViewById<Button>(R.id.btn_dialog_cancel).prepareButton(btn2.first, btn2.second)
            }
        }
    }
}
