/*
 * Reads a title and a description that is split into parts.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilKuralData(val title:String ,val desc:List<String>) {
    companion object {
        fun parse(json: JSONObject): KattayaTamilKuralData {
            val title = json.getString("title")
            // For example, "a~~~~b" gives ["a", "b"].
            val desc = json.getString("desc").split("~~~~")
            return KattayaTamilKuralData(title = title,desc = desc)
        }
    }
}
