/*
 * Mutable record for one current-affairs entry; the list code treats a recordId of -1 as a header
 * row.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.models

class CurrentAffairsData (var recordId: Int, var title: String, var description: String, var imgURL: String, var date: String, var tabTitle: String = "")
