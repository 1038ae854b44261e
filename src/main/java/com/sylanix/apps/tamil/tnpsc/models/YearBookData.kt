/*
 * Holds one year-book entry; parse reads its five string fields from a JSON object and throws
 * JSONException if any is missing.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

/**
 * Every field is a String, so the whole object can be written through java.io.Serializable without
 * custom handling.
 */
data class YearBookData(
    val date: String,
    val month: String,
    val title: String,
    val key: String,
    val desc: String
) : java.io.Serializable {
    companion object {
        fun parse(json: JSONObject): YearBookData {
            val date = json.getString("date")
            val month = json.getString("month")
            val title = json.getString("title")
            val key = json.getString("key")
            val desc = json.getString("desc")

            return YearBookData(date, month, title, key, desc)
        }
    }
}
