/*
 * Turns one JSON object into an English dictionary entry that holds a Tamil equivalent,
 * definitions and word lists; process reads every key with no presence checks.
 */
package com.sylanix.apps.tamil.tnpsc.dict.model

import com.sylanix.apps.tamil.tnpsc.stringArray
import org.json.JSONObject

data class EnWord(
                  val word: String,
                  val type: String,
                  val taWord: String,
                  val details: Array<String>,
                  val taDetails: Array<String>,
                  val antonyms: Array<String>,
                  val synonyms: Array<String>
) {
    companion object {
        /**
         * A missing string key makes getString throw a JSONException, so the whole entry fails
         * instead of taking a default.
         */
        fun process(json: JSONObject): EnWord {
            return EnWord(json.getString("word"),
                    json.getString("type"),
                    json.getString("tamilWord"),
                    json.stringArray("detail"),
                    json.stringArray("tamilDetail"),
                    json.stringArray("antonyms"),
                    json.stringArray("synonyms"))
        }
    }
}
