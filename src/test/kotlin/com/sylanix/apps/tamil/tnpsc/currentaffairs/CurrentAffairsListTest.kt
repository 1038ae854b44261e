/*
 * Tests the list of items for one tag, which loads its rows a page at a time as the user scrolls.
 * A full first page is 10 rows; scrolling to its end adds a null loading row, then replaces it
 * with the next page's rows. While offline, a request for the next page is refused with a dialog;
 * a later scroll asks again, and a page that arrives while the screen is paused is still shown. If
 * the first page fails or is refused, the screen closes once its message is dismissed.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter
import com.sylanix.apps.tamil.tnpsc.waitFor
import com.sylanix.apps.tamil.tnpsc.withRequestsFailing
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
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class CurrentAffairsListTest {
    @Before
    fun start() = ContentServer.start()

    @Test
    fun tagListLoadsTheNextPageOnScrollAndOpensRowsWithAlignedIds() {
        // as a tag chip on the item screen opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentAffairsListActivity::class.java).putExtra("CATEGORY_ID", 6)
        // CATEGORY_ID 6 selects the tag; the first page fills the list before the scroll.
        val a = Robolectric.buildActivity(CurrentAffairsListActivity::class.java, intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.articles_home_list)
        waitFor { list.visibility == View.VISIBLE && list.adapter!!.itemCount >= 10 }
        // Each recorded pair is (first position, count) of one insertion, used to check how the
        // next page arrives.
        val inserted = mutableListOf<Pair<Int, Int>>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted.add(positionStart to itemCount) }
        })
        // Scrolling 3000 px downward reaches the end of the first page, which asks for the next
        // page.
        list.scrollBy(0, 3000)
        // A null entry in currentAffairsDatas is the loading row, so "no null" means the second
        // page has replaced it.
        waitFor { list.adapter!!.itemCount == 12 && (list.adapter as com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter).currentAffairsDatas.none { it == null } }
        assertEquals(listOf(10 to 1, 10 to 2), inserted) // the loading row, then the page's rows in its place
        list.scrollToPosition(11)
        // Waits until row 11 is laid out and has a holder that can be tapped.
        waitFor { list.findViewHolderForAdapterPosition(11) != null }
        list.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(42, sent.getIntExtra("CURRENT_AFFAIR_ID", 0))
        // The sent ids cover both pages, 31 to 42, so the tapped row's id 42 sits at position 11.
        assertEquals((31..42).toList(), sent.getIntegerArrayListExtra("CURRENT_AFFAIR_JSON"))
        assertEquals(11, sent.getIntExtra("CURRENT_POSITION", -1))
    }

    @Test
    fun aPageAskedForOfflineOrAnsweredWhilePausedIsAskedForAgain() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentAffairsListActivity::class.java).putExtra("CATEGORY_ID", 6)
        val controller = Robolectric.buildActivity(CurrentAffairsListActivity::class.java, intent).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.articles_home_list)
        waitFor { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 10 }
        // offline, the next page is refused; once online again a scroll asks for it
        val cm = controller.get().getSystemService(ConnectivityManager::class.java)
        // Kept so the same network can be restored after the offline check.
        val network = cm.activeNetworkInfo
        // A null active network is what makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        list.scrollBy(0, 3000)
        shadowOf(Looper.getMainLooper()).idle()
        // Still 10: no loading row was added for the refused page.
        assertEquals(10, list.adapter!!.itemCount)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_message_ok_btn).performClick()
        shadowOf(cm).setActiveNetworkInfo(network)
        // A small upward scroll is enough to trigger the page request again now that the device is
        // online.
        list.scrollBy(0, -100)
        // that page comes while another screen is in front
        controller.pause()
        // About one second of idling, so the page can arrive while the screen is paused.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        controller.resume()
        waitFor { list.adapter!!.itemCount == 12 && (list.adapter as CurrentAffairsAdapter).currentAffairsDatas.none { it == null } }
    }

    @Test
    fun aFirstPageThatFailsOrIsAskedForOfflineClosesTheScreenOnceTheMessageIsRead() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentAffairsListActivity::class.java).putExtra("CATEGORY_ID", 6)
        // Launches a fresh screen and waits for its error dialog; pressing OK must finish the
        // activity.
        fun closesOnceTheMessageIsRead() {
            val screen = Robolectric.buildActivity(CurrentAffairsListActivity::class.java, intent).setup().get()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_message_ok_btn).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(screen.isFinishing)
        }
        // First case: the page request is made while requests fail.
        withRequestsFailing { closesOnceTheMessageIsRead() }
        // Second case: no active network. It stays offline for the rest of this test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        closesOnceTheMessageIsRead()
    }
}
