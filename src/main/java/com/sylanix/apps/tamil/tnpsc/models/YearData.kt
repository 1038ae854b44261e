/*
 * Holds one year entry with text fields plus integer date and key.
 */
package com.sylanix.apps.tamil.tnpsc.models

class YearData(var title: String, var description: String, var month: String, var date: Int, var key: Int) {
}
