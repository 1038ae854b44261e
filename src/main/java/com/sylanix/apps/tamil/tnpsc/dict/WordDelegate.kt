/*
 * A contract for reporting a word that the user selected, passed as text.
 */
package com.sylanix.apps.tamil.tnpsc.dict

interface WordDelegate {
	fun wordSelected(word: String)
}
