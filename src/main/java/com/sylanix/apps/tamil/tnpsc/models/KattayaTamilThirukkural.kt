/*
 * Reads a title and splits the description into a list at each "~~~". No class filter is applied.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilThirukkural(
        val title: String,
        val desc: List<String>) {
    companion object {
        fun parse(json: JSONObject): KattayaTamilThirukkural {
            val title = json.getString("title")
            val desc = json.getString("desc").split("~~~")
            return KattayaTamilThirukkural(title, desc)
        }
    }
}
