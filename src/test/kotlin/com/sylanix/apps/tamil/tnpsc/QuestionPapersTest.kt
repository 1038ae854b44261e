/*
 * Robolectric tests for the old question papers and the expert papers. An exam screen is built
 * from intent extras, and its root layout turns visible once the paper is loaded from the content
 * server. answerAndSubmit picks options, confirms submission and returns the intent for the result
 * screen. Other tests build the result and review screens from that intent. Further tests cover
 * recreation mid-paper, the countdown, the font and orientation buttons, the expert list download,
 * the year filter, and the update and next-set flows.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuestionPapersTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    /**
     * Option views in order, so an answer n from 1 to 4 is options[n - 1].
     */
    private val options = listOf(R.id.qp_experts_exam_option1_txt, R.id.qp_experts_exam_option2_txt,
        R.id.qp_experts_exam_option3_txt, R.id.qp_experts_exam_option4_txt)

    @Before
    fun start() {
        // Every test needs the server running, because papers, lists and the next set are all
        // fetched from it.
        server.ContentServer.start()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * TOTAL_QUESTIONS is 25, but the stub papers hold three questions and the screen shows that
     * count.
     */
    private fun paper(category: String, year: String) = Robolectric.buildActivity(QuestionPaperActivity::class.java,
        Intent(app, QuestionPaperActivity::class.java).putExtra("CATEGORY", category).putExtra("QUESTION_YEAR", year)
            .putExtra("TOTAL_QUESTIONS", 25)).setup().get()

    /** Answers the open paper with [answers] (1-4) in order and submits it; returns the result screen's intent. */
    private fun answerAndSubmit(exam: Activity, answers: List<Int>): Intent {
        for (answer in answers) {
            // Clicking an option records the answer and moves on. Without that, "2/3" would not
            // show after one answer.
            exam.findViewById<RadioButton>(options[answer - 1]).performClick()
            // Runs 800 ms of main-looper time so delayed work from the click finishes before the
            // next answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        }
        // Submitting opens a confirmation dialog, and only its OK button starts the result screen.
        exam.findViewById<View>(R.id.question_paper_exam_submit_btn).performClick()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.btn_dialog_ok).performClick()
        return shadowOf(exam).nextStartedActivity
    }

    @Test
    fun oldQuestionPaperOfOneYearIsTakenScoredAndReviewed() {
        val exam = paper("groupiiQP", "2015")
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // The counter is current question over questions loaded.
        assertEquals("1/3", text(exam, R.id.qp_exam_question_flow_txt))
        // Old-paper questions begin with their year.
        assertEquals("2015 - இந்தியாவின் தலைநகரம் எது?", text(exam, R.id.qp_experts_exam_question_txt))
        exam.findViewById<DrawerLayout>(R.id.question_paper_exam_drawerLayout).openDrawer(GravityCompat.START, false)
        // The drawer lists one entry per question.
        assertEquals(3, exam.findViewById<RecyclerView>(R.id.qp_experts_exam__nav_drawer_List).adapter!!.itemCount)
        exam.findViewById<DrawerLayout>(R.id.question_paper_exam_drawerLayout).closeDrawers()
        // right answers B, A, D: the last one answered wrong
        val toResult = answerAndSubmit(exam, listOf(2, 1, 1))
        // Answers B, A, A against the key B, A, D give 2.
        assertEquals(2, toResult.getIntExtra("MARK_OBTAINED", -1))
        val result = Robolectric.buildActivity(QuestionPaperResultActivity::class.java, toResult).setup().get()
        // The result shows 2 right of 3, 1 wrong, and 2 / 3 rounded to one decimal, 66.7%.
        assertEquals(listOf("2", "3", "1", "66.7%"), listOf(R.id.txtOfflineResultScore, R.id.online_result_total_question_txt,
            R.id.online_result_no_of_wrong_answers_txt, R.id.online_result_total_percentage_txt).map { text(result, it) })
        result.findViewById<View>(R.id.online_result_review_btn).performClick()
        // Review opens the same paper activity again from the result screen's intent.
        val review = Robolectric.buildActivity(QuestionPaperActivity::class.java, shadowOf(result).nextStartedActivity).setup().get()
        waitFor { review.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // Review shows the stored answer after the your_answer label.
        assertEquals(app.getString(R.string.your_answer) + "புது தில்லி", text(review, R.id.qp_experts_exam__user_answer_txt))
        assertEquals("புது தில்லி இந்தியாவின் தலைநகரம்.", text(review, R.id.qp_experts_exam_explanation_txt))
        // In review the options are hidden and the explanation is shown instead.
        assertEquals(View.GONE, review.findViewById<View>(R.id.qp_experts_exam_option1_txt).visibility)
    }

    @Test
    fun questionPaperRotatedMidwayKeepsItsQuestionsAndAnswers() {
        val controller = Robolectric.buildActivity(QuestionPaperActivity::class.java, Intent(app, QuestionPaperActivity::class.java)
            .putExtra("CATEGORY", "groupiiQP").putExtra("QUESTION_YEAR", "2015").putExtra("TOTAL_QUESTIONS", 25)).setup()
        waitFor { controller.get().findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        controller.get().findViewById<RadioButton>(options[1]).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // recreate() destroys the activity and builds a new one with saved state, as a rotation
        // does.
        val exam = controller.recreate().get()
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // The answer given before recreation keeps the paper on question 2.
        assertEquals("2/3", text(exam, R.id.qp_exam_question_flow_txt))
        // right answers B, A, D: the first given before the rotation
        assertEquals(3, answerAndSubmit(exam, listOf(1, 4)).getIntExtra("MARK_OBTAINED", -1))
    }

    /** Both paper screens: two font steps give the default plus 4sp; in landscape the orientation button turns to portrait. */
    private fun stepFontAndTurnToPortrait(exam: Activity) {
        repeat(2) { exam.findViewById<View>(R.id.qp_experts_exam_font_resize_btn).performClick() }
        // textSize is in pixels, so it is turned back into sp before comparing. The 0.01 tolerance
        // absorbs float rounding.
        assertEquals(17f + 4f, pixelsToSp(exam, exam.findViewById<TextView>(R.id.qp_experts_exam_question_txt).textSize), 0.01f)
        exam.findViewById<View>(R.id.qp_experts_exam_orientation_btn).performClick()
        // The button sets the application's orientation flag as well as the screen's requested
        // orientation.
        assertTrue(app.getCurrentOrientation())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, exam.requestedOrientation)
    }

    @Test
    fun fontButtonStepsAroundTheDefaultSizeAndOrientationButtonTurnsLandscapeBack() {
        // Landscape qualifiers plus a false orientation flag start the screen in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        app.setCurrentOrientation(false)
        val exam = paper("groupiiQP", "2015")
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        stepFontAndTurnToPortrait(exam)
    }

    /**
     * Returns the controller rather than the activity, so tests can recreate it.
     */
    private fun expertPaper(id: Int) = Robolectric.buildActivity(TnpscExpertsQPExamActivity::class.java,
        Intent(app, TnpscExpertsQPExamActivity::class.java).putExtra("EXAM_ID", id).putExtra("EXAM_TITLE", "வல்லுநர் வினாத்தாள் $id")).setup()

    @Test
    fun expertPaperRotatedBeforeAndAfterItsDownloadKeepsItsQuestionsAndAnswers() {
        val controller = expertPaper(1)
        // Recreating before the download is accepted must still show the download dialog on the
        // new instance.
        controller.recreate()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { controller.get().findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // Once loaded, the explanation view holds the first question's explanation.
        assertEquals("கங்கை இந்தியாவின் தேசிய நதி.", text(controller.get(), R.id.qp_experts_exam_explanation_txt))
        // right answers A, C, B, D, C: two given before the rotation, half a minute in
        for (answer in listOf(1, 3)) {
            controller.get().findViewById<RadioButton>(options[answer - 1]).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        }
        // Half a minute of looper time passes on the countdown before recreation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val exam = controller.recreate().get()
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // Two answers before recreation leave the paper on question 3 of 5.
        assertEquals("3/5", text(exam, R.id.qp_exam_question_flow_txt))
        exam.findViewById<DrawerLayout>(R.id.question_paper_exam_drawerLayout).openDrawer(GravityCompat.START, false)
        assertEquals(5, exam.findViewById<RecyclerView>(R.id.qp_experts_exam__nav_drawer_List).adapter!!.itemCount)
        exam.findViewById<DrawerLayout>(R.id.question_paper_exam_drawerLayout).closeDrawers()
        // The countdown starts at 10 minutes. 1.6 s of answering plus 30 s leaves about 9:28, so
        // only the "9:2" prefix is checked.
        assertTrue(text(exam, R.id.question_paper_exam_timer_txt).startsWith("9:2"))
        // A and C before recreation, then B, D, C, match the whole key: 5.
        assertEquals(5, answerAndSubmit(exam, listOf(2, 4, 3)).getIntExtra("MARK_OBTAINED", -1))
    }

    @Test
    fun expertPaperCountsDownAndIsSubmittedWhenTimeIsUp() {
        RuntimeEnvironment.setQualifiers("+land")
        app.setCurrentOrientation(false)
        val exam = expertPaper(1).get()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        stepFontAndTurnToPortrait(exam)
        // Two seconds into the 10 minutes the timer reads 9:58, hence "9:5".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(exam, R.id.question_paper_exam_timer_txt).startsWith("9:5"))
        // Letting more than the remaining time pass makes the screen submit on its own, with no
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(QuestionPaperResultActivity::class.java.name, shadowOf(exam).nextStartedActivity.component!!.className)
    }

    @Test
    fun expertListDownloadedWhileTheScreenIsAwayShowsOnReturn() {
        val controller = Robolectric.buildActivity(TNPSCQPLaunchActivity::class.java, Intent()).setup()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.maybeDialogBtn).performClick()
        val progress = ShadowDialog.getLatestDialog()
        // The list download finishes while the activity is paused.
        controller.pause()
        // The progress dialog is dismissed even though the screen is away.
        waitFor { !progress.isShowing }
        controller.resume()
        // On resume, the downloaded list of four papers is shown.
        assertEquals(4, controller.get().findViewById<ListView>(R.id.qp_experts_list).adapter?.count)
    }

    @Test
    fun yearFilterKeepsOnlyThatYearAndPapersWithoutYearsKeepAll() {
        // A year keeps only that year's questions. groupi2011 has an empty year, so none of its
        // questions are dropped.
        val groupIV = paper("groupivQP", "2018")
        val groupI = paper("groupi2011", "")
        waitFor { groupIV.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE &&
            groupI.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        assertEquals("1/3", text(groupIV, R.id.qp_exam_question_flow_txt))
        assertTrue(text(groupIV, R.id.qp_experts_exam_question_txt).startsWith("2018 - "))
        assertEquals("1/3", text(groupI, R.id.qp_exam_question_flow_txt))
    }

    @Test
    fun expertPapersDownloadListOpenScoreMarkWrittenAndFetchTheNextSet() {
        val launch = Robolectric.buildActivity(TNPSCQPLaunchActivity::class.java, Intent()).setup().get()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.maybeDialogBtn).performClick()
        val list = launch.findViewById<ListView>(R.id.qp_experts_list)
        // The list fills only after the download the dialog started.
        waitFor { list.adapter?.count == 4 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("No Of Questions: 5 கேள்விகள்", row.findViewById<TextView>(R.id.view_tnpsc_qp_experts_no_of_questions_txt).text.toString())
        // Accepting the expert download records that its dialog was shown.
        assertTrue(app.isExpertsTnpscDialogShown())
        // Clicking row 0 opens paper id 1.
        list.performItemClick(row, 0, 0)
        val open = shadowOf(launch).nextStartedActivity
        assertEquals(1, open.getIntExtra("EXAM_ID", -1))

        val exam = Robolectric.buildActivity(TnpscExpertsQPExamActivity::class.java, open).setup().get()
        waitFor { exam.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        assertEquals("1/5", text(exam, R.id.qp_exam_question_flow_txt))
        // right answers A, C, B, D, C: four right
        val toResult = answerAndSubmit(exam, listOf(1, 3, 2, 4, 1))
        assertEquals(4, toResult.getIntExtra("MARK_OBTAINED", -1))
        // The result intent carries the exam id, so the result screen knows which expert paper was
        // written.
        assertEquals(1, toResult.getIntExtra("EXAM_ID", -1))
        val result = Robolectric.buildActivity(QuestionPaperResultActivity::class.java, toResult).setup().get()
        // 4 of 5 is 80%.
        assertEquals("80%", text(result, R.id.online_result_total_percentage_txt))
        // From an expert paper's result, this call goes back to the expert list rather than into
        // review.
        result.callLevelActivity(result.findViewById(R.id.online_result_review_btn))
        assertEquals(TNPSCQPLaunchActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)

        // back on the list (written mark kept in the prefs); a lower local version offers the update
        app.tnpscExamWrittenList.clear()
        val store = File(app.filesDir, "tnpscQPExperts/store_qp_experts.json")
        // Setting the stored list's version to 0 makes it older than the server's, which triggers
        // the update prompt.
        store.writeText(JSONObject(store.readText()).put("version", 0).toString())
        val again = Robolectric.buildActivity(TNPSCQPLaunchActivity::class.java, Intent()).setup().get()
        val list2 = again.findViewById<ListView>(R.id.qp_experts_list)
        // The written paper's status image is visible again on the new list.
        assertEquals(View.VISIBLE, list2.adapter.getView(0, null, list2).findViewById<View>(R.id.view_tnpsc_qp_experts_status_img).visibility)
        waitFor { (ShadowDialog.getLatestDialog() as? CustomDialog)?.findViewById<TextView>(R.id.titleDialogTxt)?.text == "New Update Available" }

        // the fourth paper is not in the bundle: its screen downloads that set by id
        val next = Robolectric.buildActivity(TnpscExpertsQPExamActivity::class.java, Intent(app, TnpscExpertsQPExamActivity::class.java)
            .putExtra("EXAM_ID", 4).putExtra("EXAM_TITLE", "அடுத்த தொகுப்பு")).setup().get()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { next.findViewById<View>(R.id.question_paper_exam_root_layout).visibility == View.VISIBLE }
        // Questions of the downloaded fourth set begin with "(4) ".
        assertTrue(text(next, R.id.qp_experts_exam_question_txt).startsWith("(4) "))
    }
}
