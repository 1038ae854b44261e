package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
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
class YearBookTest {
    @Before
    fun server() {
        server.ContentServer.start()
    }

    /** Opens the year book as the home screen does, answers the download prompt, waits for the list. */
    private fun openYearBook(year: Int): YearBookActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), YearBookActivity::class.java).putExtra("YEAR", year)
        val activity = Robolectric.buildActivity(YearBookActivity::class.java, intent).setup().get()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        waitFor { (activity.findViewById<RecyclerView>(R.id.year_book_list_recycler)?.childCount ?: 0) > 0 }
        return activity
    }

    @Test
    fun yearBookDownloadsAfterThePromptAndOpensAnEvent() {
        val activity = openYearBook(2021)
        assertTrue(File(activity.filesDir, "year-2021/general_2022.json").exists())
        assertEquals(activity.getString(R.string.rewind2021), activity.findViewById<TextView>(R.id.year_book_title_lbl).text)
        val tabs = activity.findViewById<TabLayout>(R.id.year_book_tab_layout)
        assertEquals(5, tabs.tabCount)
        assertEquals("விளையாட்டு", tabs.getTabAt(4)!!.text)

        val row = activity.findViewById<RecyclerView>(R.id.year_book_list_recycler).getChildAt(0)
        assertEquals("ஜனவரி 2021: முக்கிய நிகழ்வு 1", row.findViewById<TextView>(R.id.view_article_title).text)
        assertEquals("3-1-2021, ஞாயிற்றுக்கிழமை", row.findViewById<TextView>(R.id.view_article_date).text)
        row.performClick()
        val detailIntent = shadowOf(activity).nextStartedActivity
        val detail = Robolectric.buildActivity(YearBookDetailActivity::class.java, detailIntent).setup().get()
        assertEquals("ஜனவரி 2021: முக்கிய நிகழ்வு 1", detail.findViewById<TextView>(R.id.year_book_detail_title).text)
        assertEquals("3 JAN 2021", detail.findViewById<TextView>(R.id.year_book_detail_date).text)
        assertTrue(detail.findViewById<TextView>(R.id.year_book_detail_desc).text.startsWith("3 ஜனவரி 2021"))
    }

    @Test
    fun monthFilterScrollsToTheMonthsFirstEvent() {
        val activity = openYearBook(2020)
        val list = activity.findViewById<RecyclerView>(R.id.year_book_list_recycler)
        val layout = list.layoutManager as LinearLayoutManager
        assertTrue(layout.findLastVisibleItemPosition() < 4)
        activity.findViewById<ImageView>(R.id.year_book_filter).performClick()
        // the fifth month, மே (MAY): its first event is row 4
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_common_list).performItemClick(null, 4, 4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(4 in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
        assertEquals("மே 2020: முக்கிய நிகழ்வு 5", (list.findViewHolderForAdapterPosition(4)!!.itemView
            .findViewById<TextView>(R.id.view_article_title)).text)
    }
}
