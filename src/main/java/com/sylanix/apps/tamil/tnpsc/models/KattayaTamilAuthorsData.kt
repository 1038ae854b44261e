/*
 * Turns one JSON object into a typed author record, with an optional class filter. The companion
 * parse first checks whether the object belongs to the requested class and returns null if it does
 * not; otherwise it reads every key and passes the values to the constructor. Multi-valued fields
 * arrive as strings joined by "~~~~" and are split into lists.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

/**
 * Constructor parameters are copied into properties; name, occupation, works, note, className and
 * subject can be reassigned, and the rest are fixed after construction.
 */
class KattayaTamilAuthorsData(name : String,
                              originalName : String,
                              birthPlace : List<String>,
                              parents : String,
                              spouse : String,
                              dob : String,
                              dod : String,
                              occupation : String,
                              works : List<String>,
                              specialNames : List<String>,
                              note : List<String>,
                              className : Int,
                              lesson : String,
                              subject : String) {

    var name = name
    val originalName = originalName
    val birthPlace = birthPlace
    val parents = parents
    val spouse = spouse
    val dob = dob
    val dod = dod
    var occupation = occupation
    var works = works
    val specialNames = specialNames
    var note = note
    var className = className
    val lesson = lesson
    var subject = subject

    companion object {
        fun parse(json : JSONObject, classIndex: Int): KattayaTamilAuthorsData? {
            // A classIndex of 0 accepts every object without reading className here; any other
            // value must equal the object's className, so classIndex 3 loads an object with
            // className 3 and returns null for className 4.
            val load = if(classIndex == 0) {
                true
            } else if(classIndex == json.getInt("className")) {
                true
            } else false

            if(!load) return null

            val name = json.getString("name")
            val originalName = json.getString("originalName")
            // Splitting on "~~~~" turns "a~~~~b" into [a, b]; a string with no separator becomes a
            // one-element list.
            val birthPlace = json.getString("birthPlace").split("~~~~")
            val parents = json.getString("parents")
            val spouse = json.getString("spouse")
            val dob = json.getString("dob")
            val dod = json.getString("dod")
            val occupation = json.getString("occupation")
            val works = json.getString("works").split("~~~~")
            val specialNames = json.getString("specialNames").split("~~~~")
            val note = json.getString("note").split("~~~~")
            // Every key is read with getString or getInt, so a missing key throws a JSONException
            // instead of yielding a default.
            val className = json.getInt("className")
            val lesson = json.getString("lesson")
            val subject = json.getString("subject")

            return KattayaTamilAuthorsData(
                name = name,
                originalName = originalName,
                birthPlace = birthPlace,
                parents = parents,
                spouse = spouse,
                dob = dob,
                dod = dod,
                occupation = occupation,
                works = works,
                specialNames = specialNames,
                note = note,
                className = className,
                lesson = lesson,
                subject = subject
            )
        }
    }

}
