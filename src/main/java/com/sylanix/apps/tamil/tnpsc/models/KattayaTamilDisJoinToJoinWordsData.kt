/*
 * Reads a question and answer pair with its className, subject and lesson from a JSON object, and
 * returns null when the class filter rejects it.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilDisJoinToJoinWordsData(question : String, answer : String, className : Int, subject : String, lesson : String) {

    val question = question
    val answer = answer
    var className = className
    val subject = subject
    var lesson = lesson

    companion object {
        /**
         * A classIndex of 0 loads every object; otherwise the object's className must match
         * exactly, so classIndex 2 loads only objects with className 2.
         */
        fun parse(json : JSONObject, classIndex: Int): KattayaTamilDisJoinToJoinWordsData? {
            val load = if(classIndex == 0) {
                true
            } else if(classIndex == json.getInt("className")) {
                true
            } else false

            if(!load) return null

            // All fields stay plain strings; none is split.
            val question = json.getString("question")
            val answer = json.getString("answer")
            val className = json.getInt("className")
            val lesson = json.getString("lesson")
            val subject = json.getString("subject")


            return KattayaTamilDisJoinToJoinWordsData(
                question = question,
                answer = answer,
                className = className,
                lesson = lesson,
                subject = subject)
        }
    }

}
