/*
 * Parses one quote record, keeping it only for the requested class, or for every class when
 * classIndex is 0, and returning null otherwise. The quotes and note fields are split at "~~~~"
 * into lists, while author, chapter, lesson and subject stay single strings.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilQuotesData(
        var quotes: List<String>,
        var author: String,
        var book: String,
        var note: List<String>,
        var className: Int,
        val chapter: String,
        var lesson: String,
        var subject: String) {

        companion object {
                fun parse(json: JSONObject, classIndex: Int): KattayaTamilQuotesData? {
                        if (classIndex == 0 || classIndex == json.getInt("className")) {
                                // "q1~~~~q2" gives two quotes, and text without the separator
                                // gives a one-item list.
                                val quotes = json.getString("quotes").split("~~~~")
                                val author = json.getString("author")
                                // The book field is read from the JSON key "bookInfo", not "book".
                                val book = json.getString("bookInfo")
                                val note = json.getString("note").split("~~~~")
                                val className = json.getInt("className")
                                val chapter = json.getString("chapter")
                                val lesson = json.getString("lesson")
                                val subject = json.getString("subject")
                                return KattayaTamilQuotesData(quotes, author, book, note, className, chapter, lesson, subject)
                        }
                        return null;
                }
        }

}
