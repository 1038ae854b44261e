/*
 * Callback for a tapped online exam, carrying its JSON details and status flags.
 */
package com.sylanix.apps.tamil.tnpsc.delegates

import org.json.JSONObject

interface OnlineexamDelegate {
    fun onlineExamClicked(examDetails: JSONObject, isLive: Boolean, isPostScore: Boolean)
}
