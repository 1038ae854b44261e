package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.annotation.LayoutRes

/**
 * Base of the app's dialogs: a dialog without a title that shows [layout]. The content is set at
 * construction, so its views can be looked up before and after show().
 */
open class AppDialog(val activity: Activity, @LayoutRes layout: Int) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layout)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Shows the button with [title]; a click closes the dialog and then runs [action]. */
    fun Button.prepareButton(title: String, action: () -> Unit) {
        text = title
        visibility = View.VISIBLE
        setOnClickListener {
            dismiss()
            action()
        }
    }
}
