/*
 * Callback for a tapped attended exam, carrying its JSON details and position.
 */
package com.sylanix.apps.tamil.tnpsc.delegates

import org.json.JSONObject

interface OnlineAttendedExamsDelegate {
    fun onlineAttendedExamClicked(examAttendedDetails: JSONObject, isLive: Boolean, isPostScore: Boolean, position: Int)
}
