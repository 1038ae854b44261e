/*
 * Robolectric tests for the notes screen. It loads the book chosen by the CATEGORY and POSITION
 * extras and shows five notes per page. The progress text reads "page / pages", and next and
 * previous buttons move between pages. The tests check paging on a short last page, that a
 * recreated screen keeps its page and progress, and that the review mark is stored when the screen
 * is destroyed. They also check a book with fewer than five notes and the orientation button.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SnippetsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    @Test
    fun schoolBookNotesPageForwardAndBackAndKeepTheReviewMark() {
        // Category 2, position 0 is a book of seven notes.
        val intent = Intent(app, SnippetsActivity::class.java).putExtra("CATEGORY", 2).putExtra("POSITION", 0)
        val controller = Robolectric.buildActivity(SnippetsActivity::class.java, intent).setup()
        val activity = controller.get()
        val first = activity.findViewById<TextView>(R.id.snippets_snippets1_txt)
        // Notes load after setup, so the test waits until the first slot has text.
        waitFor { first.text.isNotEmpty() }
        assertEquals("6ஆம் வகுப்பு – தமிழ்", activity.findViewById<TextView>(R.id.snippets_exam_title_txt).text.toString())
        assertEquals("* 6ஆம் வகுப்பு தமிழ் – குறிப்பு 1: மாதிரித் தகவல்.", first.text.toString())
        // Seven notes at five per page make two pages.
        assertEquals("1 / 2", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())

        activity.findViewById<View>(R.id.snippets_exam_review_mark_btn).performClick()
        activity.findViewById<View>(R.id.snippets_exam_next_btn).performClick()
        // Seven notes: the last page shows the last five.
        assertEquals("2 / 2", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())
        // The last page shows notes 3 to 7, so its first slot holds note 3.
        assertEquals("* 6ஆம் வகுப்பு தமிழ் – குறிப்பு 3: மாதிரித் தகவல்.", first.text.toString())
        activity.findViewById<View>(R.id.snippets_exam_previous_btn).performClick()
        assertEquals("1 / 2", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())

        // The review mark is saved during teardown, so the screen is destroyed before it is read.
        controller.pause().stop().destroy()
        assertEquals("2~~0", app.getSnippetsReview(2, 0))
    }

    @Test
    fun pagingBackFromTheShortLastPageShowsThePageBefore() {
        // Twelve snippets: pages end at 5, 10 and (clamped) 12.
        val intent = Intent(app, SnippetsActivity::class.java).putExtra("CATEGORY", 3).putExtra("POSITION", 0)
        val activity = Robolectric.buildActivity(SnippetsActivity::class.java, intent).setup().get()
        val first = activity.findViewById<TextView>(R.id.snippets_snippets1_txt)
        waitFor { first.text.isNotEmpty() }
        // Two clicks reach page 3, whose five slots end at note 12 and so start at note 8.
        repeat(2) { activity.findViewById<View>(R.id.snippets_exam_next_btn).performClick() }
        assertEquals("* அறிவியல் – குறிப்பு 8: மாதிரித் தகவல்.", first.text.toString())
        activity.findViewById<View>(R.id.snippets_exam_previous_btn).performClick()
        assertEquals("2 / 3", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())
        // Going back from the short page shows the full page 2, notes 6 to 10, not the five notes
        // before note 8.
        assertEquals("* அறிவியல் – குறிப்பு 6: மாதிரித் தகவல்.", first.text.toString())
    }

    @Test
    fun aRecreatedScreenKeepsItsPageProgressAndPaging() {
        val intent = Intent(app, SnippetsActivity::class.java).putExtra("CATEGORY", 3).putExtra("POSITION", 0)
        val controller = Robolectric.buildActivity(SnippetsActivity::class.java, intent).setup()
        waitFor { controller.get().findViewById<TextView>(R.id.snippets_snippets1_txt).text.isNotEmpty() }
        repeat(2) { controller.get().findViewById<View>(R.id.snippets_exam_next_btn).performClick() }
        // Recreated by the system (the app's orientation flag is not set).
        val activity = controller.recreate().get()
        val first = activity.findViewById<TextView>(R.id.snippets_snippets1_txt)
        waitFor { first.text.isNotEmpty() }
        assertEquals("3 / 3", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())
        assertEquals("* அறிவியல் – குறிப்பு 8: மாதிரித் தகவல்.", first.text.toString())
        // addProgress is called with 0 so its return value is the bar's current progress: 100 on
        // the last of three pages.
        assertEquals(100f, activity.findViewById<ProgressFlowView>(R.id.snippets_exam_progress_view).addProgress(0f), 0.01f)
        activity.findViewById<View>(R.id.snippets_exam_previous_btn).performClick()
        assertEquals("2 / 3", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())
        assertEquals("* அறிவியல் – குறிப்பு 6: மாதிரித் தகவல்.", first.text.toString())
    }

    @Test
    fun aBookOfFewerThanFiveSnippetsShowsThemWithItsTitleAndPage() {
        val intent = Intent(app, SnippetsActivity::class.java).putExtra("CATEGORY", 3).putExtra("POSITION", 1)
        val activity = Robolectric.buildActivity(SnippetsActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.snippets_snippets1_txt).text.isNotEmpty() }
        // This book has three notes: slot 3 is filled and slot 4 stays empty.
        assertEquals("* வரலாறு – குறிப்பு 3: மாதிரித் தகவல்.", activity.findViewById<TextView>(R.id.snippets_snippets3_txt).text.toString())
        assertEquals("", activity.findViewById<TextView>(R.id.snippets_snippets4_txt).text.toString())
        assertEquals("1 / 1", activity.findViewById<TextView>(R.id.snippets_exam_progress_txt).text.toString())
    }

    @Test
    @Config(qualifiers = "land")
    fun theOrientationButtonTurnsAnUnlockedLandscapeScreenToPortrait() {
        val intent = Intent(app, SnippetsActivity::class.java).putExtra("CATEGORY", 3).putExtra("POSITION", 0)
        val activity = Robolectric.buildActivity(SnippetsActivity::class.java, intent).setup().get()
        // Unspecified models a screen that is not locked to an orientation.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity.findViewById<View>(R.id.snippets_exam_orientation_btn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
