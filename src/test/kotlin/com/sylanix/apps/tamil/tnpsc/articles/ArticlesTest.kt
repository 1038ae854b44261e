/*
 * Robolectric tests of the articles screens: the seven-tab home pager, the filtered and paged
 * list, the article view, and the home feed's mini audio player. Before each test they start
 * server.ContentServer and give the active network Wi-Fi capabilities. The helpers work as a
 * chain. page switches the pager and waits until that tab's fragment, found by its "f" plus
 * position tag, has a list with items. row scrolls to a position and returns the item view, texts
 * gathers visible text, and started and assertOpens check the intent a click started. Answers from
 * other threads are awaited with waitFor, real sleeps or pause and resume. Audio is driven by
 * ShadowMediaPlayer media info registered per URL and by moving the main looper's clock.
 */
package com.sylanix.apps.tamil.tnpsc.articles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dialog.SearchDialog
import com.sylanix.apps.tamil.tnpsc.waitFor
import com.sylanix.apps.tamil.tnpsc.withRequestsFailing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    /**
     * These are the same preferences that the favourite tests read and write directly under the
     * key PrefFavoriteArticles.
     */
    private val prefs get() = app.getSharedPreferences("sylanix", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server.ContentServer.start()
        // The code counts only Wi-Fi or cellular networks as online.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // A fresh capabilities object with only the Wi-Fi transport is set on the active network.
        // One test later swaps in an empty object to take the device offline and then puts this
        // one back.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * idle runs only the messages that are already due. It does not move the clock, so delayed
     * work needs idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This walks the views depth first, in child order. The result follows the layout order, so
     * element 0 is the first visible text, which the tests take as a row's title.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        // A view that is GONE or INVISIBLE is skipped along with everything under it.
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun home(intent: Intent = Intent()) =
        Robolectric.buildActivity(ArticlesHomeActivity::class.java, intent).setup().get()

    /** The view of the home pager's page [tab], once that page has shown its list. */
    private fun page(home: FragmentActivity, tab: Int, listId: Int): RecyclerView {
        // Passing false switches the page without animation, so the fragment for that tab is
        // created on the next looper run.
        home.findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(tab, false)
        var list: RecyclerView? = null
        waitFor {
            // The list is looked up again on each pass because the fragment and its view may not
            // exist yet.
            list = home.supportFragmentManager.findFragmentByTag("f$tab")?.view?.findViewById(listId)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        // The wait only ends with a list that has at least one item, so list is set when it is
        // returned.
        return list!!
    }

    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        // Idling lets the list lay out and bind the holder at that position. Without it,
        // findViewHolderForAdapterPosition can return null and the !! throws.
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next intent
     * started. It returns null when nothing was started.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun assertOpens(intent: Intent, cls: Class<*>, vararg extras: Pair<String, Any>) {
        assertEquals(cls.name, intent.component!!.className)
        // Each extra is compared by equality, and the key serves as the failure message.
        for ((k, v) in extras) assertEquals(k, v, intent.extras!!.get(k))
    }

    @Test
    fun homeShowsSevenTabsEachWithItsList() {
        val home = home()
        val feed = page(home, 0, R.id.articles_home_list)
        val tabs = home.findViewById<TabLayout>(R.id.article_home_tab_layout)
        // The tab order fixes the indexes that page uses: 0 Home, 1 Trending, 2 New, 3 Favourites,
        // 4 Categories, 5 Authors, 6 Tags.
        assertEquals(listOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(texts(feed).contains("உயிர் எழுத்துகள் - ஓர் அறிமுகம்"))

        assertEquals(10, page(home, 1, R.id.articles_home_list).adapter!!.itemCount)
        assertEquals(10, page(home, 2, R.id.articles_home_list).adapter!!.itemCount)

        row(page(home, 4, R.id.fragment_articles_categories_list), 2).performClick()
        // The third category row, at position 2, opens the list with CATEGORY_ID 3 and TYPE 7.
        assertOpens(started(home), ArticlesListActivity::class.java, "CATEGORY_ID" to 3, "TYPE" to 7)

        val authors = page(home, 5, R.id.fragment_articles_authors_list)
        assertTrue(texts(row(authors, 1)).containsAll(listOf("S. Meena", "Science writer")))
        row(authors, 1).performClick()
        assertOpens(started(home), ArticlesListActivity::class.java, "AUTHOR_ID" to 2, "TYPE" to 9)

        // The Tags page fills a LinearLayout rather than a RecyclerView, so page() cannot be used
        // for it and its first child's chip is waited for instead.
        home.findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(6, false)
        var chip: TextView? = null
        waitFor {
            val root = home.supportFragmentManager.findFragmentByTag("f6")?.view
            chip = root?.findViewById<LinearLayout>(R.id.article_view_root_layout)?.getChildAt(0)?.findViewById(R.id.view_article_tag1_txt)
            chip != null
        }
        assertEquals("தேர்வுக் குறிப்புகள்", chip!!.text.toString())
        chip!!.performClick()
        // A tag chip opens the list with the tag's id in CATEGORY_ID and TYPE 6.
        assertOpens(started(home), ArticlesListActivity::class.java, "CATEGORY_ID" to 1, "TYPE" to 6)
    }

    @Test
    fun homeFeedRoutesEachItemType() {
        val home = home()
        val feed = page(home, 0, R.id.articles_home_list)
        val adapter = feed.adapter!!
        val types = (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
        // The feed has 18 rows, and the assertions below tie each type to a target. Type 1 opens
        // an article, type 7 a category list, type 6 a tag list and type 8 a keyword list.
        assertEquals(listOf(1, 15, 15, 7, 7, 7, 7, 11, 11, 11, 11, 6, 6, 6, 6, 6, 8, 8), types)

        row(feed, 0).performClick()
        assertOpens(started(home), ArticleViewActivity::class.java, "ARTICLE_ID" to 1)
        // indexOf(7) is 3, the first category row, which opens CATEGORY_ID 1.
        row(feed, types.indexOf(7)).performClick()
        assertOpens(started(home), ArticlesListActivity::class.java, "CATEGORY_ID" to 1, "TYPE" to 7)
        // indexOf(6) is 11, so this clicks row 12, the second tag row, which opens CATEGORY_ID 2.
        row(feed, types.indexOf(6) + 1).performClick()
        assertOpens(started(home), ArticlesListActivity::class.java, "CATEGORY_ID" to 2, "TYPE" to 6)
        // lastIndexOf(8) is 17, the last row, which carries the keyword "science".
        row(feed, types.lastIndexOf(8)).performClick()
        assertOpens(started(home), ArticlesListActivity::class.java, "KEYWORD" to "science", "TYPE" to 8)
    }

    @Test
    fun searchRefusesKeywordsShorterThanFour() {
        val home = home()
        home.findViewById<ImageView>(R.id.article_home_search_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as SearchDialog
        dialog.findViewById<EditText>(R.id.searchEditText).setText("abc")
        dialog.findViewById<Button>(R.id.okDialogBtn).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(home.getString(R.string.search_not_good), dialog.findViewById<TextView>(R.id.titleDialogTxt).text.toString())
        // With a three-letter keyword the dialog stays open, its title changes to search_not_good,
        // and nothing is started.
        assertEquals(null, shadowOf(home).nextStartedActivity)

        dialog.findViewById<EditText>(R.id.searchEditText).setText("water")
        dialog.findViewById<Button>(R.id.okDialogBtn).performClick()
        // A five-letter keyword is accepted, and the dialog is dismissed before the list opens.
        assertFalse(dialog.isShowing)
        assertOpens(started(home), ArticlesListActivity::class.java, "KEYWORD" to "water", "TYPE" to 8)
    }

    @Test
    fun latestTabLoadsTheNextPageOnScroll() {
        val latest = page(home(), 2, R.id.articles_home_list)
        assertEquals(10, latest.adapter!!.itemCount)
        latest.scrollToPosition(9)
        // Scrolling to the tenth row asks for the next page. The wait ends when two rows follow
        // the first 10 and the row at position 11 has type 11.
        waitFor { latest.adapter!!.itemCount == 12 && latest.adapter!!.getItemViewType(11) == 11 }
        assertEquals("பொதுத் தமிழ்: அடிக்கடி வரும் வினாக்கள்", texts(row(latest, 11))[0])
    }

    @Test
    fun latestTabAsksAgainForAPageThatFailedOrCameWhileLeftAndAnnouncesEachRowItAdds() {
        val home = home()
        val pager = home.findViewById<ViewPager2>(R.id.articles_home_view_pager)
        val latest = page(home, 2, R.id.articles_home_list)
        val adapter = latest.adapter!!
        // The count starts from the 10 rows already shown and follows every insert and remove the
        // adapter announces. Ending at 12 proves that each change to the item count was announced,
        // the footer's coming and going included.
        var announced = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { announced -= itemCount }
        })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The online capabilities are kept so they can be restored after the offline step.
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        // An empty capabilities object has no transport, so the network counts as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        latest.scrollToPosition(9)
        idle()
        // The request that could not be sent must not leave its footer in the list.
        assertEquals(10, adapter.itemCount) // no loading row is left behind

        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        latest.scrollToPosition(0)
        idle()
        // Going back to the top and down again fires the scroll that asks for the page a second
        // time, now online.
        latest.scrollToPosition(9)
        idle()
        pager.setCurrentItem(3, false) // left while the page is on its way
        idle()
        // This is a real sleep, because the answer comes on another thread. The idle that follows
        // delivers it while tab 3 is in front.
        Thread.sleep(1000)
        idle()
        pager.setCurrentItem(2, false)
        waitFor { adapter.itemCount == 12 && adapter.getItemViewType(11) == 11 }
        // The net of the announcements is +2, which matches the two rows added.
        assertEquals(12, announced)
    }

    @Test
    fun trendingTabLeftBeforeItsListArrivedShowsItOnReturn() {
        val home = home()
        val pager = home.findViewById<ViewPager2>(R.id.articles_home_view_pager)
        // Showing tab 1 briefly is enough to start its request, and the switch to tab 3 comes
        // before the answer arrives.
        pager.setCurrentItem(1, false)
        idle()
        pager.setCurrentItem(3, false)
        idle()
        Thread.sleep(1000) // the answer comes while the tab is left
        idle()
        // page() waits again, so this passes only if the answer that arrived while the tab was
        // away is shown on return.
        assertEquals(10, page(home, 1, R.id.articles_home_list).adapter!!.itemCount)
    }

    @Test
    fun notificationOpensWhatItsExtrasSayThenTheTabs() {
        val cases = listOf(
            Intent().putExtra("TYPE", 7).putExtra("CATEGORY_ID", 3) to
                listOf(ArticlesListActivity::class.java, "CATEGORY_ID" to 3, "TYPE" to 7),
            Intent().putExtra("TYPE", 8).putExtra("KEYWORD", "kural") to
                listOf(ArticlesListActivity::class.java, "KEYWORD" to "kural", "TYPE" to 8),
            Intent().putExtra("ARTICLE_ID", 6) to listOf(ArticleViewActivity::class.java, "ARTICLE_ID" to 6),
        )
        for ((extras, expected) in cases) {
            // IS_NOTIFICATION makes the home screen start the target named by the extras, for a
            // result.
            val home = home(extras.putExtra("IS_NOTIFICATION", true))
            val sent = shadowOf(home).nextStartedActivityForResult
            @Suppress("UNCHECKED_CAST")
            assertOpens(sent.intent, expected[0] as Class<*>, *(expected.drop(1) as List<Pair<String, Any>>).toTypedArray())
            val pager = home.findViewById<ViewPager2>(R.id.articles_home_view_pager)
            // The tabs are not built while the opened screen is in front.
            assertEquals(null, pager.adapter)
            // Back from the opened screen builds the tabs.
            shadowOf(home).receiveResult(sent.intent, 1001, Intent())
            idle()
            // Once the result comes back, all seven pages exist.
            assertEquals(7, pager.adapter!!.itemCount)
        }
    }

    @Test
    fun listShowsArticlesByTagPagedOnScroll() {
        val intent = Intent().putExtra("CATEGORY_ID", 1).putExtra("TYPE", 6)
        val list = Robolectric.buildActivity(ArticlesListActivity::class.java, intent).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.articles_home_list)
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(10, rv.adapter!!.itemCount)
        assertEquals("உயிர் எழுத்துகள் - ஓர் அறிமுகம்", texts(row(rv, 0))[0])
        val inserted = mutableListOf<Pair<Int, Int>>()
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted.add(positionStart to itemCount) }
        })
        rv.scrollToPosition(9)
        waitFor { rv.adapter!!.itemCount == 12 && rv.adapter!!.getItemViewType(11) == 11 }
        // The footer is inserted as one item at 10, then two rows are inserted at 10. The footer's
        // removal is a remove, so it is not listed here.
        assertEquals(listOf(10 to 1, 10 to 2), inserted) // the footer, then the page's rows in its place
        row(rv, 11).performClick()
        // Row 11, the last row of the second page, opens article 40.
        assertOpens(started(list), ArticleViewActivity::class.java, "ARTICLE_ID" to 40)
    }

    @Test
    fun listFiltersByCategoryKeywordOrAuthorAndClosesWhenEmptyOrItsFirstPageFails() {
        // This local helper builds a list screen and returns the first visible text of each row.
        fun titles(intent: Intent): List<String> {
            val list = Robolectric.buildActivity(ArticlesListActivity::class.java, intent).setup().get()
            val rv = list.findViewById<RecyclerView>(R.id.articles_home_list)
            waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
            return (0 until rv.adapter!!.itemCount).map { texts(row(rv, it))[0] }
        }
        val science = listOf("How plants make food", "The water cycle", "Simple machines")
        assertEquals(science, titles(Intent().putExtra("CATEGORY_ID", 4).putExtra("TYPE", 7)))
        // Category 4 and author 2 give the same three articles in the same order.
        assertEquals(science, titles(Intent().putExtra("AUTHOR_ID", 2).putExtra("TYPE", 9)))
        // A part of a word matches one article, and a Tamil keyword matches one article as well.
        assertEquals(listOf("The water cycle"), titles(Intent().putExtra("KEYWORD", "evaporat").putExtra("TYPE", 8)))
        assertEquals(listOf("சங்க காலப் புலவர்கள்"), titles(Intent().putExtra("KEYWORD", "புலவர்").putExtra("TYPE", 8)))

        withRequestsFailing {
            // While the trust store is broken, the first page of the TYPE 6 list fails.
            val failed = Robolectric.buildActivity(ArticlesListActivity::class.java, Intent().putExtra("TYPE", 6)).setup().get()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_message_ok_btn).performClick()
            idle()
            assertTrue(failed.isFinishing) // nothing to scroll, so no page would be asked for again
        }
        Robolectric.buildActivity(ArticlesListActivity::class.java,
            Intent().putExtra("KEYWORD", "nothing like this").putExtra("TYPE", 8)).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // A keyword with no match opens a dialog that says no articles were found.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("No Articles Found"))
    }

    @Test
    fun articleViewShowsTheArticleAndHandlesLikeTagsShareRelatedAndFontSize() {
        val view = Robolectric.buildActivity(ArticleViewActivity::class.java, Intent().putExtra("ARTICLE_ID", 1)).setup().get()
        val root = view.findViewById<LinearLayout>(R.id.article_view_root_layout)
        // The related list view is the part awaited before the article's texts are read.
        waitFor { root.findViewById<View>(R.id.view_article_view_related_rv) != null }
        val shown = texts(root)
        // The expected date is the day the test runs, formatted as dd/MM/yyyy.
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // Among the expected texts, "12" and "1" are the like and dislike counts before any tap.
        assertTrue(shown.toString(), shown.containsAll(listOf("உயிர் எழுத்துகள் - ஓர் அறிமுகம்", "க. அருண்மொழி", today,
            "குறில்", "அ, இ, உ, எ, ஒ ஆகிய ஐந்தும் குறில் எழுத்துகள்.", "உயிர் எழுத்து அட்டவணை (மாதிரிப் படம்)",
            "தேர்வுக் குறிப்புகள்", "தமிழ்", "12", "1")))
        assertTrue(root.findViewById<View>(R.id.view_article_view_image_img) != null)

        // Like: count +1, kept; then dislike is refused.
        view.findViewById<ImageView>(R.id.view_article_view_like_btn).performClick()
        assertEquals("13", view.findViewById<TextView>(R.id.view_article_view_like_text).text.toString())
        // The liked ids are stored joined by "~~", and article 1 must be among them.
        assertTrue(app.getLikedArticles()!!.split("~~").contains("1"))
        view.findViewById<ImageView>(R.id.view_article_view_dislike_btn).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("You have already liked this article"))
        // The refused dislike leaves its count at 1.
        assertEquals("1", view.findViewById<TextView>(R.id.view_article_view_dislike_text).text.toString())

        view.findViewById<TextView>(R.id.view_article_tag2_txt).performClick()
        assertOpens(started(view), ArticlesListActivity::class.java, "CATEGORY_ID" to 2, "TYPE" to 6)
        view.findViewById<View>(R.id.view_author_layout).performClick()
        assertOpens(started(view), ArticlesListActivity::class.java, "AUTHOR_ID" to 1, "TYPE" to 9)
        view.findViewById<ImageView>(R.id.view_article_view_share_img).performClick()
        // Share starts a chooser, and its EXTRA_INTENT carries the send intent with the article's
        // share link for id 1.
        val share = started(view).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://api.articles-app.example/articles-share/view?id=1", share.getStringExtra(Intent.EXTRA_TEXT))
        val related = view.findViewById<RecyclerView>(R.id.view_article_view_related_rv)
        assertTrue(related.adapter!!.itemCount > 0)
        row(related, 0).performClick()
        assertEquals(ArticleViewActivity::class.java.name, started(view).component!!.className)

        // Font size: each tap adds 2 sp, kept in the prefs, and the article is redrawn.
        val before = view.findViewById<TextView>(R.id.view_article_view_title_txt).textSize
        val menu = view.findViewById<Toolbar>(R.id.view_article_view_tool_bar).menu
        view.onOptionsItemSelected(menu.findItem(R.id.menu_article_view_text_size))
        assertEquals(2f, app.getArticleViewFontSize())
        val after = view.findViewById<TextView>(R.id.view_article_view_title_txt).textSize
        // textSize is in pixels, so 2 sp is 2 times scaledDensity. With a tolerance of 0.5 px,
        // this checks that the stored size of 2 was applied to the redrawn title.
        assertEquals(before + 2 * view.resources.displayMetrics.scaledDensity, after, 0.5f)
    }

    @Test
    fun favouriteIsKeptAcrossARestartAndShownInTheFavouritesTab() {
        val view = Robolectric.buildActivity(ArticleViewActivity::class.java, Intent().putExtra("ARTICLE_ID", 4)).setup().get()
        waitFor { view.findViewById<View>(R.id.view_article_view_like_btn) != null }
        val item = view.findViewById<Toolbar>(R.id.view_article_view_tool_bar).menu.findItem(R.id.menu_article_view_favourites)
        view.onOptionsItemSelected(item)
        // The favourites menu icon switches to favorite_selected once the article is marked.
        assertEquals(R.drawable.favorite_selected, shadowOf(item.icon).createdFromResId)

        app.favoriteArticles.clear() // a new process starts with nothing in memory
        val home = home()
        val favourites = page(home, 3, R.id.articles_favourites_list)
        // The favourites row shows the stored title and then the description.
        assertEquals(listOf("How plants make food", "Photosynthesis explained in simple steps."), texts(row(favourites, 0)))
        row(favourites, 0).performClick()
        assertOpens(started(home), ArticleViewActivity::class.java, "ARTICLE_ID" to 4)

        // Toggling again removes it from the stored favourites.
        view.onOptionsItemSelected(item)
        // Stored favourites begin with the id followed by "~~", so "4~~" missing means article 4
        // is gone.
        assertFalse(prefs.getString("PrefFavoriteArticles", "")!!.contains("4~~"))
    }

    @Test
    fun favouritesTabEmptiesWhenTheLastFavouriteIsRemovedElsewhere() {
        // commit writes synchronously, so the stored favourite, in the form
        // id~~title~~description~~image, is in the preferences before the home screen reads it.
        prefs.edit().putString("PrefFavoriteArticles", "4~~How plants make food~~Photosynthesis explained in simple steps.~~plants.png").commit()
        val home = Robolectric.buildActivity(ArticlesHomeActivity::class.java, Intent()).setup()
        val favourites = page(home.get(), 3, R.id.articles_favourites_list)
        // the article screen opened from the tab removes it; back on the tab
        home.pause().stop()
        app.favoriteArticles.clear()
        app.saveFavoriteArticles()
        home.start().resume()
        // After the saved favourites are emptied while the screen is stopped, the list view is
        // hidden when the screen comes back.
        assertEquals(View.GONE, favourites.visibility)
    }

    @Test
    fun whatIsAnsweredWhilePausedIsShownOnResume() {
        fun <T : Activity> whilePaused(controller: ActivityController<T>): T {
            controller.pause()
            // About a second of real time passes, with the looper run throughout, while the screen
            // is paused.
            repeat(50) { idle(); Thread.sleep(20) } // the answer comes while another screen is in front
            controller.resume()
            return controller.get()
        }
        val list = Robolectric.buildActivity(ArticlesListActivity::class.java, Intent().putExtra("CATEGORY_ID", 1).putExtra("TYPE", 6)).setup()
        val rv = list.get().findViewById<RecyclerView>(R.id.articles_home_list)
        waitFor { (rv.adapter?.itemCount ?: 0) == 10 }
        // Scrolling 3000 px goes past the tenth row, which asks for the next page just before the
        // pause.
        rv.scrollBy(0, 3000) // asks for the next page
        whilePaused(list)
        waitFor { rv.adapter!!.itemCount == 12 && rv.adapter!!.getItemViewType(11) == 11 }
        // The article screen is paused right after setup, while its content request is still open.
        val view = whilePaused(Robolectric.buildActivity(ArticleViewActivity::class.java, Intent().putExtra("ARTICLE_ID", 1)).setup())
        waitFor { view.findViewById<View>(R.id.view_article_view_like_btn) != null }
        val home = Robolectric.buildActivity(ArticlesHomeActivity::class.java, Intent()).setup()
        for ((tab, listId) in listOf(4 to R.id.fragment_articles_categories_list, 5 to R.id.fragment_articles_authors_list)) {
            home.get().findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(tab, false)
            idle()
            // The tab is selected and idled so its request starts, then paused and resumed, and
            // page waits for its list.
            page(whilePaused(home), tab, listId)
        }
        home.get().findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(6, false)
        idle()
        // The Tags page has no RecyclerView, so the wait is on the children of its root layout.
        val tags = whilePaused(home).supportFragmentManager.findFragmentByTag("f6")!!.requireView()
        waitFor { tags.findViewById<LinearLayout>(R.id.article_view_root_layout).childCount > 0 }
    }

    @Test
    fun audioRowPlaysInTheMiniPlayerFromTheSavedPosition() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media-cdn.example/audio-book/audio-1.wav"),
            ShadowMediaPlayer.MediaInfo(10_000, 0))
        // A saved position of 3000 ms for media id 501 is where playback should resume.
        app.setLastPlayedTiming(501, 3000)
        val home = home()
        val feed = page(home, 0, R.id.articles_home_list)
        val fragment = home.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
        val player = fragment.findViewById<View>(R.id.media_player_layout)
        val seek = fragment.findViewById<SeekBar>(R.id.media_player_seek_bar)
        val playPause = fragment.findViewById<ImageView>(R.id.media_player_icon_play_pause)
        assertEquals(View.GONE, player.visibility)

        // Row 1 is the first audio row, the first of the two type-15 rows.
        row(feed, 1).findViewById<ImageView>(R.id.view_articles_home_play_btn).performClick()
        idle()
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals("ஒலிக் கட்டுரை: திருக்குறள் ஓர் அறிமுகம்", fragment.findViewById<TextView>(R.id.article_home_media_player_title).text.toString())
        assertEquals(501, app.getCurrentMediaPlayerId())
        // The seek bar's maximum equals the media length of 10 000 ms.
        assertEquals(10_000, seek.max)
        assertEquals(R.drawable.ic_media_player_pause, shadowOf(playPause.drawable).createdFromResId)

        // Playback went on from the saved 3 s; each second the position is shown and saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After one second of looper time the position lies between 3000 and 5000, so playback
        // went on from the saved 3000 rather than from 0.
        assertTrue("${seek.progress}", seek.progress in 3000..5000)
        assertTrue(app.getLastPlayedTiming(501) in 3000..5000)

        fragment.findViewById<ImageView>(R.id.media_player_icon_play_back_speed).performClick()
        // One tap on the speed button stores a playback speed of 1.1.
        assertEquals(1.1f, app.getMediaPlayerPlayBackSpeed())

        playPause.performClick()
        assertEquals(R.drawable.ic_media_player_play, shadowOf(playPause.drawable).createdFromResId)
        playPause.performClick()
        assertEquals(R.drawable.ic_media_player_pause, shadowOf(playPause.drawable).createdFromResId)

        // At the end the position is reset and the next audio article is picked, not played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, app.getLastPlayedTiming(501))
        assertEquals("ஒலிக் கட்டுரை: தேர்வு நேர மேலாண்மை", fragment.findViewById<TextView>(R.id.article_home_media_player_title).text.toString())
        // The play icon shows that the next audio article was loaded but not started.
        assertEquals(R.drawable.ic_media_player_play, shadowOf(playPause.drawable).createdFromResId)

        fragment.findViewById<ImageView>(R.id.media_player_icon_close).performClick()
        assertEquals(View.GONE, player.visibility)
        // Closing the player clears the current media id to 0.
        assertEquals(0, app.getCurrentMediaPlayerId())
    }

    /** Gives the players made from now on that were given a source, oldest first. */
    private fun audioPlayers(preparationMs: Int): () -> List<ShadowMediaPlayer> {
        val made = mutableListOf<ShadowMediaPlayer>()
        // The create listener records the shadow of every player made from here on.
        ShadowMediaPlayer.setCreateListener { _, shadow -> made.add(shadow) }
        for (n in 1..2) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media-cdn.example/audio-book/audio-$n.wav"),
            ShadowMediaPlayer.MediaInfo(10_000, preparationMs))
        // A lambda is returned, so each call reads the players made so far. Players never given a
        // source are left out.
        return { made.filter { it.dataSource != null } }
    }

    private fun play(feed: RecyclerView, position: Int) {
        row(feed, position).findViewById<ImageView>(R.id.view_articles_home_play_btn).performClick()
        idle()
    }

    @Test
    fun audioGoesOnAfterACallPlaysTheNextRowAndGivesTheFocusBack() {
        val players = audioPlayers(0)
        val home = home()
        val feed = page(home, 0, R.id.articles_home_list)
        val fragment = home.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
        val audio = shadowOf(home.getSystemService(AudioManager::class.java))
        // This calls the listener of the last focus request directly, as the system would on a
        // focus change.
        fun focus(change: Int) = audio.lastAudioFocusRequest.listener.onAudioFocusChange(change)

        play(feed, 1)
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss pauses the current player, and the gain that follows resumes it.
        assertFalse(players().last().isReallyPlaying)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(players().last().isReallyPlaying)

        // Paused, then the other audio row: that one plays.
        fragment.findViewById<ImageView>(R.id.media_player_icon_play_pause).performClick()
        play(feed, 2)
        assertTrue(players().last().isReallyPlaying)

        fragment.findViewById<ImageView>(R.id.media_player_icon_close).performClick()
        // Closing the player abandons the same focus request it last made.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)

        // Played to the end, the player is gone: a duck that comes later does no harm.
        play(feed, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The duck reaches a listener whose player has finished, and the test passes if this
        // throws nothing.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    }

    @Test
    fun audioLeftOrFailingWhileItBuffersIsReleased() {
        // A preparation delay of 5000 ms keeps each player preparing while the test goes on.
        val players = audioPlayers(5000)
        val controller = Robolectric.buildActivity(ArticlesHomeActivity::class.java, Intent()).setup()
        val feed = page(controller.get(), 0, R.id.articles_home_list)
        val fragment = controller.get().supportFragmentManager.findFragmentByTag("f0")!!.requireView()

        play(feed, 1)
        play(feed, 2)
        // Starting row 2 while row 1 is still preparing releases the first player, which leaves it
        // in END.
        assertEquals(ShadowMediaPlayer.State.END, players()[0].state)

        // A source that fails before it plays is not tried again; the player closes.
        players()[1].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        // The failed source is not retried, so no third player with a source is made.
        assertEquals(2, players().size)
        assertEquals(View.GONE, fragment.findViewById<View>(R.id.media_player_layout).visibility)

        play(feed, 1)
        controller.pause().stop().destroy()
        // Destroying the screen while the latest player is preparing releases that player.
        assertEquals(ShadowMediaPlayer.State.END, players().last().state)
    }
}
