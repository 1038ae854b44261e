/*
 * Maps one JSON object to a word-of-the-day entry with an integer id, a Tamil translation, English
 * and Tamil example sentences and related-word lists; process requires every key.
 */
package com.sylanix.apps.tamil.tnpsc.dict.model

import com.sylanix.apps.tamil.tnpsc.stringArray
import org.json.JSONObject

data class TodayWord(
                  val id: Int,
                  val word: String,
                  val type: String,
                  val taWord: String,
                  val synonyms: Array<String>,
                  val taDetails: Array<String>,
                  val antonyms: Array<String>,
                  val sentences: Array<String>,
                  val details: Array<String>,
                  val seeAlso: Array<String>,
                  val taSentences: Array<String>
) {
    companion object {
        /**
         * Arguments are positional and eight of them share the type Array<String>, so reordering
         * the constructor parameters still compiles but silently swaps fields; keys such as
         * sentenceEng and sentenceTam map to sentences and taSentences.
         */
        fun process(json: JSONObject): TodayWord {
            return TodayWord(json.getInt("id"),
                    json.getString("word"),
                    json.getString("type"),
                    json.getString("tamilWord"),
                    json.stringArray("synonyms"),
                    json.stringArray("tamilDetail"),
                    json.stringArray("antonyms"),
                    json.stringArray("sentenceEng"),
                    json.stringArray("detail"),
                    json.stringArray("seeAlso"),
                    json.stringArray("sentenceTam"))
        }
    }
}
