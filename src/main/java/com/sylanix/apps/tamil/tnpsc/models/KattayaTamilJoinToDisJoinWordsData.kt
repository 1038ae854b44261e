/*
 * Builds one question and answer entry from JSON, with its class as a number, and lets the caller
 * skip entries of another class because it then gets null.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilJoinToDisJoinWordsData(val question: String, val answer: String, var className: Int, val subject: String,var lesson: String) {
    companion object {
        // A classIndex of 0 accepts every entry; otherwise entries of other classes give null
        fun parse(json: JSONObject,classIndex:Int): KattayaTamilJoinToDisJoinWordsData? {
            // Short-circuit order matters: with classIndex 0 the className key is not read here,
            // and with classIndex 3 an entry whose className is 5 gives null.
            if (classIndex==0|| classIndex ==json.getInt("className")) {
                val question = json.getString("question")
                val answer = json.getString("answer")
                val className = json.getInt("className")
                val lesson = json.getString("lesson")
                val subject = json.getString("subject")
                return KattayaTamilJoinToDisJoinWordsData(
                    question = question,
                    answer = answer,
                    className = className,
                    lesson = lesson,
                    subject = subject
                )
            } else return null
        }
    }
}
