/*
 * Tests KattayaTamilActivity: the first download prompt, the version update, a failed update, a
 * missing section list, a download that ends while the screen is paused, and each section's note
 * card. Most tests mark the data as downloaded and copy the stub folder into
 * filesDir/kattaya-tamil before building the activity. They then call openKattayaTamil(index,
 * class) to show a section. Sections 0 and 7 start other activities; the rest fill a card whose
 * "n/total" progress text and fields are checked before and after pressing next.
 */
package com.sylanix.apps.tamil.tnpsc

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KattayaTamilTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    /**
     * ContentServer runs before every test, since several tests download through it.
     */
    @Before
    fun startServer() {
        server.ContentServer.start()
    }

    private fun open() = Robolectric.buildActivity(KattayaTamilActivity::class.java).setup().get()

    /** The screen with the bundle already downloaded, showing section [index] for all classes. */
    private fun section(index: Int): View {
        app.setKattayaTamilDataDownloaded(true)
        // The relative stub path is resolved against the test's working directory; true overwrites
        // files already copied.
        File("stubs/data/zips/kattaya_tamil").copyRecursively(File(app.filesDir, "kattaya-tamil"), true)
        val activity = open()
        activity.openKattayaTamil(index)
        // The card fills after openKattayaTamil returns, so a non-empty progress text is the
        // signal that it is ready.
        waitFor { activity.findViewById<TextView>(R.id.kt_progress_txt)?.text?.isNotEmpty() == true }
        return activity.findViewById(R.id.kattaya_tamil_fragment_container)
    }

    private fun View.next() = findViewById<View>(R.id.kt_next_btn).performClick()

    @Test
    fun firstVisitDownloadsTheNotesListsTheSectionsAndPicksAClass() {
        val activity = open()
        // With nothing downloaded, the first dialog offers the download, and its maybe button
        // starts it.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { app.isKattayaTamilDataDownloaded() }
        val sections = activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list)
        assertEquals(14, sections.adapter!!.itemCount)
        assertEquals("மேற்கோள்கள்", sections.row(1).text(R.id.view_title))
        // Row 1's subtitle view is hidden rather than left empty.
        assertEquals(View.GONE, sections.row(1).findViewById<View>(R.id.view_sub_title).visibility)

        sections.row(1).performClick()
        val picker = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_common_list)
        assertEquals(listOf("அனைத்து வகுப்புகளும்", "ஆறாம் வகுப்பு", "ஏழாம் வகுப்பு"), (0 until picker.adapter.count).map {
            picker.adapter.getView(it, null, picker).text(R.id.textName)
        })
        // Position 2 is the seventh class, which has two quotes, hence the 1/2 below.
        picker.performItemClick(null, 2, 2)
        waitFor { activity.findViewById<TextView>(R.id.kt_progress_txt)?.text?.isNotEmpty() == true }
        assertEquals("கட்டாய தமிழ் - மேற்கோள்கள்", activity.findViewById<TextView>(R.id.kattaya_tamil_title_txt).text.toString())
        val card = activity.findViewById<View>(R.id.kattaya_tamil_fragment_container)
        assertEquals("1/2", card.text(R.id.kt_progress_txt))
        assertEquals("ஆசிரியர் 2", card.text(R.id.kt_quote_author_txt))
        assertEquals("ஏழாம் வகுப்பு", card.text(R.id.kt_quote_class_name_txt))
        // Back from a card returns to the section list and restores the plain title.
        activity.onBackPressed()
        waitFor { activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list) != null }
        assertEquals("கட்டாய தமிழ்", activity.findViewById<TextView>(R.id.kattaya_tamil_title_txt).text.toString())
    }

    @Test
    fun anOlderStoredVersionOffersTheUpdate() {
        app.setKattayaTamilDataDownloaded(true)
        File("stubs/data/zips/kattaya_tamil").copyRecursively(File(app.filesDir, "kattaya-tamil"), true)
        // A stored version of 0 is lower than the available one, which brings up the Update
        // dialog; accepting it stores version 1.
        app.setKattayaTamilDownloadVersion(0)
        open()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.titleDialogTxt)?.text == "Update" }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { app.getKattayaTamilDownloadVersion() == 1 }
    }

    @Test
    fun aFailedUpdateKeepsTheStoredSectionsOnScreen() {
        app.setKattayaTamilDataDownloaded(true)
        File("stubs/data/zips/kattaya_tamil").copyRecursively(File(app.filesDir, "kattaya-tamil"), true)
        app.setKattayaTamilDownloadVersion(0)
        // A directory at the zip's path makes saving the download fail.
        File(app.filesDir, "kattaya_tamil.zip").mkdirs() // the download cannot be saved, so it fails
        val activity = open()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.titleDialogTxt)?.text == "Update" }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_message_title_txt)?.text == "பதிவிறக்கம் தோல்வி அடைந்தது" }
        assertFalse(activity.isFinishing)
        // After the failure the activity stays open and still lists all 14 stored sections.
        assertEquals(14, activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list).adapter!!.itemCount)
    }

    @Test
    fun withTheSectionListMissingTheDownloadIsOfferedAgain() {
        // The flag alone is not enough: with no files copied, the section list is missing and the
        // download is offered again.
        app.setKattayaTamilDataDownloaded(true)
        val activity = open()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("பதிவிறக்கம் செய்யவும்", dialog.findViewById<TextView>(R.id.titleDialogTxt).text)
        dialog.findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { activity.findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list)?.adapter?.itemCount == 14 }
    }

    @Test
    fun aDownloadEndingWhileThePageIsPausedShowsTheSectionsOnReturn() {
        val controller = Robolectric.buildActivity(KattayaTamilActivity::class.java).setup()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        // The download is left to finish while paused, and the sections must appear after resume.
        controller.pause()
        waitFor { app.isKattayaTamilDataDownloaded() }
        controller.resume()
        waitFor { controller.get().findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list)?.adapter?.itemCount == 14 }
    }

    @Test
    fun examAndPracticeSectionsOpenTheirScreensWithTheClassFilter() {
        app.setKattayaTamilDataDownloaded(true)
        File("stubs/data/zips/kattaya_tamil").copyRecursively(File(app.filesDir, "kattaya-tamil"), true)
        val activity = open()
        activity.openKattayaTamil(0)
        val exam = shadowOf(activity).nextStartedActivity
        assertEquals(OfflineExam1Activity::class.java.name, exam.component!!.className)
        // Index 0 opens an exam with category 8 and 26 questions, read from 1.json, which is the
        // index plus one.
        assertEquals(8, exam.getIntExtra("CATEGORY", 0))
        assertEquals(26, exam.getIntExtra("TOTAL_QUESTION", 0))
        assertEquals(File(app.filesDir, "kattaya-tamil/1.json").absolutePath, exam.getStringExtra("FILENAME"))
        activity.openKattayaTamil(7, 2)
        val practice = shadowOf(activity).nextStartedActivity
        assertEquals(PracticeActivity::class.java.name, practice.component!!.className)
        // For openKattayaTamil(7, 2), CLASS_INDEX is 7, the seventh class at picker position 2.
        // The file is 8.json, again the index plus one.
        assertEquals(listOf(9, 7, 3, 7), listOf("CATEGORY", "CLASS_INDEX", "TOTAL_QUESTION", "KATTAYA_TAMIL_INDEX").map { practice.getIntExtra(it, 0) })
        assertEquals(File(app.filesDir, "kattaya-tamil/8.json").absolutePath, practice.getStringExtra("FILENAME"))
        // The notes filter keeps only the chosen class: three difficult-word cards, two of the sixth class.
        activity.openKattayaTamil(2, 1)
        waitFor { activity.findViewById<TextView>(R.id.kt_progress_txt)?.text == "1/2" }
    }

    @Test
    fun aClassWithoutNotesShowsAnEmptyCardWhoseNextStaysPut() {
        app.setKattayaTamilDataDownloaded(true)
        val dir = File(app.filesDir, "kattaya-tamil")
        File("stubs/data/zips/kattaya_tamil").copyRecursively(dir, true)
        // Every section offers the eighth class, which no notes entry has; the kural file is empty.
        val sections = JSONObject(File(dir, "KattayaTamil.json").readText())
        (1..14).forEach { sections.put("classes_available$it", JSONArray(listOf(8))) }
        File(dir, "KattayaTamil.json").writeText(sections.toString())
        // 10.json is the file behind section 9, the index plus one, so that section gets an empty
        // data array.
        File(dir, "10.json").writeText("""{"data":[]}""")
        val activity = open()
        // Indexes 0 and 7 start other screens and are left out here, along with 8.
        listOf(1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13).forEach { index ->
            activity.openKattayaTamil(index, 1)
            // Runs the main looper's pending work directly, because waiting for progress text
            // would never end on an empty card.
            shadowOf(Looper.getMainLooper()).idle()
            val card = activity.findViewById<View>(R.id.kattaya_tamil_fragment_container)
            card.next()
            // With no entries, pressing next leaves the progress text empty instead of moving on
            // or failing.
            assertEquals("", card.text(R.id.kt_progress_txt))
        }
    }

    @Test
    fun quotesCard() {
        val card = section(1)
        // All classes gives three quotes; the title holds two lines joined by a newline.
        assertEquals(listOf("1/3", "கற்க கசடறக் கற்பவை – மேற்கோள் 1\nகற்றபின் நிற்க அதற்குத் தக"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_quote_name_title_txt)))
        card.next()
        assertEquals(listOf("2/3", "ஆசிரியர் 2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_quote_author_txt)))
    }

    @Test
    fun difficultWordsCard() {
        val card = section(2)
        // The meaning holds two parts separated by a blank line; the second card belongs to the
        // seventh class.
        assertEquals(listOf("1/3", "சொல் 1 அ – பொருள்\n\nசொல் 1 ஆ – பொருள்"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_difficult_words_meaning_txt)))
        card.next()
        assertEquals(listOf("2/3", "ஏழாம் வகுப்பு"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_difficult_words_class_name_txt)))
    }

    @Test
    fun nayamArigaCard() {
        val card = section(3)
        // Only two entries here, so next reaches the last card, 2/2.
        assertEquals(listOf("1/2", "நயம் 1 – மோனை"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_nayam_type_txt)))
        card.next()
        assertEquals(listOf("2/2", "எடுத்துக்காட்டு 2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_nayam_example_txt)))
    }

    @Test
    fun proseCard() {
        val card = section(4)
        // Each prose point starts with " * ", and points are separated by a blank line.
        assertEquals(listOf("1/3", " * உரைநடைக் கருத்து 1 அ\n\n * உரைநடைக் கருத்து 1 ஆ"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_prose_desc_tittle)))
        card.next()
        assertEquals(listOf("2/3", "ஏழாம் வகுப்பு"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_prose_class_txt)))
    }

    @Test
    fun awardsCard() {
        val card = section(5)
        assertEquals(listOf("1/2", "எழுத்தாளர் 1"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_awards_writer_name_txt)))
        card.next()
        // The second award card shows its year as plain text.
        assertEquals(listOf("2/2", "2002"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_award_year_txt)))
    }

    @Test
    fun knownWellCard() {
        val card = section(6)
        assertEquals(listOf("1/3", "நன்கு அறிக 1 அ\n\nநன்கு அறிக 1 ஆ"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_known_well_type_txt)))
        card.next()
        assertEquals(listOf("2/3", "ஏழாம் வகுப்பு"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_known_well_class_txt)))
    }

    @Test
    fun kuralCard() {
        val card = section(9)
        // Kural meanings use the same " * " bullets and blank-line separators as prose.
        assertEquals(listOf("1/3", " * பொருள் 1 அ\n\n * பொருள் 1 ஆ"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_thirukkural_desc_txt)))
        card.next()
        assertEquals(listOf("2/3", " * பொருள் 2 அ\n\n * பொருள் 2 ஆ"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_thirukkural_desc_txt)))
    }

    @Test
    fun joinToDisjoinWordsCard() {
        val card = section(10)
        assertEquals(listOf("1/2", "சேர்ந்த சொல் 1"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_joinToDisjoin_words_question_txt)))
        card.next()
        // The second card shows the split answer, with the joined word as its question.
        assertEquals(listOf("2/2", "சேர் + சொல் 2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_joinToDisjoin_words_answer_name_txt)))
    }

    @Test
    fun disjoinToJoinWordsCard() {
        val card = section(11)
        assertEquals(listOf("1/2", "பிரி + சொல் 1"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_disjoinToJoin_words_meaning_txt)))
        card.next()
        assertEquals(listOf("2/2", "பிரிசொல் 2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_disjoinToJoin_words_answer_name_txt)))
    }

    @Test
    fun authorsCard() {
        val card = section(12)
        assertEquals(listOf("1/2", "ஆசிரியர் 1"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_author_name_txt)))
        card.next()
        // An author's works are listed as bullets joined with blank lines.
        assertEquals(listOf("2/2", " * நூல் அ2\n\n * நூல் ஆ2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_author_works_txt)))
    }

    @Test
    fun grammarCard() {
        val card = section(13)
        assertEquals(listOf("1/2", "இலக்கணம் 1 – எழுத்து"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_grammar_type_txt)))
        card.next()
        // A grammar card with a single description shows one bullet and no separator.
        assertEquals(listOf("2/2", " * விளக்கம் 2"), listOf(card.text(R.id.kt_progress_txt), card.text(R.id.kt_grammar_desc_txt)))
    }
}
