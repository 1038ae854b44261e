/*
 * Turns one JSON object into a Tamil dictionary entry; unlike the English model, both detail lists
 * are optional and fall back to empty arrays.
 */
package com.sylanix.apps.tamil.tnpsc.dict.model

import com.sylanix.apps.tamil.tnpsc.stringArray
import org.json.JSONObject

data class TaWord(
                  val word: String,
                  val type: String,
                  val enWord: String,
                  val details: Array<String>,
                  val enDetails: Array<String>
) {
    companion object {
        fun process(json: JSONObject): TaWord {
            // The has check guards each optional key, so stringArray is called only when that key
            // exists.
            val details = if (json.has("detail")) json.stringArray("detail") else emptyArray<String>()
            val enDetails = if (json.has("enDetail")) json.stringArray("enDetail") else emptyArray<String>()
            return TaWord(json.getString("word"),
                    json.getString("type"),
                    json.getString("enWord"),
                    details,
                    enDetails)
        }
    }
}
