/*
 * Shows a title and a message over the loading layout; setDialog fills both and falls back to
 * string resources.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

/** A spinner with a title and a message while something loads. */
class LoadingDialog(activity: Activity?) : AppDialog(activity!!, R.layout.dialog_loading) {
    /**
     * The defaults are read from resources on each call that leaves them out; a null activity
     * throws in the constructor, before this can run.
     */
    fun setDialog(
        title: String = context.getString(R.string.please_wait),
        message: String = context.getString(R.string.loading_message)
    ) {
        findViewById<TextView>(R.id.dialog_loading_title_txt).text = title
        findViewById<TextView>(R.id.dialog_loading_message_txt).text = message
    }
}
