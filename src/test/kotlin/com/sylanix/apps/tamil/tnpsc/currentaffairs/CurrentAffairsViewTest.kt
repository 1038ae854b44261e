/*
 * Tests the screen that shows one current-affairs item: its date, paragraphs, tags, quiz, text
 * size, swiping and favourites. Each test opens item 33 the way the home screen does, with the ids
 * of its tab and the item's position in that list. Swiping left or right moves through those ids,
 * with a message at either end. Text size and favourites are stored in the "sylanix" shared
 * preferences, which the tests read back. The favourite test clears the in-memory favourites
 * before reopening, so the second screen rebuilds its favourite state from the stored string.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dayTaLengthier
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlashShortYear
import com.sylanix.apps.tamil.tnpsc.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CurrentAffairsViewTest {
    /**
     * A getter, so each use returns the current application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    private val prefs get() = app.getSharedPreferences("sylanix", Context.MODE_PRIVATE)

    @Before
    fun start() = ContentServer.start()

    /** Opened as the home screen opens it: the tapped id, the ids of its tab and its position there. */
    private fun open(): CurrentAffairsViewActivity {
        // Item 33 is in the middle of [32, 33, 34], so there is one item on each side to swipe to.
        val intent = Intent(app, CurrentAffairsViewActivity::class.java)
            .putExtra("CURRENT_AFFAIR_ID", 33)
            .putExtra("CURRENT_AFFAIR_JSON", arrayListOf(32, 33, 34))
            .putExtra("CURRENT_POSITION", 1)
        val a = Robolectric.buildActivity(CurrentAffairsViewActivity::class.java, intent).setup().get()
        // The item is loaded asynchronously; its title shows once loading is done.
        waitFor { title(a) == "மாதிரி: தேசிய இளையோர் தடகளப் போட்டி" }
        return a
    }

    private fun root(a: CurrentAffairsViewActivity) = a.findViewById<LinearLayout>(R.id.current_affairs_view_root_layout)
    private fun title(a: CurrentAffairsViewActivity) = root(a).findViewById<TextView>(R.id.view_article_view_title_txt)?.text?.toString()
    /**
     * Depth-first walk that collects the text of each visible TextView; buttons and radio buttons
     * are TextViews too, so their labels are included.
     */
    private fun texts(a: CurrentAffairsViewActivity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root(a))
        return out
    }
    /**
     * Idling first lets the toolbar menu be inflated; performIdentifierAction then runs that item
     * as a tap would.
     */
    private fun menu(a: CurrentAffairsViewActivity, id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<Toolbar>(R.id.view_current_affairs_tool_bar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * A two-event gesture on the root layout: down at fromX, then the end event at toX 10 ms
     * later, both at y 5. Going from 300 to 0 is a leftward swipe.
     */
    private fun swipe(a: CurrentAffairsViewActivity, fromX: Float, toX: Float, end: Int = MotionEvent.ACTION_CANCEL) {
        root(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 5f, 0))
        root(a).dispatchTouchEvent(MotionEvent.obtain(0, 10, end, toX, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun lastMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message_txt)?.text.toString()

    @Test
    fun itemShowsDateParagraphsTagsAndQuizWithTheAnswerRevealed() {
        val a = open()
        // Item 33 is dated two days ago.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, -2) }.time
        val shown = texts(a)
        assertTrue(shown.contains("${day.displayStringWithSlashShortYear} ${day.dayTaLengthier}"))
        assertTrue(shown.contains("தேசிய இளையோர் தடகளப் போட்டியில் மாநில அணி ஐந்து பதக்கங்களை வென்றது."))
        assertTrue(shown.containsAll(listOf("இந்தியா", "விளையாட்டு", "பொது அறிவு")))
        // quiz: the tapped option is coloured and the answer and explanation appear
        val answer = root(a).findViewById<TextView>(R.id.view_current_affairs_exam_answer)
        assertEquals(View.GONE, answer.visibility)
        // Tapping option 2 reveals the answer line, which is hidden before any option is tapped.
        root(a).findViewById<RadioButton>(R.id.view_current_affairs_exam_option2_txt).performClick()
        assertEquals(View.VISIBLE, answer.visibility)
        assertEquals("சரியான விடை:  4", answer.text.toString())
        assertEquals(ContextCompat.getColor(a, R.color.colorWrongAnswer),
            root(a).findViewById<RadioButton>(R.id.view_current_affairs_exam_option2_txt).currentTextColor)
        // A second tap on another option is still handled: option 3 takes colorPothuTamilAnswer
        // while option 2 keeps the wrong-answer colour.
        root(a).findViewById<RadioButton>(R.id.view_current_affairs_exam_option3_txt).performClick()
        assertEquals(ContextCompat.getColor(a, R.color.colorPothuTamilAnswer),
            root(a).findViewById<RadioButton>(R.id.view_current_affairs_exam_option3_txt).currentTextColor)
        assertEquals(View.VISIBLE, root(a).findViewById<TextView>(R.id.view_current_affairs_exam_explanation).visibility)
        // a tag opens the list of that tag
        fun find(v: View): View? = if (v is TextView && v.text == "விளையாட்டு") v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(root(a))!!.performClick()
        val tagIntent = shadowOf(a).nextStartedActivity
        assertEquals(CurrentAffairsListActivity::class.java.name, tagIntent.component!!.className)
        // The tag opens the tag list with its own category id, 3.
        assertEquals(3, tagIntent.getIntExtra("CATEGORY_ID", 0))
        // text size: +2 sp on every block
        val before = root(a).findViewById<TextView>(R.id.view_article_view_title_txt).textSize
        menu(a, R.id.menu_article_view_text_size)
        // One tap raises the stored size from the default 0 to 2.
        assertEquals(2f, prefs.getFloat("PrefCurrentAffairsFontSize", 0f))
        // textSize is in pixels, so 2 sp is 2 × scaledDensity; at a density of 2, a 40 px title
        // would become 44 px.
        assertEquals(before + 2 * a.resources.displayMetrics.scaledDensity,
            root(a).findViewById<TextView>(R.id.view_article_view_title_txt).textSize, 0.01f)
    }

    @Test
    fun swipeMovesThroughTheIdsOfTheListItCameFrom() {
        val a = open()
        // A leftward swipe moves to the next id, 34.
        swipe(a, 300f, 0f)
        waitFor { title(a) == "மாதிரி: ஊரக சாலைத் திட்டம்" } // id 34, the next in the list
        swipe(a, 300f, 0f)
        // 34 is last in the list, so another leftward swipe shows a message and stays.
        assertEquals("You are at the end", lastMessage())
        swipe(a, 0f, 300f)
        waitFor { title(a) == "மாதிரி: தேசிய இளையோர் தடகளப் போட்டி" }
        swipe(a, 0f, 300f)
        // Two rightward swipes go from 34 to 33, then to 32, the first id.
        waitFor { title(a) == "மாதிரி: பள்ளி அறிவியல் கண்காட்சி" }
        swipe(a, 0f, 300f)
        assertEquals("You are at the starting point", lastMessage())
        // a swipe that ends with the finger lifted moves too
        swipe(a, 300f, 0f, MotionEvent.ACTION_UP)
        waitFor { title(a) == "மாதிரி: தேசிய இளையோர் தடகளப் போட்டி" }
    }

    @Test
    fun favouriteIsAddedUnderAChosenCategoryAndRemovedLater() {
        val a = open()
        // For an item that is not yet a favourite, this opens a dialog to name the category.
        menu(a, R.id.menu_article_view_favourites)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialog_favourites_edit_txt).setText("Exam")
        dialog.findViewById<View>(R.id.dialog_favourites_create_btn).performClick()
        val stored = prefs.getString("PrefFavoriteCurrentAffairs", "")!!
        // The entry begins with category, id and title, separated by "~~", as read by the home
        // screen.
        assertTrue(stored, stored.contains("Exam~~33~~மாதிரி: தேசிய இளையோர் தடகளப் போட்டி~~"))
        assertEquals("Exam", prefs.getString("PrefLastSavedAffairsFavouriteTitle", ""))
        // opened again later, the same item is shown as favourite and one tap removes it
        a.finish()
        // Clearing the in-memory list makes the reopened screen rebuild its favourites from the
        // stored string.
        app.favoriteCurrentAffairs.clear()
        val again = open()
        // The item is now a favourite, so the same menu item removes it without opening a dialog.
        menu(again, R.id.menu_article_view_favourites)
        val after = prefs.getString("PrefFavoriteCurrentAffairs", "")!!
        assertFalse(after, after.contains("~~33~~"))
    }
}
