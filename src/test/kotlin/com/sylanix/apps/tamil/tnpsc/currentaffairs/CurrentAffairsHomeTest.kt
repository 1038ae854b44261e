/*
 * Tests the current-affairs home screen from launch to results, with a content server answering
 * the screen's requests. The item list is split into tabs: four age tabs plus one per favourite
 * category. Each test opens the activity, waits for the asynchronously filled tabs, then reads
 * rows through the fragment that ViewPager2 created for a tab. Taps that open the item screen are
 * checked through the intent captured by Robolectric, and the result is fed back with
 * receiveResult. The date-picker test drives a dialog and the day-step buttons, reading the
 * screen's messages from the latest dialog.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dayTaLengthier
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlashCurrentAffairs
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlashShortYear
import com.sylanix.apps.tamil.tnpsc.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ContentServer
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CurrentAffairsHomeTest {
    /**
     * Runs before every test so that each activity's requests are answered.
     */
    @Before
    fun start() = ContentServer.start()

    /**
     * Keeps the current time of day and moves only the date, so daysAgo(1) is yesterday at this
     * moment and daysAgo(0) is now.
     */
    private fun daysAgo(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, -n) }.time

    /**
     * With no extras in the default intent, the screen lists tabs instead of opening an item;
     * setup() takes the activity through create, start and resume.
     */
    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), CurrentAffairsHomeActivity::class.java)) =
        Robolectric.buildActivity(CurrentAffairsHomeActivity::class.java, intent).setup().get()

    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.current_affairs_tab_Layout)

    /** Shows tab [i] and returns the rows its list holds. */
    private fun tabList(a: CurrentAffairsHomeActivity, i: Int): RecyclerView {
        // Passing false switches pages without animation; the looper is then idled so ViewPager2
        // attaches the page's fragment.
        a.findViewById<ViewPager2>(R.id.current_affairs_viewpager).setCurrentItem(i, false)
        shadowOf(Looper.getMainLooper()).idle()
        // The "f" tag with the page index as suffix is how FragmentStateAdapter tags its fragments
        // when item ids equal positions, as they do by default.
        return a.supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
            .findViewById(R.id.fragment_current_affairs_home_list)
    }

    /**
     * Idling the looper for 500 ms after the click also runs tasks posted with a delay, such as a
     * dialog shown after the tap.
     */
    private fun press(v: View) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * If the latest dialog has no message view, the result is the string "null" rather than a
     * failure.
     */
    private fun lastMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message_txt)?.text.toString()

    @Test
    fun homeListsItemsInTabsByAgeAndFavouriteCategory() {
        // The favourite entry stores its date in this same short-year format.
        val yesterday = daysAgo(1).displayStringWithSlashShortYear
        // The entry's fields are joined by "~~": category, item id 32, title, description, image
        // and date; commit() writes it before the activity reads it at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("sylanix", Context.MODE_PRIVATE).edit()
            .putString("PrefFavoriteCurrentAffairs", "Exam~~32~~Saved title~~Saved desc~~affairs.png~~$yesterday").commit()
        val a = open()
        // Four age tabs plus the "Exam" category from the stored favourite make five.
        waitFor { tabs(a).tabCount == 5 }
        assertEquals(listOf("All", "Yesterday", "This Week", "This Month", "Exam"),
            (0 until 5).map { tabs(a).getTabAt(it)!!.text.toString() })
        // 12 items, 0 to 60 days old: today's is left out, 40 days and older are only in "All"
        assertEquals(listOf(11, 1, 4, 3, 1), (0 until 5).map { tabList(a, it).adapter!!.itemCount })
        // Child 0 is the first laid-out row of the "Yesterday" tab, whose count above is 1.
        val row = tabList(a, 1).getChildAt(0)
        assertEquals("மாதிரி: பள்ளி அறிவியல் கண்காட்சி", row.findViewById<TextView>(R.id.txt_listView_news_title).text)
        // The date line is the short date followed by the long day name.
        assertEquals("$yesterday ${daysAgo(1).dayTaLengthier}", row.findViewById<TextView>(R.id.txt_listView_news_date).text)
        // the favourites icon jumps to the first favourite tab
        a.findViewById<ImageView>(R.id.current_affairs_home_favourites_img).performClick()
        // Index 4 is "Exam", the first tab after the four age tabs.
        assertEquals(4, a.findViewById<ViewPager2>(R.id.current_affairs_viewpager).currentItem)
        // the item was un-favourited in the item screen: on return the tabs are refetched without it
        tabList(a, 4).getChildAt(0).performClick()
        // The item screen is started for a result; its intent is kept to answer it below.
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        (a.application as TnpscApplication).apply { favoriteCurrentAffairs.clear(); saveFavoriteCurrentAffairs(); saveLastTabTitleAffairs("Exam") }
        // The result makes the screen fetch its tabs again; "Exam" no longer has a favourite, so
        // only the four age tabs return.
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null)
        waitFor { tabs(a).tabCount == 4 }
    }

    @Test
    fun tabsAnsweredWhilePausedAreShownOnResume() {
        // opened from a notification: the item first, the tabs on return
        val controller = Robolectric.buildActivity(CurrentAffairsHomeActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CurrentAffairsHomeActivity::class.java).putExtra("CURRENT_AFFAIR_ID", 33)).setup()
        // Given CURRENT_AFFAIR_ID 33, the screen opens that item at launch, before any tabs.
        val sent = shadowOf(controller.get()).nextStartedActivityForResult.intent
        shadowOf(controller.get()).receiveResult(sent, Activity.RESULT_OK, null)
        controller.pause() // left again before the tabs come
        // About one second of idling, so the tab data can arrive while the screen is paused.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        controller.resume()
        // The tabs appear only after resume, even though their data came while the screen was
        // paused.
        waitFor { tabs(controller.get()).tabCount == 4 }
    }

    @Test
    fun tappedRowOpensTheItemWithTheIdsOfItsOwnTab() {
        val a = open()
        waitFor { tabs(a).tabCount == 4 }
        // Third row of "This Week"; its tab holds ids 33 to 36, so this is id 35.
        tabList(a, 2).getChildAt(2).performClick()
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        val ids = sent.getIntegerArrayListExtra("CURRENT_AFFAIR_JSON")!!
        assertEquals(listOf(33, 34, 35, 36), ids)
        assertEquals(35, sent.getIntExtra("CURRENT_AFFAIR_ID", 0))
        // CURRENT_POSITION indexes the sent id list: position 2 in [33, 34, 35, 36] is 35.
        assertEquals(ids[sent.getIntExtra("CURRENT_POSITION", -1)], 35)
    }

    @Test
    fun datePickerShowsOneDaysItemsWithinTheDataRange() {
        val a = open()
        waitFor { tabs(a).tabCount == 4 }
        // Opens the date dialog, sets day, month and year, confirms with OK, and returns whatever
        // message the latest dialog shows.
        fun pick(d: Date): String {
            press(a.findViewById(R.id.current_affairs_home_date_picker_img))
            val c = Calendar.getInstance().apply { time = d }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DATE])
            dialog.findViewById<Button>(R.id.btn_dialog_ok).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return lastMessage()
        }
        pick(daysAgo(3))
        // Results for a picked date appear in a list of the activity itself, not in a tab
        // fragment.
        val list = a.findViewById<RecyclerView>(R.id.current_affairs_home_list)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("மாதிரி: ஊரக சாலைத் திட்டம்", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.txt_listView_news_title).text)
        // the day buttons step one day; today counts as future
        press(a.findViewById(R.id.current_affairs_list_next_date_btn))
        // One step forward from three days ago is two days ago, which also has one item.
        assertEquals(1, list.adapter!!.itemCount)
        press(a.findViewById(R.id.current_affairs_list_next_date_btn))
        press(a.findViewById(R.id.current_affairs_list_next_date_btn))
        // Two more steps go from two days ago to yesterday, then to today, which is refused; the
        // date label stays at yesterday.
        assertEquals("No Data Found for future dates", lastMessage())
        assertEquals(daysAgo(1).displayStringWithSlashCurrentAffairs, a.findViewById<TextView>(R.id.current_affairs_list_date_txt).text)
        assertEquals("No Data Found for future dates", pick(daysAgo(0)))
        // data starts on 12 Apr 2021 (whole dates are compared, not day, month and year apart)
        assertEquals("No Data Found", pick(Calendar.getInstance().apply { set(2021, Calendar.FEBRUARY, 20) }.time))
        // back returns to the tabs
        a.onBackPressed()
        // Back hides the date list and shows the tabs again instead of closing the screen.
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, tabs(a).visibility)
    }
}
