/*
 * Robolectric tests that walk the question-bank screens. Each test starts the content server,
 * opens the general launch activity for one category, and clicks through the topic list, the level
 * list and the mode dialog. It then checks the intent that starts the study, practice or exam
 * screen. The tests share state held in the application (the downloaded flag and the stored bank
 * version) and the files under filesDir/tnpsc-generals. Two tests place those files themselves by
 * copying the stub bundle, so the download step is skipped.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The row view at [position], laid out first if the list has not been drawn yet. */
fun RecyclerView.row(position: Int): View {
    // View holders exist only once an adapter is attached, so nothing can be found before that.
    waitFor { adapter != null }
    // RecyclerView binds rows only during a layout pass. When the test host has not drawn the
    // list, the position has no holder yet.
    if (findViewHolderForAdapterPosition(position) == null) {
        // Exact specs force a measure of 720 by 5000 pixels, tall enough for the first rows the
        // tests use. A position whose row falls below that height still has no holder.
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 5000)
    }
    // Fails with a null-pointer error when the position was not bound by the layout above.
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Throws if no TextView with that id is inside this view.
 */
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    @Before
    fun startServer() {
        server.ContentServer.start()
    }

    // setup() drives the activity through create, start and resume, so its views and first dialogs
    // exist when it returns.
    private fun open(category: Int) = Robolectric.buildActivity(CategoriesGeneralsLaunchActivity::class.java,
        Intent(app, CategoriesGeneralsLaunchActivity::class.java).putExtra("CATEGORY", category)).setup().get()

    // Null when no dialog has been shown yet or the latest dialog has no title view.
    private fun latestDialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.titleDialogTxt)?.text?.toString()

    @Test
    fun firstVisitDownloadsTheBankThenTopicLevelAndModeOpenStudy() {
        // On a first visit nothing is downloaded, so the screen first asks to download the bank.
        val activity = open(Menus.CATEGORY_TAMIL_GK.value)
        assertEquals("பதிவிறக்கம் செய்யவும்", latestDialogTitle())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { app.isGeneralDataDownloaded() }
        // A finished download records bank version 1.
        assertEquals(1, app.getGeneralsDownloadVersion())

        val topics = activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_launch_home_list)
        assertEquals("இந்திய வரலாறு", topics.row(0).text(R.id.view_title))
        // The sub-titles are localised per topic: row 0 shows the Tamil count and row 1 the
        // English one.
        assertEquals("50 வினாக்கள்", topics.row(0).text(R.id.view_sub_title))
        assertEquals("50 Questions", topics.row(1).text(R.id.view_sub_title))
        // Clicking a topic replaces the topic list with that topic's level list. The header
        // becomes category name, a dash, then topic name.
        topics.row(0).performClick()
        waitFor { activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_level_home_list) != null }
        assertEquals("பொது அறிவு - இந்திய வரலாறு", activity.findViewById<View>(android.R.id.content).text(R.id.categories_title_txt))

        val levels = activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_level_home_list)
        // Rows are zero-based, so row 1 is Level 2.
        assertEquals("Level 2", levels.row(1).text(R.id.view_title))
        assertEquals("25 வினாக்கள்", levels.row(1).text(R.id.view_sub_title))
        levels.row(1).performClick()
        val modes = ShadowDialog.getLatestDialog()
        assertEquals("இந்திய வரலாறு", modes.findViewById<TextView>(R.id.mode_select_title_txt).text.toString())
        modes.findViewById<Button>(R.id.mode_select_study_btn).performClick()
        val study = shadowOf(activity).nextStartedActivity
        assertEquals(StudyActivity::class.java.name, study.component!!.className)
        // The TOPIC extra is the topic name and "Level - n" on separate lines.
        assertEquals("இந்திய வரலாறு\nLevel - 2", study.getStringExtra("TOPIC"))
        // The file name is built from the category prefix, the topic row plus one and the level
        // row plus one. Here topic 0 and level row 1 give data1_level2; in the next test, topic 1
        // and level row 0 give data2_level1.
        assertEquals(File(app.filesDir, "tnpsc-generals/TamilGKData_data1_level2.json").absolutePath, study.getStringExtra("FILENAME"))
        // The path must point at a file the download unpacked.
        assertEquals(true, File(study.getStringExtra("FILENAME")!!).exists())

        // Back from the level list must bring the topic list back.
        activity.onBackPressed()
        waitFor { activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_launch_home_list) != null }
    }

    @Test
    fun practiceAndExamModesSendTheLevelFile() {
        app.setGeneralDataDownloaded(true)
        // The bundle is copied in, overwriting existing files, so the launch screen finds the bank
        // without downloading.
        File("stubs/data/zips/TamilGeneralData").copyRecursively(File(app.filesDir, "tnpsc-generals"), true)
        val activity = open(Menus.CATEGORY_VAO.value)
        activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_launch_home_list).row(1).performClick()
        waitFor { activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_level_home_list) != null }
        val levels = activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_level_home_list)
        levels.row(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.mode_select_practice_btn).performClick()
        val practice = shadowOf(activity).nextStartedActivity
        assertEquals(PracticeActivity::class.java.name, practice.component!!.className)
        assertEquals(25, practice.getIntExtra("TOTAL_QUESTION", 0))
        assertEquals(File(app.filesDir, "tnpsc-generals/VAOData_data2_level1.json").absolutePath, practice.getStringExtra("FILENAME"))
        // The mode dialog closes after a choice, so the level is clicked again to open it for the
        // exam button.
        levels.row(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.mode_select_exam_btn).performClick()
        val exam = shadowOf(activity).nextStartedActivity
        assertEquals(OfflineExam1Activity::class.java.name, exam.component!!.className)
        assertEquals(practice.getStringExtra("FILENAME"), exam.getStringExtra("FILENAME"))
    }

    @Test
    fun anOlderStoredVersionOffersTheUpdateWhichDownloadsAgain() {
        app.setGeneralDataDownloaded(true)
        File("stubs/data/zips/TamilGeneralData").copyRecursively(File(app.filesDir, "tnpsc-generals"), true)
        // A stored version of 0 is below the server's version 1, so the launch screen offers an
        // update.
        app.setGeneralsDownloadVersion(0)
        // Deleting one level file shows that the update fetches the whole bank again.
        File(app.filesDir, "tnpsc-generals/VAOData_data1_level1.json").delete()
        val activity = open(Menus.CATEGORY_TAMIL_GENERAL.value)
        // The update prompt appears only after the version check, so the test waits for it.
        waitFor { latestDialogTitle() == "Update" }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { app.getGeneralsDownloadVersion() == 1 }
        assertEquals(true, File(app.filesDir, "tnpsc-generals/VAOData_data1_level1.json").exists())
        assertEquals("இலக்கணம்", activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_general_launch_home_list).row(0).text(R.id.view_title))
    }
}
