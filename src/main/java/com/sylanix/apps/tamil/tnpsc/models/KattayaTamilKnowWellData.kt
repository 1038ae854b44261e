package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilKnowWellData(var title: List<String>,var className:Int) {
    companion object {
        // A classIndex of 0 accepts every entry; otherwise entries of other classes give null
        fun parse(json: JSONObject,classIndex:Int): KattayaTamilKnowWellData? {
            if (classIndex==0|| classIndex ==json.getInt("className")) {
                // "~~~~" separates entries, so "a~~~~b" gives ["a", "b"], and an empty title gives
                // one empty string.
                val title = json.getString("title").split("~~~~")
                val className = json.getInt("className")
                return KattayaTamilKnowWellData(title,className)
            } else return null
        }
    }
}
