/*
 * Robolectric tests of the year book screens, run after server.ContentServer.start() in each test.
 * openYearBook builds YearBookActivity with a YEAR extra and clicks maybeDialogBtn on the prompt
 * shown during setup. It can pause the screen until the next dialog closes, then waits until the
 * list has laid out rows. The tests check the downloaded file, the title and tabs, a row and the
 * detail screen it opens, and another tab's list. They also check the list again after recreation,
 * and the month filter's delayed scroll, including one that comes due after the screen is
 * destroyed.
 */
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YearBookTest {
    @Before
    fun server() {
        // A @Before method runs before every test, so each test's prompt and download have the
        // server running.
        server.ContentServer.start()
    }

    /** Opens the year book as the home screen does, answers the download prompt (the user away while it downloads if asked), waits for the list. */
    private fun openYearBook(year: Int, pauseWhileDownloading: Boolean = false): ActivityController<YearBookActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), YearBookActivity::class.java).putExtra("YEAR", year)
        val screen = Robolectric.buildActivity(YearBookActivity::class.java, intent).setup()
        // The latest dialog at this point is the prompt that setup brought up. Clicking its button
        // starts the download.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.maybeDialogBtn).performClick()
        if (pauseWhileDownloading) {
            // The dialog shown after the click is captured before pausing, so the wait below
            // watches that dialog and not a later one.
            val download = ShadowDialog.getLatestDialog()
            screen.pause()
            // The looper keeps running while the screen is paused, so the download can end and its
            // dialog close with the screen away.
            waitFor { !download.isShowing }
            screen.resume()
        }
        // The recycler may not exist yet, so the null case counts as zero rows. The wait ends once
        // at least one row has been laid out.
        waitFor { (screen.get().findViewById<RecyclerView>(R.id.year_book_list_recycler)?.childCount ?: 0) > 0 }
        return screen
    }

    @Test
    fun yearBookDownloadsAfterThePromptAndOpensAnEvent() {
        val activity = openYearBook(2021).get()
        // The file checked is year-2021/general_2022.json under filesDir, the path where the YEAR
        // 2021 download is expected to land.
        assertTrue(File(activity.filesDir, "year-2021/general_2022.json").exists())
        assertEquals(activity.getString(R.string.rewind2021), activity.findViewById<TextView>(R.id.year_book_title_lbl).text)
        val tabs = activity.findViewById<TabLayout>(R.id.year_book_tab_layout)
        assertEquals(6, tabs.tabCount)
        // getTabAt(5) is the sixth and last tab.
        assertEquals("உலக சினிமா", tabs.getTabAt(5)!!.text)

        val row = activity.findViewById<RecyclerView>(R.id.year_book_list_recycler).getChildAt(0)
        assertEquals("ஜனவரி 2021: முக்கிய நிகழ்வு 1", row.findViewById<TextView>(R.id.view_article_title).text)
        // The list row shows the date as day-month-year with a weekday, while the detail screen
        // below shows it as "3 JAN 2021".
        assertEquals("3-1-2021, ஞாயிற்றுக்கிழமை", row.findViewById<TextView>(R.id.view_article_date).text)
        row.performClick()
        // nextStartedActivity takes the intent the row click started. Building the detail screen
        // from it checks that the intent's extras are enough to show that event.
        val detailIntent = shadowOf(activity).nextStartedActivity
        val detail = Robolectric.buildActivity(YearBookDetailActivity::class.java, detailIntent).setup().get()
        assertEquals("ஜனவரி 2021: முக்கிய நிகழ்வு 1", detail.findViewById<TextView>(R.id.year_book_detail_title).text)
        assertEquals("3 JAN 2021", detail.findViewById<TextView>(R.id.year_book_detail_date).text)
        assertTrue(detail.findViewById<TextView>(R.id.year_book_detail_desc).text.startsWith("3 ஜனவரி 2021"))

        tabs.getTabAt(5)!!.select()
        // ViewPager2's fragment adapter tags each page's fragment "f" plus its item id, which
        // equals the position unless the ids are overridden. The wait ends when page 5's first row
        // shows its own first event.
        waitFor { activity.supportFragmentManager.findFragmentByTag("f5")?.view?.findViewById<RecyclerView>(R.id.year_book_list_recycler)
            ?.getChildAt(0)?.findViewById<TextView>(R.id.view_article_title)?.text == "ஜனவரி 2021: திரைப்பட நிகழ்வு 1" }
    }

    @Test
    fun downloadFinishingWhileTheScreenIsAwayBuildsThePagesOnReturn() {
        // The helper's own wait is the check: the list must fill after resume even though the
        // download ended while the screen was paused.
        openYearBook(2020, pauseWhileDownloading = true)
    }

    @Test
    fun aRecreatedScreenListsItsEntriesAgain() {
        // recreate gives a new activity instance, so its list is waited for again rather than
        // taken over from the old one.
        val activity = openYearBook(2020).recreate().get()
        waitFor { (activity.findViewById<RecyclerView>(R.id.year_book_list_recycler)?.childCount ?: 0) > 0 }
    }

    @Test
    fun monthFilterScrollsToTheMonthsFirstEvent() {
        val screen = openYearBook(2020)
        val activity = screen.get()
        val list = activity.findViewById<RecyclerView>(R.id.year_book_list_recycler)
        val layout = list.layoutManager as LinearLayoutManager
        // Before filtering, row 4 lies below the visible rows, so seeing it afterwards proves that
        // the list scrolled.
        assertTrue(layout.findLastVisibleItemPosition() < 4)
        activity.findViewById<ImageView>(R.id.year_book_filter).performClick()
        // the fifth month, மே (MAY): its first event is row 4
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_common_list).performItemClick(null, 4, 4)
        // The scroll is carried out later on the main looper, so the clock is moved on 300 ms to
        // let it come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(4 in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())
        assertEquals("மே 2020: முக்கிய நிகழ்வு 5", (list.findViewHolderForAdapterPosition(4)!!.itemView
            .findViewById<TextView>(R.id.view_article_title)).text)

        // a month picked just before leaving: the screen is gone when the scroll comes due
        activity.findViewById<ImageView>(R.id.year_book_filter).performClick()
        // Position 0 picks the first month, which schedules another delayed scroll.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.dialog_common_list).performItemClick(null, 0, 0)
        screen.pause().stop().destroy()
        // The scheduled scroll now runs with the screen destroyed. The test passes only if that
        // throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
}
