/*
 * Turns one JSON object into a record, but only when its className matches the requested class.
 * Single values stay strings, while desc, example, explanation and note become lists cut at each
 * "~~~~". A missing key makes org.json throw instead of returning null.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilNayamArigaData(
        var type: String,
        var desc: List<String>,
        var example: List<String>,
        var explanation: List<String>,
        var className: Int,
        val chapter: String,
        var lesson: String,
        var note: List<String>) {

        companion object {
                fun parse(json: JSONObject, classIndex: Int): KattayaTamilNayamArigaData? {
                        // A classIndex of 0 accepts every record, while a classIndex of 7 keeps
                        // only objects whose className is 7 and returns null for the rest.
                        if (classIndex == 0 || classIndex == json.getInt("className")) {
                                val type = json.getString("type")
                                val desc = json.getString("desc").split("~~~~")
                                val example = json.getString("example").split("~~~~")
                                val explanation = json.getString("explanation").split("~~~~")
                                val className = json.getInt("className")
                                val chapter = json.getString("chapter")
                                val lesson = json.getString("lesson")
                                val note = json.getString("note").split("~~~~")
                                return KattayaTamilNayamArigaData(type, desc, example, explanation, className, chapter, lesson, note)
                        }
                        return null;
                }
        }
}
