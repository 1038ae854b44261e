package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PracticeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    private fun start(file: String, position: Int): ActivityController<PracticeActivity> {
        val intent = Intent(app, PracticeActivity::class.java).putExtra("CATEGORY", 0).putExtra("POSITION", position)
            .putExtra("LEVEL", position).putExtra("TOPIC", "topic").putExtra("TOTAL_QUESTION", 25).putExtra("FILENAME", file)
        val controller = Robolectric.buildActivity(PracticeActivity::class.java, intent).setup()
        waitFor { controller.get().findViewById<TextView>(R.id.practice_exam_question_txt).text.isNotEmpty() }
        return controller
    }

    @Test
    fun tappedOptionIsMarkedAndTheAnswerAndExplanationShow() {
        val activity = start(questionBankFile("TamilGKData_data1_level1.json"), 0).get()
        val answer = activity.findViewById<TextView>(R.id.practice_exam_answer_txt)
        assertEquals(View.GONE, answer.visibility)
        // Question 1's answer is option 1; a wrong tap turns red, the right one green.
        val wrong = activity.findViewById<RadioButton>(R.id.practice_exam_option2_txt)
        wrong.performClick()
        assertEquals(ContextCompat.getColor(app, R.color.colorWrongAnswer), wrong.currentTextColor)
        assertTrue(wrong.isChecked)
        assertEquals(View.VISIBLE, answer.visibility)
        assertEquals(app.getString(R.string.right_answer) + "விடை அ1", answer.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.practice_exam_explanation_txt).text.startsWith("விளக்கம்: வினா 1"))
        val right = activity.findViewById<RadioButton>(R.id.practice_exam_option1_txt)
        right.performClick()
        assertEquals(ContextCompat.getColor(app, R.color.colorPothuTamilAnswer), right.currentTextColor)
    }

    @Test
    fun englishTopicUsesEnglishLabelsAndTheResumeRecordKeepsTheQuestionIndex() {
        val file = questionBankFile("TamilGKData_data2_level1.json")
        val controller = start(file, 1)
        val activity = controller.get()
        activity.findViewById<View>(R.id.practice_exam_next_btn).performClick()
        activity.findViewById<View>(R.id.practice_exam_option3_txt).performClick()
        assertEquals("Correct Answer: Option B2", activity.findViewById<TextView>(R.id.practice_exam_answer_txt).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.practice_exam_explanation_txt).text.startsWith("Explanation: "))
        controller.pause()
        assertEquals("1~~~~$file~~~~1~~~~-1~~~~1~~~~topic~~~~-1~~~~0~~~~25", app.getLastStudy())
    }

    @Test
    fun kattayaTamilPracticeKeepsTheChosenClassAndShowsClassLessonAndSubject() {
        val dir = File(app.filesDir, "kattaya-tamil").apply { mkdirs() }
        val file = File("stubs/data/zips/kattaya_tamil/8.json").copyTo(File(dir, "8.json"), true).absolutePath
        // The extras KattayaTamilActivity sends for section 7 with the seventh class picked.
        val intent = Intent(app, PracticeActivity::class.java).putExtra("CATEGORY", 9).putExtra("TOPIC", "பயிற்சி")
            .putExtra("TOTAL_QUESTION", 3).putExtra("CLASS_INDEX", 7).putExtra("FILENAME", file).putExtra("KATTAYA_TAMIL_INDEX", 7)
        val activity = Robolectric.buildActivity(PracticeActivity::class.java, intent).setup().get()
        val question = activity.findViewById<TextView>(R.id.practice_exam_question_txt)
        waitFor { question.text.isNotEmpty() }
        assertEquals("1 . வகுப்பு 7 – வினா 3?", question.text.toString())
        assertEquals("1/3", activity.findViewById<TextView>(R.id.practice_exam_progress_txt).text.toString())
        activity.findViewById<View>(R.id.practice_exam_option3_txt).performClick()
        val classTxt = activity.findViewById<TextView>(R.id.practice_exam_class_txt)
        assertEquals(View.VISIBLE, classTxt.visibility)
        assertEquals("வகுப்பு: ஏழாம் வகுப்பு", classTxt.text.toString())
        assertEquals("பாடம்: பாடம் 3", activity.findViewById<TextView>(R.id.practice_exam_lesson_txt).text.toString())
        assertEquals("அத்தியாயம்: இயல் 1", activity.findViewById<TextView>(R.id.practice_exam_subject_txt).text.toString())
    }
}
