/*
 * Converts a JSON object into an entry with title, chapter and lesson, where desc, example and
 * note are "~~~~"-joined strings split into lists. The same class filter as the other records runs
 * first.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilGrammarData(title : String, desc : List<String>, example : List<String>, note : List<String>, className : Int, chapter : String, lesson : String) {

    var title = title
    var desc = desc
    var example = example
    var note = note
    var className = className
    val chapter = chapter
    var lesson = lesson

    companion object {
        /**
         * Returns null when classIndex is neither 0 nor the object's className; a missing key or a
         * non-integer className throws a JSONException instead.
         */
        fun parse(json : JSONObject, classIndex: Int): KattayaTamilGrammarData? {
            val load = if(classIndex == 0) {
                true
            } else if(classIndex == json.getInt("className")) {
                true
            } else false
            
            if(!load) return null

            val title = json.getString("title")
            val desc = json.getString("desc").split("~~~~")
            val example = json.getString("example").split("~~~~")
            val note = json.getString("note").split("~~~~")
            val className = json.getInt("className")
            val chapter = json.getString("chapter")
            val lesson = json.getString("lesson")

            return KattayaTamilGrammarData(title = title, desc = desc, example = example, note = note, className = className, chapter = chapter, lesson = lesson)
        }
    }

}
