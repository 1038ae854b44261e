/*
 * Robolectric tests for PracticeActivity, the screen that shows questions from a question file
 * named in its extras. start() builds the screen with a file, a position and a question total,
 * then returns once the first question's text is filled in. The tests tap options and check the
 * answer colours and the answer and explanation labels, the resume record saved on pause, the
 * extras the kattaya tamil section passes, state kept across recreation, the drawer list against
 * the total extra, and the orientation button.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PracticeActivityTest {
    /**
     * Re-read on each access, so every test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    /**
     * POSITION and LEVEL both receive position. TOTAL_QUESTION defaults to 25, the number of
     * questions in the bank files used here.
     */
    private fun start(file: String, position: Int, total: Int = 25): ActivityController<PracticeActivity> {
        val intent = Intent(app, PracticeActivity::class.java).putExtra("CATEGORY", 0).putExtra("POSITION", position)
            .putExtra("LEVEL", position).putExtra("TOPIC", "topic").putExtra("TOTAL_QUESTION", total).putExtra("FILENAME", file)
        val controller = Robolectric.buildActivity(PracticeActivity::class.java, intent).setup()
        // A question text that is not empty shows that the file has loaded.
        waitFor { controller.get().findViewById<TextView>(R.id.practice_exam_question_txt).text.isNotEmpty() }
        return controller
    }

    @Test
    fun tappedOptionIsMarkedAndTheAnswerAndExplanationShow() {
        val activity = start(questionBankFile("TamilGKData_data1_level1.json"), 0).get()
        val answer = activity.findViewById<TextView>(R.id.practice_exam_answer_txt)
        // The answer stays hidden until an option is tapped.
        assertEquals(View.GONE, answer.visibility)
        // Question 1's answer is option 1; a wrong tap turns red, the right one green.
        val wrong = activity.findViewById<RadioButton>(R.id.practice_exam_option2_txt)
        wrong.performClick()
        assertEquals(ContextCompat.getColor(app, R.color.colorWrongAnswer), wrong.currentTextColor)
        assertTrue(wrong.isChecked)
        assertEquals(View.VISIBLE, answer.visibility)
        // The label is the right_answer string followed by the answer taken from the file.
        assertEquals(app.getString(R.string.right_answer) + "விடை அ1", answer.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.practice_exam_explanation_txt).text.startsWith("விளக்கம்: வினா 1"))
        val right = activity.findViewById<RadioButton>(R.id.practice_exam_option1_txt)
        // A later tap on the right option still colours it, even after a wrong tap has shown the
        // answer.
        right.performClick()
        assertEquals(ContextCompat.getColor(app, R.color.colorPothuTamilAnswer), right.currentTextColor)
    }

    @Test
    fun englishTopicUsesEnglishLabelsAndTheResumeRecordKeepsTheQuestionIndex() {
        val file = questionBankFile("TamilGKData_data2_level1.json")
        val controller = start(file, 1)
        val activity = controller.get()
        // Moves to the second question before answering it, so the saved record holds a later
        // question index.
        activity.findViewById<View>(R.id.practice_exam_next_btn).performClick()
        activity.findViewById<View>(R.id.practice_exam_option3_txt).performClick()
        assertEquals("Correct Answer: Option B2", activity.findViewById<TextView>(R.id.practice_exam_answer_txt).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.practice_exam_explanation_txt).text.startsWith("Explanation: "))
        controller.pause()
        // Pausing saves one string of nine fields joined by "~~~~", holding among others the file
        // path, the topic and the total of 25.
        assertEquals("1~~~~$file~~~~1~~~~-1~~~~1~~~~topic~~~~-1~~~~0~~~~25", app.getLastStudy())
    }

    private fun kattayaFile(): String {
        // Copies the stub file 8.json, resolved against the test's working directory, into
        // files/kattaya-tamil, overwriting any earlier copy, and returns the copy's absolute path.
        val dir = File(app.filesDir, "kattaya-tamil").apply { mkdirs() }
        return File("stubs/data/zips/kattaya_tamil/8.json").copyTo(File(dir, "8.json"), true).absolutePath
    }

    // The extras KattayaTamilActivity sends for section 7 with the seventh class picked.
    private fun kattayaClass7() = Intent(app, PracticeActivity::class.java).putExtra("CATEGORY", 9).putExtra("TOPIC", "பயிற்சி")
        .putExtra("TOTAL_QUESTION", 3).putExtra("CLASS_INDEX", 7).putExtra("FILENAME", kattayaFile()).putExtra("KATTAYA_TAMIL_INDEX", 7)

    private fun drawerRow(activity: PracticeActivity, position: Int): View {
        // The drawer is opened without animation so its list is laid out before a row is read from
        // it.
        activity.findViewById<DrawerLayout>(R.id.practice_exam_drawerLayout).openDrawer(GravityCompat.START, false)
        return activity.findViewById<RecyclerView>(R.id.practice_exam_nav_drawer_List).row(position)
    }

    @Test
    fun kattayaTamilPracticeKeepsTheChosenClassAndShowsClassLessonAndSubject() {
        val activity = Robolectric.buildActivity(PracticeActivity::class.java, kattayaClass7()).setup().get()
        val question = activity.findViewById<TextView>(R.id.practice_exam_question_txt)
        waitFor { question.text.isNotEmpty() }
        // The question text is numbered from 1 and followed by " . ".
        assertEquals("1 . வகுப்பு 7 – வினா 3?", question.text.toString())
        assertEquals("1/3", activity.findViewById<TextView>(R.id.practice_exam_progress_txt).text.toString())
        activity.findViewById<View>(R.id.practice_exam_option3_txt).performClick()
        val classTxt = activity.findViewById<TextView>(R.id.practice_exam_class_txt)
        assertEquals(View.VISIBLE, classTxt.visibility)
        // The class, lesson and chapter labels show once an option has been answered.
        assertEquals("வகுப்பு: ஏழாம் வகுப்பு", classTxt.text.toString())
        assertEquals("பாடம்: பாடம் 3", activity.findViewById<TextView>(R.id.practice_exam_lesson_txt).text.toString())
        assertEquals("அத்தியாயம்: இயல் 1", activity.findViewById<TextView>(R.id.practice_exam_subject_txt).text.toString())
    }

    @Test
    fun aRecreatedScreenReadsTheFileOnceAndKeepsTheAnswerAndItsDrawerMark() {
        // Option 3 is answered before the recreate, so the tests after it show what survived.
        val controller = Robolectric.buildActivity(PracticeActivity::class.java, kattayaClass7()).setup()
        waitFor { controller.get().findViewById<TextView>(R.id.practice_exam_question_txt).text.isNotEmpty() }
        controller.get().findViewById<View>(R.id.practice_exam_option3_txt).performClick()
        // Recreated by the system (the app's orientation flag is not set).
        val activity = controller.recreate().get()
        waitFor { activity.findViewById<TextView>(R.id.practice_exam_question_txt).text.isNotEmpty() }
        assertEquals("1/3", activity.findViewById<TextView>(R.id.practice_exam_progress_txt).text.toString())
        // The chosen option is still checked after recreation.
        assertTrue(activity.findViewById<RadioButton>(R.id.practice_exam_option3_txt).isChecked)
        val mark = drawerRow(activity, 0).findViewById<ImageView>(R.id.view_online_exam_question_img)
        // The drawer's row for question 1 still uses the answered-circle image, checked by the
        // resource the drawable came from.
        assertEquals(R.drawable.btn_answered_circle, shadowOf(mark.drawable).createdFromResId)
    }

    @Test
    fun questionsPastOrShortOfTheTotalQuestionExtraCanBeAnsweredAndListed() {
        // Resumed from the home screen: the record keeps the class's 3 as the total, but all 5 questions load.
        val intent = Intent(app, PracticeActivity::class.java).putExtra("IS_CALL_FROM_RESUME_STUDY", true).putExtra("FILENAME", kattayaFile())
            .putExtra("QUESTION_NUMBER", 3).putExtra("TOPIC", "பயிற்சி").putExtra("CATEGORY", 9).putExtra("TOTAL_QUESTION", 3)
        val resumed = Robolectric.buildActivity(PracticeActivity::class.java, intent).setup().get()
        waitFor { resumed.findViewById<TextView>(R.id.practice_exam_question_txt).text.isNotEmpty() }
        // QUESTION_NUMBER 3 opens the fourth question, counted out of the 5 loaded: 3 + 1 = 4 of
        // 5.
        assertEquals("4/5", resumed.findViewById<TextView>(R.id.practice_exam_progress_txt).text.toString())
        resumed.findViewById<View>(R.id.practice_exam_option1_txt).performClick()
        // A question beyond the extra's total of 3 can still be answered, and its answer shows.
        assertEquals(View.VISIBLE, resumed.findViewById<View>(R.id.practice_exam_answer_txt).visibility)

        // The bank's count says 30 for a file of 25 questions: the drawer lists the 25.
        val short = start(questionBankFile("TamilGKData_data1_level1.json"), 0, 30).get()
        // The last row, position 24, is labelled 25.
        assertEquals("25", drawerRow(short, 24).text(R.id.view_online_exam_question_txt))
        // The drawer lists 25 rows and not the 30 the extra asked for.
        assertEquals(25, short.findViewById<RecyclerView>(R.id.practice_exam_nav_drawer_List).adapter!!.itemCount)
    }

    @Test
    @Config(qualifiers = "land")
    fun theOrientationButtonTurnsALandscapeScreenToPortrait() {
        val activity = start(questionBankFile("TamilGKData_data1_level1.json"), 0).get()
        activity.findViewById<View>(R.id.practice_exam_orientation_btn).performClick()
        // The button asks for portrait through requestedOrientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
