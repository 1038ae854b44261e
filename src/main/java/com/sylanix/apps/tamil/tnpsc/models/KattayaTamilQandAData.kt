/*
 * Builds one multiple-choice question from JSON, with four options, an answer, an explanation and
 * a standard, all read as strings. Unlike the class-filtered parsers, it parses every object it is
 * given.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilQandAData(
        var question: String,
        var option1: String,
        var option2: String,
        var option3: String,
        var option4: String,
        val answer: String,
        var explaination: String,
        var standard: String) {
    companion object {
        /**
         * Every key must exist, including the "explaination" spelling, or getString throws
         * JSONException.
         */
        fun parse(json: JSONObject): KattayaTamilQandAData {
            val question = json.getString("question")
            val option1 = json.getString("option1")
            val option2 = json.getString("option2")
            val option3 = json.getString("option3")
            val option4 = json.getString("option4")
            val answer = json.getString("answer")
            val explaination = json.getString("explaination")
            val standard = json.getString("standard")
            return KattayaTamilQandAData(question, option1, option2, option3, option4, answer, explaination, standard)
        }
    }
}
