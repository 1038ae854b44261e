/*
 * Drives the screens reached from home in Robolectric: the HTML page, the promo list, the exam
 * settings, the daily quote and search. Each test builds an activity with setup(), then acts on
 * its views or on the latest dialog. It then checks view text, values saved on TnpscApplication,
 * or the Intent the screen starts next. Preferences and the downloaded question file are written
 * before the activity is built, because the screen reads them while it is being set up.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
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
import java.io.File

/** The screens the home screen opens: HTML page, more apps, settings, search. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    /**
     * A getter rather than a stored value, so each access returns the application of the current
     * test; the cast requires the test application to be TnpscApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    /**
     * ContentServer is started before every test, so each screen finds it running from its first
     * frame.
     */
    @Before
    fun server() = server.ContentServer.start()

    /**
     * With a null extra the Intent carries no extras at all, which is how the sorry-dialog test
     * builds a page with no address.
     */
    private fun html(extra: String?, value: String?) = Robolectric.buildActivity(
        HTMLActivity::class.java, Intent(app, HTMLActivity::class.java).apply { if (extra != null) putExtra(extra, value) }
    ).setup().get()

    @Test
    fun htmlPageShowsABundledPageOrAUrl() {
        val bundled = html("HTML_URL", "articles_1/1.html")
        // A relative HTML_URL is loaded from the bundled assets under htm, so "articles_1/1.html"
        // becomes the android_asset URL checked here.
        assertEquals("file:///android_asset/htm/articles_1/1.html", shadowOf(bundled.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // A notif_url value that is already a full address is loaded unchanged.
        val web = html("notif_url", "https://cdn.example/pages/notice.html")
        assertEquals("https://cdn.example/pages/notice.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun htmlPageWithoutAnAddressSaysSorryAndCloses() {
        val page = html(null, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("மன்னிக்கவும்", dialog.findViewById<TextView>(R.id.titleDialogTxt).text.toString())
        // The dialog's maybe button is the one that finishes the page, which the isFinishing check
        // confirms.
        dialog.findViewById<Button>(R.id.maybeDialogBtn).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun moreAppsListsThePromoAppsAndOpensTheirStorePage() {
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
        val list = promo.findViewById<ListView>(R.id.list_promotional)
        // The list's adapter is attached later than setup(), so the test waits for it before
        // counting rows.
        waitFor { list.adapter != null }
        // Position 0 is a section title, so position 1 is the first app row, and that row is both
        // read and clicked below.
        assertEquals(6, list.adapter.count) // two section titles, four apps
        assertEquals("மாதிரி வினாடி வினா", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.appTitle).text.toString())
        // Registers a handler for the store intent of that package, so the market URI has
        // somewhere to resolve in the test package manager before the row is clicked.
        storeResolves("org.example.sample.quiz")
        shadowOf(list).performItemClick(1)
        assertEquals("market://details?id=org.example.sample.quiz", shadowOf(promo).nextStartedActivity.dataString)
    }

    @Test
    fun settingsSaveTheNameAndTheExamsThenGoBackHome() {
        val settings = Robolectric.buildActivity(ChooseExamActivity::class.java).setup().get()
        // With no saved name, the settings screen shows this default text.
        assertEquals("THERE", settings.findViewById<TextView>(R.id.choose_exam_user_name_txt).text.toString())
        settings.findViewById<View>(R.id.choose_exam_user_name_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.txtUserName).setText("Kavin")
        dialog.findViewById<Button>(R.id.btnProceed).performClick()
        assertEquals("Kavin", settings.findViewById<TextView>(R.id.choose_exam_user_name_txt).text.toString())
        assertEquals("Kavin", app.getUserNameBanner())
        settings.findViewById<CheckBox>(R.id.checkBoxGroup2).isChecked = true
        settings.findViewById<CheckBox>(R.id.checkBoxVAO).isChecked = true
        val save = ArrayList<View>()
        // The save button is looked up by its visible text, and single() fails if that text is on
        // no view or on more than one.
        settings.window.decorView.findViewsWithText(save, "சேமி (Save)", View.FIND_VIEWS_WITH_TEXT)
        save.single().performClick()
        // The exams are stored as a JSON object keyed "1" to "5"; ticking Group 2 and VAO turns
        // keys 2 and 5 true and leaves the other three false.
        assertEquals("{\"1\":false,\"2\":true,\"3\":false,\"4\":false,\"5\":true}", app.getSelectedTnpscExams())
        val home = shadowOf(settings).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, home.component?.className)
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks only that bit, so any other flags the screen
        // adds do not break the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun theDailyQuoteStartsAgainAfterTheLastOne() {
        // Seeds the flag in the "sylanix" preferences directly, before QuotesActivity is built and
        // reads it.
        app.getSharedPreferences("sylanix", 0).edit().putBoolean("IS_INSTALL_DATE_RECEIVED", true).commit()
        // The last shown quote is set to the final index of R.array.quotes. The due quote wraps
        // around, so the expected text is the first entry.
        app.setLastQuoteCount(app.resources.getStringArray(R.array.quotes).size - 1)
        app.setLastQuoteDate("01-01-2000") // a day before today: the next quote is due
        val quotes = Robolectric.buildActivity(QuotesActivity::class.java).setup().get()
        assertEquals("\"கற்க கசடறக் கற்பவை கற்றபின் நிற்க அதற்குத் தக\"", quotes.findViewById<TextView>(R.id.txtQuotesMessage).text.toString())
    }

    /**
     * Builds a fresh search screen for each query, types the query and presses search, so each
     * call starts with no earlier results.
     */
    private fun search(query: String): SearchActivity {
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.txtSearch).setText(query)
        screen.findViewById<View>(R.id.btnSearch).performClick()
        return screen
    }

    private fun rows(screen: SearchActivity): List<View> {
        val container = screen.findViewById<LinearLayout>(R.id.search_result_container)
        // Returns every child of the result container, including the section header rows as well
        // as the matches.
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.txtSearchResultsTitle).text.toString()

    @Test
    fun searchFindsDownloadedQuestionsAndBundledArticlesAndOpensThem() {
        // The file goes under tnpsc-generals in filesDir. The CATEGORY asserted below is
        // CATEGORY_VAO for this VAOData file.
        val file = File(app.filesDir, "tnpsc-generals/VAOData_data1_level1.json")
        file.parentFile!!.mkdirs()
        file.writeText("""{"data":[{"question":"கிராம நிர்வாக அலுவலர் யார்?"},{"question":"தமிழ்நாட்டின் தலைநகரம் எது?"}]}""")
        val questions = search("தலைநகரம்")
        // Only the second question contains the query, so the result is one header row followed by
        // that question.
        assertEquals(listOf("கேள்விகள் ", "தமிழ்நாட்டின் தலைநகரம் எது?"), rows(questions).map { title(it) })
        rows(questions)[1].performClick()
        shadowOf(questions).nextStartedActivity.let {
            assertEquals(StudyActivity::class.java.name, it.component?.className)
            assertEquals(file.absolutePath, it.getStringExtra("FILENAME"))
            // QUESTION_NUMBER is the match's zero-based position in the data array: the second
            // entry gives 1.
            assertEquals(1, it.getIntExtra("QUESTION_NUMBER", -1))
            assertEquals(Menus.CATEGORY_VAO.value, it.getIntExtra("CATEGORY", -1))
        }
        // The query is not a substring of the title shown for the match, so article matching is
        // not a plain substring test on that title.
        val articles = search("இலக்கணம் பகுதியின் 12")
        assertEquals(listOf(app.getString(R.string.tnpsc_articles), "இலக்கணம் – பாடம் 12"), rows(articles).map { title(it) })
        rows(articles)[1].performClick()
        // The article opens with the same relative HTML_URL form that HTMLActivity resolves
        // against the bundled assets.
        assertEquals("articles_1/12.html", shadowOf(articles).nextStartedActivity.getStringExtra("HTML_URL"))
    }

    @Test
    fun searchSaysSoWhenTheQueryIsTooShortOrNothingMatches() {
        // A two-letter query is rejected with a dialog, and the default text stays visible because
        // no search ran.
        val short = search("ab")
        assertEquals("Search!", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message_title_txt).text.toString())
        assertEquals(View.VISIBLE, short.findViewById<View>(R.id.search_default_text).visibility)
        // A query long enough to run but matching nothing gets a different dialog title.
        search("zzzz")
        assertEquals("Results Not Found!", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message_title_txt).text.toString())
    }

    /**
     * Adds a ResolveInfo to Robolectric's package manager for the market details URI of the given
     * id.
     */
    private fun storeResolves(id: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" } }
    )
}
