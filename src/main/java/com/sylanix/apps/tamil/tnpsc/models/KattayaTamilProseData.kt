/*
 * Splits the "content" text into a list at each "~~~~" and returns null for records of another
 * class, unless classIndex is 0, which accepts all.
 */
package com.sylanix.apps.tamil.tnpsc.models

import org.json.JSONObject

data class KattayaTamilProseData(
        var desc: List<String>,
        var className: Int) {

        companion object {
                fun parse(json: JSONObject, classIndex: Int): KattayaTamilProseData? {
                        // Skipped records come back as null, so callers must filter them out.
                        if (classIndex == 0 || classIndex == json.getInt("className")) {
                                val desc = json.getString("content").split("~~~~")
                                val className = json.getInt("className")
                                return KattayaTamilProseData(desc, className)
                        }
                        return null;
                }
        }

}
