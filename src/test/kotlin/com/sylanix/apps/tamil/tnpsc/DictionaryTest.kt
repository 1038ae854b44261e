/*
 * Robolectric tests for the dictionary: the word page, its share card, the overlay reached by
 * sharing text into the app, and the main screen's tabs, download and search. Most tests seed the
 * app through downloaded() instead of downloading; the two download tests start the content server
 * and wait for the real flow. The main looper is moved forward by hand with idle(), because
 * several steps, such as saving a favourite and building the share image, only happen after a
 * delay.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.DictionaryShareActivity
import com.sylanix.apps.tamil.tnpsc.dict.DictionaryShareOverlayActivity
import com.sylanix.apps.tamil.tnpsc.dict.DictionaryWordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    /** What a finished dictum.zip download leaves: the sample bundle's files in filesDir/zip. */
    private fun downloaded() {
        // copyTo without overwrite throws if a target file already exists, so each test calls this
        // at most once. The source path is relative to the working directory of the test run.
        File("stubs/data/zips/dictum").listFiles()!!.forEach { it.copyTo(File(app.filesDir, "zip/${it.name}")) }
        app.setFilesDownloaded()
        app.loadEnWordsData()
        app.loadTaWordsData()
    }

    private fun word(word: String) = Robolectric.buildActivity(DictionaryWordActivity::class.java,
        Intent(app, DictionaryWordActivity::class.java).putExtra("WORD", word)).setup().get()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Moves the main looper's clock forward by ms, running tasks posted with a delay that falls
     * due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun wordScreenShowsTheEntryAndSpeaksSharesAndKeepsIt() {
        downloaded()
        val screen = word("happy")
        val root = screen.window.decorView
        // The English headword is shown in upper case.
        assertEquals("HAPPY", root.text(R.id.titleEnWord))
        assertEquals("மகிழ்ச்சியான", root.text(R.id.titleTaWord))
        assertEquals("இன்பம் உணரும்", root.text(R.id.taMeaning))
        assertEquals("feeling pleasure", root.text(R.id.enMeaning))
        // Opening the page alone adds the word to history.
        assertTrue("happy" in app.historyWords)

        val synonyms = screen.findViewById<TextView>(R.id.synonymWords)
        (synonyms.text as Spanned).getSpans(0, synonyms.text.length, ClickableSpan::class.java)[0].onClick(synonyms)
        assertEquals("glad", shadowOf(screen).nextStartedActivity.getStringExtra("WORD"))

        screen.findViewById<View>(R.id.btnSpeak).performClick()
        // Speech uses the word as it was looked up, in lower case.
        assertEquals("happy", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        screen.findViewById<View>(R.id.favIcon).performClick()
        // The favourite is only saved once the delayed task has run.
        idle(1000)
        assertTrue("happy" in app.favoriteWords)

        screen.findViewById<View>(R.id.btnShare).performClick()
        // The share card is built from the intent the word page started.
        val card = Robolectric.buildActivity(DictionaryShareActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("HAPPY", card.window.decorView.text(R.id.titleEnWord))
        forgetFileProviderPaths()
        card.findViewById<View>(R.id.btnShare).performClick()
        // The send intent only appears after 1600 ms of looper time have passed.
        idle(1600)
        val send = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.loopj.android.http.fileProvider", image.authority)
        // The stream is a file-provider URI whose last segment names a non-empty file in the
        // card's cache directory.
        assertTrue(File(card.cacheDir, image.lastPathSegment!!).length() > 0)
    }

    @Test
    fun lookupIsEnglishForLatinLettersTamilOtherwiseAndUnknownWordsSaySo() {
        downloaded()
        val tamil = word("அமைதி").window.decorView
        // For a Tamil word the headings swap: titleEnWord holds the Tamil word and titleTaWord its
        // English meaning.
        assertEquals("அமைதி", tamil.text(R.id.titleEnWord))
        assertEquals("peace", tamil.text(R.id.titleTaWord))
        assertEquals("போரில்லா நிலை", tamil.text(R.id.taMeaning))
        // This entry's synonym line is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, tamil.findViewById<View>(R.id.synonymWords).visibility)

        val unknown = word("qwerty")
        // An unknown word brings up a message dialog on the word page.
        val message = ShadowDialog.getLatestDialog()
        assertEquals("மன்னிக்கவும்", message.findViewById<TextView>(R.id.dialog_message_title_txt).text)
        // the message set aside with back: the share card of the unknown word says so too
        message.cancel()
        unknown.findViewById<View>(R.id.btnShare).performClick()
        val card = Robolectric.buildActivity(DictionaryShareActivity::class.java, shadowOf(unknown).nextStartedActivity).setup().get()
        // The card shows no loading dialog for an unknown word, only its own message.
        assertFalse(ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing })
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_message_ok_btn).performClick()
        // Each message's OK finishes the screen that showed it: first the card, then the word
        // page.
        assertTrue(card.isFinishing)
        message.findViewById<Button>(R.id.dialog_message_ok_btn).performClick()
        assertTrue(unknown.isFinishing)
    }

    private fun share(text: String): DictionaryShareOverlayActivity {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // single() fails unless exactly one activity in this package handles a plain-text SEND.
        val target = app.packageManager.queryIntentActivities(send.setPackage(app.packageName), 0).single()
        assertEquals(DictionaryShareOverlayActivity::class.java.name, target.activityInfo.name)
        // The overlay is then built from that same intent.
        return Robolectric.buildActivity(DictionaryShareOverlayActivity::class.java, send).setup().get()
    }

    @Test
    fun sharedTextShowsItsMeaningInTheOverlay() {
        downloaded()
        // Surrounding spaces and mixed case still find happy.
        val overlay = share(" Happy ")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("HAPPY", dialog.text(R.id.titleEnWord))
        assertEquals("இன்பம் உணரும்", dialog.text(R.id.taMeaning))
        assertEquals("feeling pleasure", dialog.text(R.id.enMeaning))
        // Closing the dialog finishes the overlay activity.
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(overlay.isFinishing)
    }

    @Test
    fun overlayTamilWordsUnknownWordsAndMissingData() {
        share("happy")
        // Without downloaded data the overlay shows a fixed English message.
        assertEquals("Sorry!, Please Download the data in app and try again....",
            ShadowDialog.getLatestDialog().window!!.decorView.text(R.id.titleTypeWord))

        downloaded()
        share("அன்பு")
        val tamil = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("ஆழ்ந்த பாசம்", tamil.text(R.id.taMeaning))
        assertEquals("a strong feeling of care", tamil.text(R.id.enMeaning))
        // A Tamil lookup also leaves no loading dialog showing.
        assertFalse(ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing })

        share("qwerty")
        val unknown = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(unknown.text(R.id.titleTypeWord).startsWith("மன்னிக்கவும்!"))
        // For an unknown word the Tamil meaning line is GONE.
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.taMeaning).visibility)

        share("  ")
        // Blank text is treated like an unknown word.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.text(R.id.titleTypeWord).startsWith("மன்னிக்கவும்!"))
    }

    private fun dictionary() = Robolectric.buildActivity(DictionaryActivity::class.java,
        Intent(app, DictionaryActivity::class.java)).setup().get()

    /**
     * Each row must be a TextView, or the cast throws.
     */
    private fun ListView.rows() = (0 until adapter.count).map { (adapter.getView(it, null, this) as TextView).text.toString() }

    @Test
    fun firstUseDownloadsTheDictionaryThenShowsTodayAndBrowse() {
        // The server is started so the real download can run.
        server.ContentServer.start()
        val screen = Robolectric.buildActivity(DictionaryActivity::class.java, Intent(app, DictionaryActivity::class.java)).setup()
        waitFor { app.hasFilesDownloaded }
        // Runs whatever the download left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val main = screen.get()
        // The unpacked files land in filesDir/zip, the same place downloaded() copies to.
        assertTrue(File(app.filesDir, "zip/dict-h.json").exists())
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Today", "Browse", "Search", "Favourites"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        // Today's entry is picked by days since 2020 modulo 100, so day 250 uses index 50 of
        // today.json.
        val today = JSONArray(main.assets.open("today.json").bufferedReader().readText())
            .getJSONObject(Date().totalDaysSince2020() % 100)
        waitFor { main.findViewById<TextView>(R.id.titleEnWord)?.text.toString() == today.getString("word").uppercase() }
        val seeAlso = main.findViewById<TextView>(R.id.seeAlsoWords)
        (seeAlso.text as Spanned).getSpans(0, seeAlso.text.length, ClickableSpan::class.java)[0].onClick(seeAlso)
        // The first see-also link opens that word.
        assertEquals(today.getJSONArray("seeAlso").getString(0), shadowOf(main).nextStartedActivity.getStringExtra("WORD"))

        // Jumps to Browse without animation. Its list view only exists once the page has been
        // created, so the test waits for it.
        main.findViewById<ViewPager2>(R.id.viewPagerMain).setCurrentItem(1, false)
        waitFor { main.findViewById<ListView>(R.id.alphaWordList) != null }
        val letterA = main.findViewById<ListView>(R.id.alphaWordList)
        assertEquals(listOf("able", "angry"), letterA.rows())
        // A null row view is enough for the click listener; row 1 under A is angry.
        letterA.performItemClick(null, 1, 1)
        assertEquals("angry", shadowOf(main).nextStartedActivity.getStringExtra("WORD"))
    }

    @Test
    fun downloadFinishingWhileTheScreenIsAwayLoadsTheWordsOnReturn() {
        server.ContentServer.start()
        // Without setup() the activity is only resumed, not made visible, and the latest dialog is
        // the one the download shows.
        val screen = Robolectric.buildActivity(DictionaryActivity::class.java, Intent(app, DictionaryActivity::class.java)).create().start().resume()
        val download = ShadowDialog.getLatestDialog()
        // The screen is paused before the download dialog closes, so completion arrives while the
        // screen is away.
        screen.pause()
        waitFor { !download.isShowing }
        // Resuming after completion must still end with the downloaded flag set.
        screen.resume()
        waitFor { app.hasFilesDownloaded }
    }

    @Test
    fun searchMatchesPrefixesInEitherLanguageAndKeepsHistoryAndFavouritesNewestFirst() {
        downloaded()
        // Stored lists are separated by ~~. History shows in reverse stored order, so calm~~brave
        // lists brave, calm; favourites show in stored order.
        app.getSharedPreferences("sylanix", 0).edit().putString("PrefHistoryWords", "calm~~brave")
            .putString("PrefFavoriteWords", "sad~~joy").commit()
        val main = dictionary()
        main.findViewById<View>(R.id.btnSearchFAB).performClick()
        main.findViewById<View>(R.id.btnLaunchSearch).performClick()
        // Gives the search page's delayed setup time to run before the list is looked up.
        idle(1000)
        waitFor { main.findViewById<ListView>(R.id.searchWordsList) != null }
        val list = main.findViewById<ListView>(R.id.searchWordsList)
        assertEquals(listOf("brave", "calm"), list.rows())
        val search = main.findViewById<EditText>(R.id.searchText)
        search.setText("br")
        // The prefix br matches English words; the Tamil prefix below matches Tamil ones.
        assertEquals(listOf("brave", "bright"), list.rows())
        search.setText("அமை")
        assertEquals(listOf("அமைதி", "அமைச்சர்"), list.rows())
        search.setText("xq")
        search.setText("x")
        // A prefix with no matches (xq) followed by x must leave the list visible.
        assertEquals(View.VISIBLE, list.visibility)
        search.setText("a")
        // The test expects the single letter a to leave the history rows in place, so row 1 is
        // calm.
        list.performItemClick(null, 1, 1)
        assertEquals("calm", shadowOf(main).nextStartedActivity.getStringExtra("WORD"))
        // Opening calm moves it to the end of stored history, which is shown first.
        assertEquals("brave~~calm", app.getSharedPreferences("sylanix", 0).getString("PrefHistoryWords", null))

        main.findViewById<ViewPager2>(R.id.viewPagerMain).setCurrentItem(3, false)
        waitFor { main.findViewById<ListView>(R.id.favWordsList) != null }
        val favourites = main.findViewById<ListView>(R.id.favWordsList)
        assertEquals(listOf("sad", "joy"), favourites.rows())
        favourites.performItemClick(null, 1, 1)
        assertEquals("joy", shadowOf(main).nextStartedActivity.getStringExtra("WORD"))
        // Opening joy from the favourites moves it to the front of the stored list.
        assertEquals("joy~~sad", app.getSharedPreferences("sylanix", 0).getString("PrefFavoriteWords", null))
    }
}
