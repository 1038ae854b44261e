/*
 * Maps one JSON object to a multiple-choice question with four options, the answer text, an
 * explanation and a class name, all read as strings by key.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilKuralQandAData(var question:String, var option1:String, var option2:String
                                 , var option3:String, var option4:String, val answer:String
                                 , var explanation:String, var className:String) {
    companion object {
        /**
         * Every listed key must be present; a missing one makes getString throw a JSONException
         * instead of returning a partial question.
         */
        fun parse(json: JSONObject): KattayaTamilKuralQandAData {
            val question = json.getString("question")
            val option1 = json.getString("option1")
            val option2 = json.getString("option2")
            val option3 = json.getString("option3")
            val option4 = json.getString("option4")
            val answer = json.getString("answer")
            val explanation = json.getString("explanation")
            val className = json.getString("className")

            return KattayaTamilKuralQandAData(question = question,option1 = option1,option2 = option2,option3 = option3,option4 = option4, answer = answer, explanation = explanation, className = className)
        }
    }
}
