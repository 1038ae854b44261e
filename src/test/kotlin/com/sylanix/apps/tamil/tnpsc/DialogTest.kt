/*
 * Checks that askUser, called on a plain Activity, shows the titled dialog, runs the tapped
 * button's action and closes.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    @Test
    fun askUserRunsTheChosenButtonsActionAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var answer = ""
        activity.askUser("Rate us", "Do you like the app?", Pair("Yes") { answer = "yes" }, Pair("No") { answer = "no" })

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Rate us", dialog.findViewById<TextView>(R.id.titleDialogTxt).text)
        // With only two choices passed, the third button stays GONE.
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.maybeDialogBtn).visibility)
        val yes = dialog.findViewById<Button>(R.id.btn_dialog_ok)
        assertEquals("Yes", yes.text)
        // performClick returns true because a click listener is set; after it the action must have
        // run and the dialog must no longer be showing.
        assertTrue(yes.performClick())
        assertEquals("yes", answer)
        assertFalse(dialog.isShowing)
    }
}
