/*
 * Parses a JSON object into an entry holding a word list for one class, or returns null when the
 * class filter rejects it.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilDifficultwordsData(words : List<String>,
                                     className : Int,
                                     lesson : String,
                                     subject : String,
                                     note : String) {

    var words = words
    var className = className
    val lesson = lesson
    var subject = subject
    val note = note

    companion object {
        /**
         * Returns null unless classIndex is 0 or equals the object's className; the check runs
         * before the other keys are read, so a rejected object needs no other fields.
         */
        fun parse(json : JSONObject, classIndex: Int): KattayaTamilDifficultwordsData? {
            val load = if(classIndex == 0) {
                true
            } else if(classIndex == json.getInt("className")) {
                true
            } else false

            if(!load) return null

            // Only words is split on "~~~~"; note stays one string here, unlike the list-valued
            // note of the other records.
            val words = json.getString("words").split("~~~~")
            val className = json.getInt("className")
            val lesson = json.getString("lesson")
            val subject = json.getString("subject")
            val note = json.getString("note")


            return KattayaTamilDifficultwordsData(
                words = words,
                className = className,
                lesson = lesson,
                subject = subject,
                note = note)
        }
    }

}
