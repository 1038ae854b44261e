/*
 * Builds an award record from a JSON object after a class filter, splitting "~~~~"-joined strings
 * into lists for desc, works, notableWorks, note, pseudonyms and awards. Unlike the author record,
 * birthPlace stays a single string, and className is used only for filtering and is never stored.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

class KattayaTamilAwardsData(var year : String, var work : String, var writer : String, val genre : String, var desc : List<String>, val originalName : String, val birthPlace : String, val dob : String, val dod : String, val parents : String, spouse : String, var works : List<String>, var notableWorks : List<String>, val pseudonyms : List<String>, val awards : List<String>, var note : List<String>) {

    /**
     * spouse is a bare constructor parameter that this body property stores; every other value is
     * declared directly as a property in the constructor.
     */
    val spouse = spouse

    companion object {
        fun parse(json : JSONObject, classIndex : Int): KattayaTamilAwardsData? {
            // With classIndex 0 the className key is never read, so an object without it still
            // parses; any other classIndex requires the key and an exact match.
            val load = if(classIndex == 0) {
                true
            } else if(classIndex == json.getInt("className")) {
                true
            } else false

            if(!load) return null

            // The keys are read in a different order from the constructor's parameters; the named
            // arguments in the call below keep each value on its own property.
            val year = json.getString("year")
            val work = json.getString("work")
            val desc = json.getString("desc").split("~~~~")
            val works = json.getString("works").split("~~~~")
            val notableWorks = json.getString("notableWorks").split("~~~~")
            val writer = json.getString("writer")
            val genre = json.getString("genre")
            val originalName = json.getString("originalName")
            val birthPlace = json.getString("birthPlace")
            val dob = json.getString("dob")
            val dod = json.getString("dod")
            val parents = json.getString("parents")
            val spouse = json.getString("spouse")
            val note = json.getString("note").split("~~~~")
            val pseudonyms = json.getString("pseudonyms").split("~~~~")
            val awards = json.getString("awards").split("~~~~")


            return KattayaTamilAwardsData(
                year = year,
                work = work,
                writer = writer,
                genre = genre,
                desc = desc,
                originalName = originalName,
                birthPlace = birthPlace,
                dob = dob,
                dod = dod,
                parents = parents,
                spouse = spouse,
                works = works,
                notableWorks = notableWorks,
                pseudonyms = pseudonyms,
                awards = awards,
                note = note
            )
        }
    }

}
