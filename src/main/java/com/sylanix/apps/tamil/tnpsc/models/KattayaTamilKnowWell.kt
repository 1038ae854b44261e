/*
 * Turns one JSON object into a titled entry whose description becomes a list of parts, plus class
 * name, chapter and lesson as text.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilKnowWell(var title: String, var desc: List<String>,var className:String,val chapter:String,var lesson:String) {
    companion object {
        fun parse(json: JSONObject): KattayaTamilKnowWell {
            val title = json.getString("title")
            // The text is cut at each "desc" marker; without one, the list holds the whole text.
            val desc = json.getString("desc").split("desc")
            val className = json.getString("className")
            val chapter = json.getString("chapter")
            val lesson = json.getString("lesson")
            return KattayaTamilKnowWell(title = title,desc = desc,className = className, chapter = chapter, lesson = lesson)
        }
    }
}
