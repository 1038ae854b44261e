/*
 * Holds one row of the articles lists: a fixed ArticleType plus fields copied out of a JSON item
 * each time data is assigned, either directly or through setData.
 */
package com.sylanix.apps.tamil.tnpsc.articles.models

import com.sylanix.apps.tamil.tnpsc.ArticleType
import org.json.JSONObject

/**
 * One row of the articles lists: its row type plus the fields read from one JSON item.
 * Assigning data parses the fields too.
 */
class ArticlesData(val type: ArticleType) {
    var id: Int = 0
    var title: String? = null
    var shortDesc: String? = null
    var thumbnailURL: String? = null
    var keyword: String? = null
    var audioFileId: Int? = null
    var audioLength: Int? = null
    var audioURL: String? = null

    var data: JSONObject? = null
        set(value) {
            field = value
            // Assigning null keeps the previous field values.
            if (value != null) {
                // Missing keys give 0 for id and empty strings for the text fields; only the three
                // audio fields become null when their key is absent.
                id = value.optInt("id")
                title = value.optString("title")
                shortDesc = value.optString("short_desc")
                thumbnailURL = value.optString("thumbnail_url")
                keyword = value.optString("keyword")
                audioFileId = if (value.has("audio_file_id")) value.getInt("audio_file_id") else null
                audioLength = if (value.has("audio_length")) value.getInt("audio_length") else null
                audioURL = if (value.has("audio_url")) value.getString("audio_url") else null
            }
        }

    /**
     * The property's own setter already has the JVM signature setData(JSONObject), so this method
     * needs another JVM name.
     */
    @JvmName("parseData")
    fun setData(json: JSONObject) {
        data = json
    }
}
