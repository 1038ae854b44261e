package com.sylanix.apps.tamil.tnpsc.utils

import android.app.Activity
import com.sylanix.apps.tamil.tnpsc.httpGetJSON
import com.sylanix.apps.tamil.tnpsc.httpGetText
import org.json.JSONArray
import org.json.JSONObject

/** HTTP GETs over the app's loopj helpers; the callback gets what httpGetJSON/httpGetText hand over. */
object HTTPManager {
    fun getJSON(activity: Activity, endPoint: String, callback: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
        activity.httpGetJSON(endPoint, callback)
    }

    fun getText(activity: Activity, url: String, callback: (Boolean, Int, String?) -> Unit) {
        activity.httpGetText(url, callback)
    }
}
