/*
 * Drives the home screen through Robolectric and checks where each tile, menu entry, carousel card
 * and dialog leads by reading the intents it starts. The screen is started with the launch intent
 * the package manager returns for the app. Each test builds its own LaunchActivity, through
 * launch() or through an ActivityController when it must recreate or stop the screen. Carousel
 * cards are ViewPager2 fragments reached through page(), which moves the pager and then finds the
 * card's fragment by the tag its adapter gives it. Taps that should reach a store page first
 * register a handler for that link through storeResolves().
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.currentaffairs.CurrentAffairsHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The home screen, started the way the launcher starts it, served by the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchActivityTest {
    /**
     * This is a getter rather than a stored value, so each read fetches the application
     * Robolectric set up for the running test. It is cast to the app's own class for methods such
     * as setLastStudy and adsRemoved.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    /**
     * Runs before every test, so server.ContentServer is started before any activity in these
     * tests is built.
     */
    @Before
    fun server() = server.ContentServer.start()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so the
     * returned screen is laid out and resumed. The launch intent makes it start the way the home
     * screen icon starts it.
     */
    private fun launch(): LaunchActivity = Robolectric.buildActivity(
        LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /**
     * Registers an activity with the package manager shadow for the market link of package [id],
     * so the app finds something to handle it. Tests that expect a store page call this before the
     * tap.
     */
    private fun storeResolves(id: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" } }
    )

    /**
     * Moves the pager to [position] without smooth scrolling, then takes the card's fragment by
     * the tag the fragment adapter gives it. That tag is "f" plus the item id, which here is the
     * position, so position 3 gives "f3".
     */
    private fun page(home: LaunchActivity, position: Int): View {
        home.findViewById<ViewPager2>(R.id.viewPagerLaunch).setCurrentItem(position, false)
        // The card's view is awaited before requireView is called, because requireView throws
        // while the fragment has no view.
        waitFor { home.supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        return home.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    /**
     * Reads a text view inside a card or screen as a String, so assertEquals compares it with
     * string literals rather than with a CharSequence.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun tilesAndMenuOpenEveryDestination() {
        // Each Triple pairs a view id with the screen its click must start and the CATEGORY extra
        // that intent must carry. The value -1 marks screens opened without that extra, which is
        // also the default getIntExtra returns when the extra is absent.
        val home = launch()
        listOf(
            Triple(R.id.launch_menu_articles, ArticlesHomeActivity::class.java, -1),
            Triple(R.id.launch_menu_articles_btn, CategoriesActivity::class.java, Menus.CATEGORY_ARTICLES.value),
            Triple(R.id.launch_settings_btn, ChooseExamActivity::class.java, -1),
            Triple(R.id.launch_search_edit, SearchActivity::class.java, -1),
            Triple(R.id.btnSearch, SearchActivity::class.java, -1),
            Triple(R.id.launch_menu_kattaya_tamil, KattayaTamilActivity::class.java, -1),
            Triple(R.id.launch_pothu_tamil_btn, CategoriesGeneralsLaunchActivity::class.java, Menus.CATEGORY_TAMIL_GENERAL.value),
            Triple(R.id.launch_pothu_arivu_btn, CategoriesGeneralsLaunchActivity::class.java, Menus.CATEGORY_TAMIL_GK.value),
            Triple(R.id.launch_vao_btn, CategoriesGeneralsLaunchActivity::class.java, Menus.CATEGORY_VAO.value),
            Triple(R.id.launch_tnpsc_syllabus_btn, CategoriesActivity::class.java, Menus.CATEGORY_SYLLABUS.value),
            Triple(R.id.launch_exams_btn, OnlineExamDetailActivity::class.java, -1),
            Triple(R.id.launch_curent_affairs_btn, CurrentAffairsHomeActivity::class.java, -1),
            Triple(R.id.launch_tnpscQP_btn, CategoriesActivity::class.java, Menus.CATEGORY_TNPSC_QP.value),
            Triple(R.id.launch_tnpscQP_experts_btn, TNPSCQPLaunchActivity::class.java, -1),
            Triple(R.id.launch_school_books_btn, CategoriesActivity::class.java, Menus.CATEGORY_SCHOOL_BOOKS.value),
            Triple(R.id.launch_year_book_btn_2021, YearBookActivity::class.java, -1),
            Triple(R.id.launch_sinthanaigal_btn, CategoriesActivity::class.java, Menus.CATEGORY_SNIPPETS.value),
            Triple(R.id.launch_more_apps_btn, PromotionalActivity::class.java, -1),
            Triple(R.id.launch_dictionary_promo_btn, DictionaryActivity::class.java, -1),
        ).forEach { (id, screen, category) ->
            home.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own click started.
            val next = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, next.component?.className)
            assertEquals(category, next.getIntExtra("CATEGORY", -1))
        }
        // The gk button opens the store page of another package, so that package's market link is
        // registered first.
        storeResolves("com.sylanix.apps.tamil.gk")
        home.findViewById<View>(R.id.launch_gk_btn).performClick()
        assertEquals("market://details?id=com.sylanix.apps.tamil.gk", shadowOf(home).nextStartedActivity.dataString)
        home.findViewById<View>(R.id.launch_privacy_policy_btn).performClick()
        assertEquals("http://www.appmaker.example/p/privacy-policy-tnpsc.html", shadowOf(home).nextStartedActivity.dataString)
        home.findViewById<View>(R.id.launch_facebook_btn).performClick()
        assertEquals("https://www.facebook.com/examplepage", shadowOf(home).nextStartedActivity.dataString)
        // Mail us wraps a mailto intent in a chooser, so the address is read from the chooser's
        // EXTRA_INTENT, with the @ percent-encoded as %40.
        home.findViewById<View>(R.id.launch_mail_us_btn).performClick()
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto:support%40mail.example", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
    }

    @Test
    fun bannerCarouselShowsTheLiveExamTheLatestAffairAndTheServersBanners() {
        val home = launch()
        // The assertions below need the carousel, so the test first waits for the pager to get its
        // adapter.
        waitFor { home.findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        // a live exam takes slot 0 (the stats page), the latest current affair follows; the server's Type2 is left out
        assertEquals(listOf(12, 11, 1, 4, 4, 4), home.bannerItems.map { it.bannerType })
        // Card 0 is the live exam card of type 12. Its title is awaited rather than read at once.
        val live = page(home, 0)
        waitFor { text(live, R.id.view_launch_banner_online_exam_title_txt) == "நேரலைத் தேர்வு - பொது அறிவு" }
        // One dot is visible for each banner item, out of the ten in dots: six items give six
        // visible dots.
        assertEquals(6, dots.count { home.findViewById<View>(it).visibility == View.VISIBLE })
        live.performClick()
        assertEquals(OnlineExamDetailActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // Card 1 is the current affair of type 11. Its tap must open the current affairs screen at
        // item 31.
        val affair = page(home, 1)
        waitFor { text(affair, R.id.view_launch_current_affairs_title_txt) == "மாதிரி: மாவட்ட நூலக வாரம் தொடக்கம்" }
        affair.performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(CurrentAffairsHomeActivity::class.java.name, it.component?.className)
            assertEquals(31, it.getIntExtra("CURRENT_AFFAIR_ID", -1))
        }
        // Card 2 is the server's type 1 notice. It reuses the live exam card's title view, and its
        // tap passes the notice page's address as notif_url.
        val notice = page(home, 2)
        assertEquals("மாதிரி அறிவிப்பு", text(notice, R.id.view_launch_banner_online_exam_title_txt))
        notice.performClick()
        assertEquals("https://cdn.example/pages/notice.html", shadowOf(home).nextStartedActivity.getStringExtra("notif_url"))
        page(home, 3).performClick() // Type4 id 6: current affairs
        assertEquals(CurrentAffairsHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun aCardThePagerDropsAndRecreatesKeepsItsContentAndItsTap() {
        val home = launch()
        waitFor { home.findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        // Card 1 is built once and its fragment is kept, so it can be compared with the fragment
        // made after the pager drops the card.
        page(home, 1)
        val first = home.supportFragmentManager.findFragmentByTag("f1")
        (2..5).forEach { page(home, it) } // swiped on to the last card: the pager drops card 1
        val affair = page(home, 1)
        // A different fragment object under tag f1 proves the card was rebuilt. The title and the
        // CURRENT_AFFAIR_ID 31 checked below therefore come from the rebuilt fragment.
        assertNotSame(first, home.supportFragmentManager.findFragmentByTag("f1"))
        waitFor { text(affair, R.id.view_launch_current_affairs_title_txt) == "மாதிரி: மாவட்ட நூலக வாரம் தொடக்கம்" }
        affair.performClick()
        assertEquals(31, shadowOf(home).nextStartedActivity.getIntExtra("CURRENT_AFFAIR_ID", -1))
    }

    @Test
    fun afterTheScreenTurnsTheCardsItBringsBackStillOpenTheirScreens() {
        // The controller is kept so that the same screen can be recreated, as a rotation does.
        val screen = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        waitFor { screen.get().findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        (1..3).forEach { page(screen.get(), it) }
        // recreate() destroys this instance and builds a new one, so home is a different
        // LaunchActivity from the one screen.get() returned before.
        val home = screen.recreate().get()
        waitFor { home.findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        page(home, 2).performClick()
        assertEquals("https://cdn.example/pages/notice.html", shadowOf(home).nextStartedActivity.getStringExtra("notif_url"))
        page(home, 3).performClick() // Type4 id 6, looked up by the card's position: current affairs
        assertEquals(CurrentAffairsHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        page(home, 1).performClick()
        assertEquals(CurrentAffairsHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun leavingBeforeTheCardsAnswersArriveLeavesTheAppRunning() {
        val screen = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        waitFor { screen.get().findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        val affair = page(screen.get(), 1)
        waitFor { text(affair, R.id.view_launch_current_affairs_title_txt) == "மாதிரி: மாவட்ட நூலக வாரம் தொடக்கம்" }
        screen.pause().stop().start() // back on home: the live exam and current affairs cards ask again
        screen.stop().destroy() // and the user leaves before the answers come
        // This test has no assertions: it passes if nothing throws. The sleep gives the pending
        // answers 1.5 seconds of real time to arrive, and idle() then runs whatever they posted to
        // the main looper after destroy.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Ids of the ten pager indicator dots, in order. The carousel test counts how many of them are
     * visible.
     */
    private val dots = listOf(
        R.id.pager_circle_1, R.id.pager_circle_2, R.id.pager_circle_3, R.id.pager_circle_4, R.id.pager_circle_5,
        R.id.pager_circle_6, R.id.pager_circle_7, R.id.pager_circle_8, R.id.pager_circle_9, R.id.pager_circle_10
    )

    @Test
    fun offlineTheCarouselStartsWithTheUsersStatsAndTheProgressStudyStored() {
        // Both the default network and the active network info are switched off, so the screen
        // finds no connection whichever of the two it checks.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Progress is stored per question file, keyed by the file's full path under
        // tnpsc-generals. The values 40 and 60 make the 100 answered questions, and 100 of 1999 is
        // about 0.050, shown as 5%.
        val generals = "${app.filesDir.absolutePath}/tnpsc-generals"
        app.getSharedPreferences("sylanix", 0).edit()
            .putInt("$generals/TamilGKData_data1_level1.json", 40).putInt("$generals/VAOData_data3_level10.json", 60).commit()
        val home = launch()
        waitFor { home.findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        // Offline, the carousel starts with the stats card of type 10 in place of the live exam
        // and current affair cards. From the type 1 card on, the types match the online list.
        assertEquals(listOf(10, 1, 4, 4, 4), home.bannerItems.map { it.bannerType })
        val stats = page(home, 0)
        // No name has been set, so the stats card shows this default name.
        assertEquals("THERE!", text(stats, R.id.view_launch_banner_user_name_txt))
        assertEquals("5%", text(stats, R.id.view_launch_banner_user_progress_txt)) // 100 of 1999 questions
        // No exam has been taken, so the last score shows a dash.
        assertEquals("-", text(stats, R.id.view_launch_banner_last_exam_score_txt))
    }

    @Test
    fun resumeOpensStudyOrPracticeAtTheSavedQuestion() {
        val home = launch()
        // With no saved study yet, the button shows an apology dialog instead of starting a
        // screen.
        home.findViewById<View>(R.id.launch_resume_study_btn).performClick()
        assertEquals("மன்னிக்கவும் !", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message_title_txt).text.toString())
        val file = "${app.filesDir.absolutePath}/tnpsc-generals/TamilGKData_data1_level2.json"
        // The saved study is one string split by ~~~~. The assertions show that its first field
        // picks the screen (1 for practice, 0 for study), the second is the file, the third is the
        // question number 7 and the fifth is the level 2.
        app.setLastStudy("1~~~~$file~~~~7~~~~20~~~~2~~~~வரலாறு~~~~-1~~~~0~~~~20")
        home.findViewById<View>(R.id.launch_resume_study_btn).performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(PracticeActivity::class.java.name, it.component?.className)
            assertEquals(file, it.getStringExtra("FILENAME"))
            assertEquals(7, it.getIntExtra("QUESTION_NUMBER", -1))
            assertEquals(2, it.getIntExtra("LEVEL", -1))
            assertTrue(it.getBooleanExtra("IS_CALL_FROM_RESUME_STUDY", false))
        }
        app.setLastStudy("0~~~~$file~~~~7~~~~20~~~~2~~~~வரலாறு~~~~-1~~~~0~~~~20")
        home.findViewById<View>(R.id.launch_resume_study_btn).performClick()
        shadowOf(home).nextStartedActivity.let {
            assertEquals(StudyActivity::class.java.name, it.component?.className)
            assertEquals(6, it.getIntExtra("QUESTION_NUMBER", -1)) // study reopens the question itself
        }
    }

    @Test
    fun theNameDialogSavesTheNameAndThePickedPhotoIsShownOnTheNextStart() {
        val home = launch()
        // The user image button first asks for a name. Proceeding saves the name and then starts
        // an image chooser for a result.
        home.findViewById<View>(R.id.launch_user_image_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.txtUserName).setText("Kavin")
        dialog.findViewById<Button>(R.id.btnProceed).performClick()
        assertEquals("Kavin", app.getUserNameBanner())
        assertTrue(app.isUserBannerNameSet())
        val picker = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // A 40 by 30 red PNG written to the cache directory is handed back as the chooser's
        // result.
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked image is saved as user.jpg in filesDir, and a fresh launch loads it into the
        // image button as a bitmap.
        assertTrue(File(app.filesDir, "user.jpg").isFile)
        assertTrue(launch().findViewById<ImageView>(R.id.launch_user_image_btn).drawable is BitmapDrawable)
    }

    @Test
    fun rateUsIsOfferedOnEveryThirdStartUntilRated() {
        // The rate prompt's store link must resolve before Rate now is tapped.
        storeResolves(app.packageName)
        // This is whatever dialog was the latest before any start; a new prompt must differ from
        // it.
        val before = ShadowDialog.getLatestDialog()
        launch()
        launch()
        // The first and second starts leave the latest dialog unchanged, so no prompt appeared.
        assertSame(before, ShadowDialog.getLatestDialog())
        val third = launch()
        val prompt = ShadowDialog.getLatestDialog()
        assertNotSame(before, prompt)
        prompt.findViewById<Button>(R.id.rateNowDialogBtn).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(third).nextStartedActivity.dataString)
        // After rating, starts four to six, which include the next third start, bring up no new
        // dialog.
        repeat(3) { launch() }
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }

    @Test
    fun rateUsFromTheMenuOpensTheStoreAndCountsAsRated() {
        storeResolves(app.packageName)
        val home = launch()
        home.findViewById<View>(R.id.launch_rate_us_btn).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("எங்களுக்கு உதவுங்கள்!", ask.findViewById<TextView>(R.id.titleDialogTxt).text.toString())
        // Confirming the menu's dialog opens the store page and stores PrefRateUsHasUserRated as
        // true.
        ask.findViewById<Button>(R.id.btn_dialog_ok).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(home).nextStartedActivity.dataString)
        assertTrue(app.getSharedPreferences("sylanix", 0).getBoolean("PrefRateUsHasUserRated", false))
    }

    @Test
    fun backAsksBeforeLeavingThenCloses() {
        val home = launch()
        // Back does not finish the screen at once. It shows the exit dialog, and the activity
        // keeps running until the dialog's OK button is tapped.
        home.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        assertTrue(exit.isShowing)
        assertFalse(home.isFinishing)
        exit.findViewById<Button>(R.id.dialog_exit_ok_btn).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun withTheStandInsNoAdLoadsNoPurchaseIsFoundAndHomeGoesOn() {
        val home = launch()
        waitFor { home.findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter != null }
        assertFalse(app.adsRemoved)
        // Current affairs is started for a result here. The test then hands back a result with
        // request code 1001, as the return from that screen.
        home.findViewById<View>(R.id.launch_curent_affairs_btn).performClick()
        // the child screen asks for an interstitial on its way back; none loaded, so the overlay goes
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, 1001, Intent())
        assertEquals(View.GONE, home.findViewById<View>(R.id.adLoadingLayout).visibility)
        // No purchase is found, so ads stay on, both in the app's flag and in the ADS_REMOVED
        // preference.
        assertFalse(app.getSharedPreferences("sylanix", 0).getBoolean("ADS_REMOVED", false))
    }
}
