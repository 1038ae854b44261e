/*
 * Holds a question paper's id, title, duration and question count, built from a JSON object by
 * parse.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class QuestionPaperExpertData(var id: Int, var title: String, var duration: String, var noOfQuestions : String) {
    companion object {
        /**
         * Each lookup requires its key, so any missing key makes parse throw JSONException instead
         * of returning a partial object.
         */
        fun parse(json: JSONObject): QuestionPaperExpertData {
            val id = json.getInt("id")
            val title = json.getString("title")
            val time = json.getString("duration")
            val questions = json.getString("noOfQuestions")

            return QuestionPaperExpertData(id, title, time, questions)
        }
    }
}
