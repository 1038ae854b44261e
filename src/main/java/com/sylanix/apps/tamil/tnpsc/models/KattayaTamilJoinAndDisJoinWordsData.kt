/*
 * Holds one question and answer entry read from a JSON object, with class name, subject and lesson
 * kept as text.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilJoinAndDisJoinWordsData(val question: String, val answer: String, var className: String, val subject: String,var lesson: String) {
    companion object {
        /**
         * Any missing key makes getString throw a JSONException, so no partial entry is built.
         */
        fun parse(json: JSONObject): KattayaTamilJoinAndDisJoinWordsData {
            val question = json.getString("question")
            val answer = json.getString("answer")
            val className = json.getString("className")
            val lesson = json.getString("lesson")
            val subject = json.getString("subject")
            return KattayaTamilJoinAndDisJoinWordsData(question = question,answer = answer,className = className,lesson = lesson,subject = subject)
        }
    }
}
