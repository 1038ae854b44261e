/*
 * Callback an activity implements to learn which current-affairs item was tapped, by id and
 * position.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate

interface CurrentAffairsDelegate{
fun currentAffairsClicked(id: Int, position: Int)
}
