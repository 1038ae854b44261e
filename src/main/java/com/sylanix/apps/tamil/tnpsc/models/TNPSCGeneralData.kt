/*
 * Holds category titles, a maximum level per title and one question-count array per title, all
 * read from a JSON object by parse.
 */
package com.sylanix.apps.tamil.tnpsc.models

import com.sylanix.apps.tamil.tnpsc.getIntArray
import com.sylanix.apps.tamil.tnpsc.stringArray
import org.json.JSONObject

/**
 * Being a data class with Array fields, equals and hashCode compare those arrays by reference, not
 * by content.
 */
data class TNPSCGeneralData(
    var titles: Array<String>,
    var maxLevels : Array<Int>,
    var noOfQuestions: List<Array<Int>> = ArrayList()
) {
    companion object {
        fun parse(json: JSONObject) : TNPSCGeneralData{
            // The titles array is read twice: once as the stored titles and once only for its
            // size, which sets how many count arrays are read.
            return TNPSCGeneralData(json.stringArray("titles"), json.getIntArray("max_level"),
                getNoOfQuestions(json.stringArray("titles").size, json))
        }

        // Reads "count_category1" .. "count_categoryN", one array per title
        private fun getNoOfQuestions(titlesSize: Int, json: JSONObject): List<Array<Int>> {
            val countCategory = ArrayList<Array<Int>>()
            // For example, three titles read count_category1, count_category2 and count_category3,
            // in that order, so index i matches title i.
            for (i in 0 until titlesSize) {
                countCategory.add(json.getIntArray("count_category${i + 1}"))
            }
            return countCategory
        }
    }


}
