/*
 * Runs the offline exam screen on a question file the test writes. It answers questions by reading
 * each question's number back from the screen, submits, and follows the result screen's review and
 * retry intents. examIntent() starts every test, and answerRight() and submit() hold the steps
 * that repeat. The tests cover the tour shown on first use, a file shorter than an exam, and a
 * recreate in the middle of an exam. The recreate must keep the drawn questions, the answers
 * given, the font size and the orientation setting.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.TourDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class OfflineExamTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    /**
     * The option views in order, so options[k % 4] is the right option for question k. For k = 6
     * the answer is 6 % 4 + 1 = 3, and options[2] is option 3.
     */
    private val options = listOf(R.id.offline_exam_option1_txt, R.id.offline_exam_option2_txt,
        R.id.offline_exam_option3_txt, R.id.offline_exam_option4_txt)

    /** A question-bank file as the bank's zip leaves it: [count] questions, question k answered by option k % 4 + 1. */
    private fun examIntent(count: Int = 30): Intent {
        val data = JSONArray()
        for (k in 1..count) data.put(JSONObject().put("question", "கேள்வி $k").put("option1", "விடை $k-1").put("option2", "விடை $k-2")
            .put("option3", "விடை $k-3").put("option4", "விடை $k-4").put("answer", "${k % 4 + 1}").put("explanation", "விளக்கம் $k~~~~"))
        // The file goes into the same tnpsc-generals folder that the launch tests key progress by,
        // and its path travels as FILENAME.
        val file = File(app.filesDir, "tnpsc-generals/TamilGKData_data1_level1.json")
        file.parentFile!!.mkdirs()
        file.writeText(JSONObject().put("data", data).toString())
        // CATEGORY and LEVEL are both 0. TOPIC is the title the result screen later saves as the
        // last exam title.
        return Intent(app, OfflineExam1Activity::class.java).putExtra("CATEGORY", 0).putExtra("LEVEL", 0)
            .putExtra("TOPIC", "பொது அறிவு - நிலை 1").putExtra("FILENAME", file.path)
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun offlineExamDrawsTwentyFiveQuestionsScoresReviewsAndRetries() {
        val intent = examIntent()
        val exam = Robolectric.buildActivity(OfflineExam1Activity::class.java, intent).setup().get()
        // The tour appears before the exam because this test has not set the tour-shown flag.
        val tour = ShadowDialog.getLatestDialog() as TourDialog
        val close = tour.findViewById<View>(R.id.closeBtn)
        close.performClick()
        val now = AnimationUtils.currentAnimationTimeMillis()
        // Steps the close button's animation by hand at 0, 10, 20 and 30 seconds past now, so it
        // runs to its end. The waits below then see the tour flag set and the exam shown.
        for (step in 0..3) close.animation.getTransformation(now + step * 10000L, Transformation())
        waitFor { app.isExamTourShown() }
        waitFor { exam.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // A full file of 30 questions gives an exam of 25.
        assertEquals("1/25", text(exam, R.id.offline_exam_question_flow_txt))

        // the first 20 questions answered right, the last 5 left open
        repeat(20) {
            // The question number is read back from the text because the order the questions come
            // in is not fixed.
            val k = text(exam, R.id.offline_exam_question_txt).substringAfter("கேள்வி ").toInt()
            exam.findViewById<RadioButton>(options[k % 4]).performClick()
            // 800 ms of looper time lets the screen move on to the next question after an answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        }
        // Twenty answers moved the counter on to question 21.
        assertEquals("21/25", text(exam, R.id.offline_exam_question_flow_txt))
        exam.findViewById<View>(R.id.offline_exam_submit_btn).performClick()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.btn_dialog_ok).performClick()
        // Submitting asks for confirmation. Tapping OK starts the result screen with the score in
        // its extras.
        val toResult = shadowOf(exam).nextStartedActivity
        assertEquals(20, toResult.getIntExtra("USER_SCORE", -1))
        // 20 right out of 25 is 20 / 25 × 100 = 80 percent.
        assertEquals(80f, toResult.getFloatExtra("USER_SCORE_IN_PERCENT", 0f), 0.001f)
        val drawn = toResult.getIntegerArrayListExtra("RANDOM_QUESTION_NUMBER_LIST")!!
        // The drawn list holds 25 distinct question numbers, so no question came twice.
        assertEquals(25, drawn.toSet().size)

        val result = Robolectric.buildActivity(OfflineResult1Activity::class.java, toResult).setup().get()
        // The five unanswered questions count as wrong: 25 in total, 20 right and 5 wrong.
        assertEquals(listOf("25", "20", "5", "80%"), listOf(R.id.online_result_total_question_txt, R.id.online_result_no_of_right_answers_txt,
            R.id.online_result_no_of_wrong_answers_txt, R.id.online_result_total_percentage_txt).map { text(result, it) })
        assertEquals("பொது அறிவு - நிலை 1", app.getLastExamTitle())

        result.findViewById<View>(R.id.online_result_review_btn).performClick()
        val review = Robolectric.buildActivity(OfflineExam1Activity::class.java, shadowOf(result).nextStartedActivity).setup().get()
        waitFor { review.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // In review the submit button reads Back. The user's answer for the shown question is the
        // option picked earlier, found from its number as before.
        assertEquals("Back", text(review, R.id.offline_exam_submit_btn))
        val k = text(review, R.id.offline_exam_question_txt).substringAfter("கேள்வி ").toInt()
        assertEquals(app.getString(R.string.your_answer) + "விடை $k-${k % 4 + 1}", text(review, R.id.offline_exam_user_answer_txt))

        // Retry is called directly with the submit button view. It starts a new exam on the same
        // file, not in review mode.
        result.callLevelActivity(result.findViewById(R.id.btnOfflineResultSubmit))
        val retry = shadowOf(result).nextStartedActivity
        assertEquals(intent.getStringExtra("FILENAME"), retry.getStringExtra("FILENAME"))
        assertTrue(!retry.getBooleanExtra("isReview", false))
        val again = Robolectric.buildActivity(OfflineExam1Activity::class.java, retry).setup().get()
        waitFor { again.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // The tour flag is now set, so the retried exam shows no second tour: there is one tour
        // dialog in the whole run.
        assertTrue(ShadowDialog.getShownDialogs().count { it is TourDialog } == 1)
    }

    /** Answers the open question right and waits for the next one. */
    private fun answerRight(exam: android.app.Activity) {
        val k = text(exam, R.id.offline_exam_question_txt).substringAfter("கேள்வி ").toInt()
        exam.findViewById<RadioButton>(options[k % 4]).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    private fun submit(exam: android.app.Activity): Intent {
        exam.findViewById<View>(R.id.offline_exam_submit_btn).performClick()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<Button>(R.id.btn_dialog_ok).performClick()
        return shadowOf(exam).nextStartedActivity
    }

    @Test
    fun fileWithFewerThanTwentyFiveQuestionsGivesAShorterExam() {
        // Setting the tour flag skips the tour, so the exam shows at once.
        app.setExamTourShown()
        val controller = Robolectric.buildActivity(OfflineExam1Activity::class.java, examIntent(5)).setup()
        waitFor { controller.get().findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // Five questions in the file give a five-question exam.
        assertEquals("1/5", text(controller.get(), R.id.offline_exam_question_flow_txt))
        repeat(2) { answerRight(controller.get()) }
        // Recreating after two answers checks that those answers survive.
        val exam = controller.recreate().get()
        waitFor { exam.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        repeat(3) { answerRight(exam) }
        val toResult = submit(exam)
        // TOTAL_SCORE follows the shorter exam. A USER_SCORE of 5 includes the two answers given
        // before the recreate.
        assertEquals(listOf(5, 5), listOf(toResult.getIntExtra("TOTAL_SCORE", -1), toResult.getIntExtra("USER_SCORE", -1)))
        val result = Robolectric.buildActivity(OfflineResult1Activity::class.java, toResult).setup().get()
        result.findViewById<View>(R.id.online_result_review_btn).performClick()
        val review = Robolectric.buildActivity(OfflineExam1Activity::class.java, shadowOf(result).nextStartedActivity).setup().get()
        waitFor { review.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // Review covers the same five questions.
        assertEquals("1/5", text(review, R.id.offline_exam_question_flow_txt))
    }

    @Test
    fun examRotatedMidwayKeepsItsQuestionsAndAnswers() {
        // The test starts in landscape with the stored orientation flag set to false.
        RuntimeEnvironment.setQualifiers("+land")
        app.setCurrentOrientation(false)
        app.setExamTourShown()
        val controller = Robolectric.buildActivity(OfflineExam1Activity::class.java, examIntent()).setup()
        waitFor { controller.get().findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        repeat(2) { answerRight(controller.get()) }
        val third = text(controller.get(), R.id.offline_exam_question_txt)
        val exam = controller.recreate().get()
        waitFor { exam.findViewById<View>(R.id.offline_exam_root_layout).visibility == View.VISIBLE }
        // The question shown before the recreate is still the open one after it.
        assertEquals(third, text(exam, R.id.offline_exam_question_txt))
        repeat(2) { exam.findViewById<View>(R.id.offline_exam_font_resize_btn).performClick() }
        // Two taps of the resize button grow the question text from 17 sp to 21 sp, which is 2 sp
        // a tap.
        assertEquals(17f + 4f, pixelsToSp(exam, exam.findViewById<TextView>(R.id.offline_exam_question_txt).textSize), 0.01f)
        // The orientation button flips the stored flag to true and asks for portrait.
        exam.findViewById<View>(R.id.offline_exam_orientation_btn).performClick()
        assertTrue(app.getCurrentOrientation())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, exam.requestedOrientation)
        val toResult = submit(exam)
        // After the recreate, the exam still holds 25 drawn questions, and the score is the two
        // answers given before it.
        assertEquals(25, toResult.getIntegerArrayListExtra("RANDOM_QUESTION_NUMBER_LIST")!!.size)
        assertEquals(2, toResult.getIntExtra("USER_SCORE", -1))
    }
}
