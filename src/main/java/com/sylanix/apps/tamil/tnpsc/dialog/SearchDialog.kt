/*
 * Collects a search term. OK passes the entered text to the caller's handler and closes the
 * dialog, while Cancel closes it without calling the handler. Text shorter than four characters
 * keeps the dialog open and replaces the title and description with a warning shown in the primary
 * colour.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.tnpsc.R

class SearchDialog(mContext: Activity): AppDialog(mContext, R.layout.dialog_search) {

    fun setDialog(handler: (String) -> Unit) {
        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            val searchText = findViewById<EditText>(R.id.searchEditText).text.toString()
            // Length counts every character, spaces included, so "ab c" (4) passes while "abc" (3)
            // is rejected and the user can retry.
            if (searchText.length < 4) {
                findViewById<TextView>(R.id.titleDialogTxt).text = context.resources.getString(R.string.search_not_good)
                findViewById<TextView>(R.id.descDialogTxt).text = context.resources.getString(R.string.enter_atleast_four)
                findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            } else {
                dismiss()
                handler(searchText)
            }
        }
    }
}
