/*
 * Builds launch data from JSON: titles, a count array, and for each title an array of class
 * numbers read from numbered keys.
 */
package com.sylanix.apps.tamil.tnpsc.models

import com.sylanix.apps.tamil.tnpsc.getIntArray
import com.sylanix.apps.tamil.tnpsc.stringArray
import org.json.JSONObject

data class KattayaTamilLaunchData(
        var titles: Array<String>,
        var count: Array<Int>,
        var classesList: List<Array<Int>> = ArrayList()) {

    companion object {
        fun parse(json: JSONObject): KattayaTamilLaunchData {
            return KattayaTamilLaunchData(
                    titles = json.stringArray(arg = "titles"),
                    count = json.getIntArray("count"),
                    classesList = getClassesList(json.stringArray(arg = "titles").size,json)
            )

        }

        // Reads "classes_available1" .. "classes_available<i>", one per title
        private fun getClassesList(titlesSize: Int, json: JSONObject): List<Array<Int>> {
            val classesList = ArrayList<Array<Int>>()
            var x = 0
            while (x < titlesSize) {
                // Incrementing first makes the keys start at 1, so three titles read
                // classes_available1 to classes_available3.
                x+=1
                classesList.add(json.getIntArray("classes_available$x"))
            }
            return classesList
        }
    }
}
