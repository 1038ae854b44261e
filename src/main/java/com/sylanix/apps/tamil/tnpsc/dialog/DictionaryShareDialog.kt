/*
 * Share dialog for a dictionary entry: setDialog writes the English word, the Tamil word, the type
 * and both meanings. A non-empty validationMessage switches it to a view that shows only that
 * message.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

class DictionaryShareDialog(val mContext: Activity) : AppShareDialog(mContext, R.layout.dialog_dict_share) {


    fun setDialog(word: String, tamWord: String, taMeaning: String, enMeaning: String, type: String, validationMessage: String, handler: () -> Unit) {
        findViewById<TextView>(R.id.titleEnWord).text = word
        findViewById<TextView>(R.id.titleTaWord).text = tamWord
        findViewById<TextView>(R.id.titleTypeWord).text = type

        findViewById<TextView>(R.id.taMeaning).text = taMeaning
        findViewById<TextView>(R.id.enMeaning).text = enMeaning
        // hideViews leaves titleTypeWord visible, so it is reused to show the message in place of
        // the type.
        if (validationMessage.isNotEmpty()) {
            hideViews()
            findViewById<TextView>(R.id.titleTypeWord).text = validationMessage
        }

        // The dialog is dismissed before the handler runs.
        findViewById<TextView>(R.id.btnClose).setOnClickListener {
            dismiss()
            handler()
        }

    }

    /**
     * Hides both words, the meaning title and both meanings, keeping the type line and the close
     * button.
     */
    private fun hideViews() {
        findViewById<TextView>(R.id.titleEnWord).visibility = View.GONE
        findViewById<TextView>(R.id.meaningTitle).visibility = View.GONE
        findViewById<TextView>(R.id.titleTaWord).visibility = View.GONE
        findViewById<TextView>(R.id.taMeaning).visibility = View.GONE
        findViewById<TextView>(R.id.enMeaning).visibility = View.GONE
    }
}
