/*
 * Robolectric tests that open CategoriesActivity for one category at a time, tap rows of
 * categories_list and check the intents it starts, its dialogs and its result code. The content
 * server starts before each test. Tests that must skip the icon download set the app's flag before
 * opening the screen.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class CategoriesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    @Before
    fun startServer() {
        server.ContentServer.start()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, with the category sent
     * as the CATEGORY extra.
     */
    private fun open(category: Int) = Robolectric.buildActivity(
        CategoriesActivity::class.java, Intent(app, CategoriesActivity::class.java).putExtra("CATEGORY", category)
    ).setup().get()

    /**
     * Clicks the row at position with a freshly built row view and returns the next activity
     * started through the application, or null. Each call consumes that intent, so !! in a test
     * asserts that the tap started one.
     */
    private fun ListView.tap(position: Int): Intent? {
        performItemClick(adapter.getView(position, null, this), position, position.toLong())
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun firstVisitDownloadsTheIconsThenASchoolBookOpensItsNotes() {
        val activity = open(Menus.CATEGORY_SCHOOL_BOOKS.value)
        // With the icons flag unset, opening the category starts the download, and the test waits
        // for its finished message.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_message_title_txt)?.text == app.getString(R.string.download_finished) }
        val list = activity.findViewById<ListView>(R.id.categories_list)
        assertEquals("6ஆம் வகுப்பு – தமிழ்", list.adapter.getItem(0))
        assertEquals(3, list.adapter.count)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_message_ok_btn).performClick()
        assertTrue(app.getCategoryActivityIconsDownloadStatus())

        val notes = list.tap(1)!!
        assertEquals(SnippetsActivity::class.java.name, notes.component!!.className)
        // The tapped row's index travels as POSITION and the category as CATEGORY, here 2.
        assertEquals(1, notes.getIntExtra("POSITION", -1))
        assertEquals(2, notes.getIntExtra("CATEGORY", -1))
        activity.onBackPressed()
        // Back from this list sets result code 1001.
        assertEquals(1001, shadowOf(activity).resultCode)
    }

    @Test
    fun articlesOpenATopicThenItsBundledPageAndBackReturnsToTheTopics() {
        app.setCategoryActivityIconsDownloadStatus(true)
        val activity = open(Menus.CATEGORY_ARTICLES.value)
        val list = activity.findViewById<ListView>(R.id.categories_list)
        assertEquals(listOf("இலக்கணம்", "இலக்கியம்", "அறிஞர்கள்"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Tapping a topic refills the same list with its 65 pages instead of starting an activity.
        list.tap(1)
        assertEquals(65, list.adapter.count)
        val page = list.tap(0)!!
        assertEquals(HTMLActivity::class.java.name, page.component!!.className)
        assertEquals("articles_2/1.html", page.getStringExtra("HTML_URL"))
        assertTrue(app.assets.open("htm/articles_2/1.html").bufferedReader().readText().contains("இலக்கியம் – பாடம் 1"))
        // Back first returns the list to its three topics instead of leaving the screen.
        activity.onBackPressed()
        assertEquals(3, list.adapter.count)
    }

    @Test
    fun questionPaperRowsSendTheirFileAndYearAndASyllabusRowOpensItsLink() {
        val papers = open(Menus.CATEGORY_TNPSC_QP.value).findViewById<ListView>(R.id.categories_list)
        assertEquals(15, papers.adapter.count)
        val first = papers.tap(0)!!
        assertEquals(QuestionPaperActivity::class.java.name, first.component!!.className)
        // Row 0 carries an empty year and 200 questions; row 5 carries year 2015 and 25 questions.
        assertEquals(listOf("groupi2011", "", 200), listOf(first.getStringExtra("CATEGORY"), first.getStringExtra("QUESTION_YEAR"), first.getIntExtra("TOTAL_QUESTIONS", 0)))
        val groupTwo = papers.tap(5)!!
        assertEquals(listOf("groupiiQP", "2015", 25), listOf(groupTwo.getStringExtra("CATEGORY"), groupTwo.getStringExtra("QUESTION_YEAR"), groupTwo.getIntExtra("TOTAL_QUESTIONS", 0)))

        // The flag is set before the syllabus screen opens, unlike the question papers above.
        app.setCategoryActivityIconsDownloadStatus(true)
        val syllabus = open(Menus.CATEGORY_SYLLABUS.value).findViewById<ListView>(R.id.categories_list).tap(0)!!
        assertEquals(Intent.ACTION_VIEW, syllabus.action)
        assertEquals(Uri.parse(app.resources.getStringArray(R.array.syllabus_link)[0]), syllabus.data)
    }
}
