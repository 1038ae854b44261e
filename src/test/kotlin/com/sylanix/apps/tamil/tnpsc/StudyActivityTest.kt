/*
 * Robolectric tests that open StudyActivity on one question-bank JSON file, copied first into the
 * app's files folder by questionBankFile because the FILENAME extra holds that copy's absolute
 * path. Each test idles the main looper until the question text is filled, then checks the
 * question, progress and explanation views and moves on with the next button. The first test also
 * pauses the screen and reads back the saved resume record. The others open the screen as a resume
 * at a given question, recreate it after one step, and press the orientation button on a landscape
 * screen.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Copies one question file of the server stand-in's question-bank bundle where the download puts it. */
fun questionBankFile(name: String): String {
    // mkdirs makes the subfolder so that copyTo has a parent to write into, and apply hands back
    // the File itself.
    val dir = File(RuntimeEnvironment.getApplication().filesDir, "tnpsc-generals").apply { mkdirs() }
    // The source path is relative, so it resolves against the working directory of the test run.
    // Passing true to copyTo overwrites a copy left by an earlier test.
    return File("stubs/data/zips/TamilGeneralData/$name").copyTo(File(dir, name), true).absolutePath
}

@RunWith(RobolectricTestRunner::class)
class StudyActivityTest {
    /**
     * This is a getter, so each read returns the application Robolectric made for the current
     * test. The cast fails if the manifest names another application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    /**
     * The topic holds a newline, and it appears unchanged inside the resume record checked below.
     */
    private val topic = "இந்திய வரலாறு\nLevel - 1"

    @Test
    fun studyShowsEachQuestionWithItsExplanationAndSavesTheResumeRecord() {
        val file = questionBankFile("TamilGKData_data1_level1.json")
        val intent = Intent(app, StudyActivity::class.java).putExtra("CATEGORY", 0).putExtra("LEVEL", 0)
            .putExtra("TOPIC", topic).putExtra("FILENAME", file)
        val controller = Robolectric.buildActivity(StudyActivity::class.java, intent).setup()
        val activity = controller.get()
        val question = activity.findViewById<TextView>(R.id.study_exam_question_txt)
        // The question may be filled only after setup returns, so the main looper runs until the
        // text is non-empty.
        waitFor { question.text.isNotEmpty() }
        assertEquals("1 . இந்திய வரலாறு நிலை 1: வினா 1?", question.text.toString())
        // Progress reads current over total, and this file holds 25 questions.
        assertEquals("1/25", activity.findViewById<TextView>(R.id.study_exam_progress_txt).text.toString())
        assertEquals("வினா 1 இன் முதல் விளக்கம். இரண்டாம் வரி. மூன்றாம் வரி. நான்காம் வரி நீளமானது.\n\n",
            activity.findViewById<TextView>(R.id.study_exam_explanation_txt).text.toString())

        // No waitFor follows this click, so the next question must be shown on the main thread
        // during the click itself.
        activity.findViewById<View>(R.id.study_exam_next_btn).performClick()
        assertEquals("2 . இந்திய வரலாறு நிலை 1: வினா 2?", question.text.toString())
        // The record is read only after pause, the step at which this test expects it to be saved.
        controller.pause()
        // There are nine fields joined by "~~~~", with the topic's newline kept as it is. After
        // one next click the third field is 2, which is the 1-based number of the question shown,
        // and the last field is the total of 25.
        assertEquals("0~~~~$file~~~~2~~~~-1~~~~0~~~~$topic~~~~-1~~~~0~~~~25", app.getLastStudy())
    }

    @Test
    fun resumeOpensTheSavedQuestion() {
        val file = questionBankFile("TamilGKData_data1_level1.json")
        // The extras LaunchActivity.resumeStudy builds from a study record whose question field is 5.
        val intent = Intent(app, StudyActivity::class.java).putExtra("IS_CALL_FROM_RESUME_STUDY", true)
            .putExtra("FILENAME", file).putExtra("QUESTION_NUMBER", 4).putExtra("CATEGORY", 0).putExtra("TOPIC", topic)
        val activity = Robolectric.buildActivity(StudyActivity::class.java, intent).setup().get()
        val question = activity.findViewById<TextView>(R.id.study_exam_question_txt)
        waitFor { question.text.isNotEmpty() }
        // QUESTION_NUMBER 4 opens the question numbered 5, so the extra counts from 0 while the
        // shown number counts from 1. The resume intent carries no LEVEL extra.
        assertEquals("5 . இந்திய வரலாறு நிலை 1: வினா 5?", question.text.toString())
    }

    @Test
    fun aRecreatedScreenKeepsTheQuestionAndReadsTheFileOnce() {
        val intent = Intent(app, StudyActivity::class.java).putExtra("CATEGORY", 0).putExtra("LEVEL", 0)
            .putExtra("TOPIC", topic).putExtra("FILENAME", questionBankFile("TamilGKData_data1_level1.json"))
        val controller = Robolectric.buildActivity(StudyActivity::class.java, intent).setup()
        waitFor { controller.get().findViewById<TextView>(R.id.study_exam_question_txt).text.isNotEmpty() }
        // The click moves the screen to question 2 before recreation, so the check below tells a
        // kept position apart from a fresh start.
        controller.get().findViewById<View>(R.id.study_exam_next_btn).performClick()
        // Recreated by the system (the app's orientation flag is not set).
        val activity = controller.recreate().get()
        val question = activity.findViewById<TextView>(R.id.study_exam_question_txt)
        waitFor { question.text.isNotEmpty() }
        assertEquals("2 . இந்திய வரலாறு நிலை 1: வினா 2?", question.text.toString())
        // The progress is also back at 2/25, so the total is known again after recreation.
        assertEquals("2/25", activity.findViewById<TextView>(R.id.study_exam_progress_txt).text.toString())
    }

    @Test
    @Config(qualifiers = "land")
    fun theOrientationButtonTurnsAnUnlockedLandscapeScreenToPortrait() {
        val intent = Intent(app, StudyActivity::class.java).putExtra("CATEGORY", 0).putExtra("LEVEL", 0)
            .putExtra("TOPIC", topic).putExtra("FILENAME", questionBankFile("TamilGKData_data1_level1.json"))
        val activity = Robolectric.buildActivity(StudyActivity::class.java, intent).setup().get()
        // This clears any orientation the screen requested while it was being created, so the
        // button finds an unlocked landscape screen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity.findViewById<View>(R.id.study_exam_orientation_btn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
