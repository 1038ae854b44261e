/*
 * Robolectric tests that drive the online exam flow: the exam list screen with its Online, Live
 * and Attended tabs, the exam screen, the result screen and the certificate screens. Each test
 * seeds TnpscApplication preferences, builds an activity with a Robolectric controller, clicks its
 * views, and reads the intent the activity started through shadowOf(...).nextStartedActivity. A
 * screen started that way is never launched on its own, so the test builds it from that captured
 * intent. The helpers are shared: tab() switches a pager page once the loading dialogs have
 * closed, takeExam() answers questions and confirms the submit, and dialogText() flattens the
 * newest dialog's visible text. idle() advances main-looper time for work that is posted with a
 * delay.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.tnpsc.dialog.CertificateDialog
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dialog.RankDialog
import com.sylanix.apps.tamil.tnpsc.dialog.SignInUUIDDialog
import com.sylanix.apps.tamil.tnpsc.fragment.ExamAttendedFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamLiveFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamOnlineFragment
import org.json.JSONObject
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
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OnlineExamsTest {
    /**
     * A getter rather than a stored value, so every access reads the application that Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    /**
     * The four answer radio buttons in screen order, so an answer number n from 1 to 4 maps to
     * index n - 1.
     */
    private val options = listOf(R.id.online_exam_option1_txt, R.id.online_exam_option2_txt,
        R.id.online_exam_option3_txt, R.id.online_exam_option4_txt)

    /**
     * server.ContentServer.start() runs before every test, so each test begins with it started.
     */
    @Before
    fun start() {
        server.ContentServer.start()
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within that span,
     * including tasks posted with a delay.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Shows page index of the detail pager and returns the ListView of the shown fragment of class
     * cls.
     */
    private fun <T : Fragment> tab(detail: OnlineExamDetailActivity, index: Int, cls: Class<T>): ListView {
        // both loads (onCreate and onResume) rebuild the pager when they answer: wait for them first
        waitFor { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        // smoothScroll is false, so the page changes at once and no scroll animation has to be
        // idled through.
        detail.findViewById<ViewPager2>(R.id.exam_detail_pager).setCurrentItem(index, false)
        waitFor { detail.supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        // Takes the last matching fragment, not the first, because a rebuilt pager can leave older
        // instances of the same class listed ahead of the current one.
        val fragment = detail.supportFragmentManager.fragments.last { cls.isInstance(it) && it.view != null }
        return fragment.requireView().findViewById(R.id.listViewOnlineExam)
    }

    private fun rowTexts(list: ListView, position: Int): String {
        // Builds a fresh row with no recycled view, so the text comes straight from the adapter's
        // data and not from whatever the list last laid out.
        val row = list.adapter.getView(position, null, list) as android.view.ViewGroup
        return (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text.toString() }
    }

    /** Takes the exam the intent names, answering the first questions with [answers] (1-4), and submits it. */
    private fun takeExam(intent: Intent, answers: List<Int>, markLast: Boolean = false): OnlineExamActivity {
        // setup() runs create, start and resume, so the exam screen is live when this returns.
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup().get()
        // The questions must be loaded before any option is clicked, or the clicks would hit an
        // empty screen.
        waitFor { exam.questionList.isNotEmpty() }
        for (answer in answers) {
            // Answers go one per question in list order, and each is followed by 800 ms of idling
            // so the work the click posts runs before the next answer.
            exam.findViewById<RadioButton>(options[answer - 1]).performClick()
            idle(800)
        }
        // The mark applies to the question on screen after the last answer, which is the first
        // question left unanswered.
        if (markLast) exam.findViewById<View>(R.id.online_exam_review_mark_btn).performClick()
        exam.findViewById<View>(R.id.online_exam_submit_btn).performClick()
        // Submitting opens a confirmation CustomDialog, and the newest dialog is that one.
        val confirm = ShadowDialog.getLatestDialog() as CustomDialog
        if (markLast) assertTrue(confirm.findViewById<TextView>(R.id.descDialogTxt).text.contains("marked some questions"))
        confirm.findViewById<Button>(R.id.btn_dialog_ok).performClick()
        return exam
    }

    @Test
    fun examsListShowsOnlineLiveAndLeavesOutTakenExams() {
        // Exam 101 is stored as already attended, so the Online tab must leave it out of the
        // server's three online exams.
        app.setStoreAttendedOnlineExams(1, JSONObject().put("examId", "101").put("examTitle", "t").put("examSubTitle", "s")
            .put("userScore", 1).put("totalScore", 6).toString())
        app.setNoOfAttendedOnlineExams(1)
        val detail = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()
        // The activity loads both lists; the counts here come straight from the server data,
        // before any filtering.
        waitFor { detail.examOnlineList.size == 3 && detail.examLiveList.size == 3 }
        val tabs = detail.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Online", "Live", "Attended"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val online = tab(detail, 0, ExamOnlineFragment::class.java)
        waitFor { online.adapter != null }
        // Three online exams minus attended exam 101 leaves 2 rows.
        assertEquals(2, online.adapter.count)
        assertEquals("General English Mock 1 | General English - Group 2 | Questions: 6 | Duration: 10", rowTexts(online, 0))
        val live = tab(detail, 1, ExamLiveFragment::class.java)
        waitFor { live.adapter != null }
        assertEquals(3, live.adapter.count)
        // Live rows carry a start time that changes from run to run, so only its label is checked.
        assertTrue(rowTexts(live, 0).contains("Exam Starting Time: "))
    }

    @Test
    fun onlineTabComingBackOfflineAfterTheLastExamShowsOnlyTheEmptyMessage() {
        // Exams 101 and 102 go into slots 1 and 2 as taken, so only exam 103 remains on the Online
        // tab.
        for ((slot, id) in listOf("101", "102").withIndex())
            app.setStoreAttendedOnlineExams(slot + 1, JSONObject().put("examId", id).toString())
        app.setNoOfAttendedOnlineExams(2)
        val controller = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup()
        val online = tab(controller.get(), 0, ExamOnlineFragment::class.java)
        waitFor { online.adapter != null }
        assertEquals(1, online.adapter.count)
        // The list screen is paused and stopped while exam 103 is taken, as if the user had left
        // it to take the exam.
        controller.pause().stop()
        takeExam(Intent(app, OnlineExamActivity::class.java).putExtra("examId", "103").putExtra("examTitle", "t"), listOf(1))
        // Both the default-network flag and the active network info are cleared, so any
        // connectivity check sees the device offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // On return every online exam has been taken and the device is offline, so the tab must
        // show only its empty message and no stale rows.
        controller.restart().start().resume()
        // The adapter may never be set on this path, so null counts as zero rows.
        assertEquals(0, online.adapter?.count ?: 0)
        assertEquals(View.VISIBLE, (online.parent as View).findViewById<View>(R.id.txtNoOnlineExam).visibility)
    }

    @Test
    fun onlineExamIsTakenScoredStoredAndTheResultOpens() {
        // Extras for a non-live, unposted exam of 6 questions lasting 10 minutes.
        val intent = Intent(app, OnlineExamActivity::class.java).putExtra("duration", 10).putExtra("isLive", false)
            .putExtra("isPostScore", false).putExtra("examId", "102").putExtra("examTitle", "General English Mock 1")
            .putExtra("examSubTitle", "General English - Group 2").putExtra("total_questions", "6")
        val before = app.getExamFontSize()
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup().get()
        waitFor { exam.questionList.size == 6 }
        // The question counter reads current/total, starting at question 1 of 6.
        assertEquals("1/6", exam.findViewById<TextView>(R.id.online_exam_question_flow_txt).text.toString())
        assertEquals(6, exam.findViewById<RecyclerView>(R.id.online_exam_nav_drawer_List).adapter!!.itemCount)
        // The timer text has the form minutes:two-digit seconds.
        assertTrue(exam.findViewById<TextView>(R.id.online_exam_timer_txt).text.matches(Regex("\\d+:\\d\\d")))
        exam.findViewById<View>(R.id.online_exam_font_resize_btn).performClick()
        // Each press of the font button raises the stored exam font size by 2.
        assertEquals(before + 2f, app.getExamFontSize())
        // The first screen is closed so that takeExam builds its own, fresh exam screen.
        exam.finish()

        // answers 3,2,4,1,2,3: five right, the last left unanswered and marked for review
        val taken = takeExam(intent, listOf(3, 2, 4, 1, 2), markLast = true)
        val result = shadowOf(taken).nextStartedActivity
        assertEquals(OnlineExamResultActivity::class.java.name, result.component!!.className)
        assertEquals(5, result.getIntExtra("userScore", -1))
        // 5 right out of 6 questions gives 5 / 6 × 100 = 83.33 percent, checked within 0.01.
        assertEquals(500f / 6, result.getFloatExtra("userScorePercentage", 0f), 0.01f)
        // The newest record sits at the slot equal to the stored count.
        val record = JSONObject(app.getStoreAttendedOnlineExams(app.getNoOfAttendedOnlineExams())!!)
        assertEquals("102", record.getString("examId"))
        assertEquals(5, record.getInt("userScore"))
        // The stored percentage is a string rounded to one decimal place: 83.33 becomes "83.3".
        assertEquals("83.3", record.getString("userScorePercentage"))
    }

    @Test
    fun offlineExamLeavesSubmitMarkOptionAndDrawerAlone() {
        // The network is cut before the exam screen is created, so the check made on opening
        // already sees it offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, Intent(app, OnlineExamActivity::class.java)
            .putExtra("examId", "102").putExtra("examTitle", "t")).setup().get()
        assertTrue(dialogText().startsWith("Internet Issue!"))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_message_ok_btn).performClick()
        // After the first dialog is dismissed, the submit, mark and option taps are each expected
        // to bring up the internet dialog again rather than act.
        for (id in listOf(R.id.online_exam_submit_btn, R.id.online_exam_review_mark_btn, R.id.online_exam_option1_txt))
            exam.findViewById<View>(id).performClick()
        // Opening the drawer without animation stands in for the end of a swipe.
        exam.findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).openDrawer(GravityCompat.START, false) // as a swipe ends
        idle(800)
        // The newest dialog is still the internet one, so none of the taps, and not the drawer
        // opening, led to a different dialog.
        assertTrue(dialogText().startsWith("Internet Issue!"))
    }

    @Test
    fun examsLongerThanAnHourCountAllTheirMinutes() {
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, Intent(app, OnlineExamActivity::class.java)
            .putExtra("examId", "102").putExtra("examTitle", "t").putExtra("duration", 90)).setup().get()
        waitFor { exam.questionList.isNotEmpty() }
        idle(1000)
        // After 1 second of a 90-minute exam the timer reads 89: and not a value wrapped at the
        // hour, so minutes past 60 are kept.
        assertTrue(exam.findViewById<TextView>(R.id.online_exam_timer_txt).text.startsWith("89:"))
        val result = Robolectric.buildActivity(OnlineExamResultActivity::class.java, Intent(app, OnlineExamResultActivity::class.java)
            .putExtra("examId", "102").putExtra("duration", 90).putExtra("examTimeTakeninMillis", 15 * 60000L)).setup().get()
        assertEquals("90:00", result.findViewById<TextView>(R.id.online_result_total_duration_txt).text.toString())
        assertEquals("75:00", result.findViewById<TextView>(R.id.online_result_time_taken_txt).text.toString())
    }

    /**
     * Walks the newest dialog's view tree depth first and joins, with " | ", the text of every
     * TextView that is itself visible. Buttons are TextViews, so their labels are included.
     */
    private fun dialogText(): String {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out.joinToString(" | ")
    }

    private fun tapLiveExam(list: ListView, id: Int) {
        // Finds the row whose item has the given _id. first() throws if no row has it.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as JSONObject).getInt("_id") == id }
        // The click is fired with a freshly built row view at that position, as the list would
        // pass a real one.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
    }

    @Test
    fun liveExamRegistersChecksTheServerClockAndPostsTheScore() {
        // A user id is set but there is no sign-in, so tapping the live exam first opens the
        // sign-in dialog.
        app.setUserId("live-candidate")
        val detail = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()
        waitFor { detail.examLiveList.size == 3 }
        val live = tab(detail, 1, ExamLiveFragment::class.java)
        waitFor { live.adapter != null }
        tapLiveExam(live, 201)
        val signIn = ShadowDialog.getLatestDialog() as SignInUUIDDialog
        signIn.findViewById<EditText>(R.id.txtUserName).setText("Kavin")
        signIn.findViewById<EditText>(R.id.txtUserLocation).setText("Madurai")
        signIn.findViewById<Button>(R.id.btnProceed).performClick()
        // Proceeding stores the sign-in and the location, then opens the disclaimer as a
        // CustomDialog.
        waitFor { ShadowDialog.getLatestDialog() is CustomDialog }
        assertTrue(app.isSignin())
        assertEquals("Madurai", app.getUserLocation())
        val disclaimer = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals(app.getString(R.string.disclaimer), disclaimer.findViewById<TextView>(R.id.titleDialogTxt).text.toString())
        disclaimer.findViewById<Button>(R.id.btn_dialog_ok).performClick()
        // Accepting the disclaimer starts the exam as live, with its score to be posted.
        val examIntent = shadowOf(detail).nextStartedActivity
        assertTrue(examIntent.getBooleanExtra("isLive", false) && examIntent.getBooleanExtra("isPostScore", false))
        val exam = takeExam(examIntent, listOf(2, 3, 2, 1, 1))
        // The score-submitted flag for exam 201 becomes true only once the posting has been
        // answered.
        waitFor { app.getScoreSubmittedOfExamId("201") }
        val record = JSONObject(app.getStoreAttendedLiveExams(app.getNoOfAttendedLiveExams())!!)
        // The five answers given score 10, and the record is kept among the live exams.
        assertEquals(10, record.getInt("userScore"))
        assertTrue(record.getBoolean("isLive"))
        assertEquals(OnlineExamResultActivity::class.java.name, shadowOf(exam).nextStartedActivity.component!!.className)
    }

    @Test
    fun liveExamOpensOnlyInsideItsWindowAndCancelStillShowsTheResult() {
        for ((slot, id) in listOf("101", "102").withIndex())
            app.setStoreAttendedOnlineExams(slot + 1, JSONObject().put("examId", id).toString())
        app.setNoOfAttendedOnlineExams(2)
        app.setUserId("window-candidate")
        // Already signed in, so no sign-in dialog comes between the tap and the next step.
        app.setSignIn(true)
        val detail = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()
        waitFor { detail.examLiveList.size == 3 }
        val live = tab(detail, 1, ExamLiveFragment::class.java)
        waitFor { live.adapter != null }
        // Exams 202 and 203 each answer with a message dialog instead of opening, one for an exam
        // not yet started and one for a started exam.
        tapLiveExam(live, 202)
        waitFor { dialogText().contains("The exam will start by ") }
        tapLiveExam(live, 203)
        waitFor { dialogText().contains("Live Exam Started !") }
        tapLiveExam(live, 201)
        waitFor { ShadowDialog.getLatestDialog() is CustomDialog }
        // Cancelling the disclaimer still starts exam 201, but with isPostScore false.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_dialog_cancel).performClick()
        val examIntent = shadowOf(detail).nextStartedActivity
        assertTrue(examIntent.getBooleanExtra("isLive", false) && !examIntent.getBooleanExtra("isPostScore", true))
        val exam = takeExam(examIntent, listOf(1))
        val resultIntent = shadowOf(exam).nextStartedActivity
        assertEquals(OnlineExamResultActivity::class.java.name, resultIntent.component!!.className)
        // Because the score was not to be posted, the submitted flag for 201 stays false.
        assertTrue(!app.getScoreSubmittedOfExamId("201"))
        // 16 minutes later, from the same result screen, the exam is taken again: the online records stay
        resultIntent.putExtra("examFinishedTime", System.currentTimeMillis() - 16 * 60000)
        val result = Robolectric.buildActivity(OnlineExamResultActivity::class.java, resultIntent).setup().get()
        result.findViewById<View>(R.id.online_result_re_exam_btn).performClick()
        takeExam(shadowOf(result).nextStartedActivity, listOf(1))
        assertEquals(listOf("101", "102"), (1..app.getNoOfAttendedOnlineExams()).map { JSONObject(app.getStoreAttendedOnlineExams(it)!!).getString("examId") })
    }

    /**
     * A result intent for live exam 203 with 2 of 3 marks. The percentage and the minutes since
     * finishing vary per test; the three user answers are fed to the review screen.
     */
    private fun resultIntent(percentage: Float, finishedMinutesAgo: Long) = Intent(app, OnlineExamResultActivity::class.java)
        .putExtra("examId", "203").putExtra("examTitle", "நேரலைத் தேர்வு - அறிவியல்").putExtra("isLive", true)
        .putExtra("totalScore", 3).putExtra("userScore", 2).putExtra("userScorePercentage", percentage)
        .putExtra("examFinishedTime", System.currentTimeMillis() - finishedMinutesAgo * 60000).putExtra("total_questions", "3")
        .putExtra("duration", 10).putExtra("examTimeTakeninMillis", 480000L)
        .putExtra("USER_ANSWER_LIST", arrayOf("ஒளிச்சேர்க்கை", "100°C", "மூளை"))

    @Test
    fun resultShowsScoreReviewRankTopScorersAndTheLiveCertificate() {
        app.setSignIn(true)
        app.setFireBaseUserId("rank-candidate")
        app.setUserName("Meena")
        app.setUserLocation("Salem")
        // 200 / 3 = 66.67 percent, with the exam finished 16 minutes ago.
        val result = Robolectric.buildActivity(OnlineExamResultActivity::class.java, resultIntent(200f / 3, 16)).setup().get()
        waitFor { result.findViewById<View>(R.id.online_exam_result_scroll).visibility == View.VISIBLE }
        fun text(id: Int) = result.findViewById<TextView>(id).text.toString()
        // The expected values are 2 of 3 marks, 3 questions, 2 right and 1 wrong, 66.67 shown as
        // "66.7", a duration of 10:00, and 10 minus the 8 minutes in the extra giving 2:00.
        assertEquals(listOf("2", "3", "3", "2", "1", "66.7", "10:00", "2:00"), listOf(R.id.online_result_total_marks_secured_txt,
            R.id.online_result_total_marks_txt, R.id.online_result_total_question_txt, R.id.online_result_no_of_right_answers_txt,
            R.id.online_result_no_of_wrong_answers_txt, R.id.online_result_total_percentage_txt, R.id.online_result_total_duration_txt,
            R.id.online_result_time_taken_txt).map { text(it) })
        // Opening the result stores its rounded percentage as the last exam score.
        assertEquals(66.7f, app.getLastExamScore())
        result.findViewById<View>(R.id.online_result_review_btn).performClick()
        val review = shadowOf(result).nextStartedActivity
        assertTrue(review.getBooleanExtra("isReview", false))
        assertEquals("மூளை", review.getStringArrayExtra("userAnswerList")!![2])

        // The first call finds no posted score and asks through a dialog; its OK button posts the
        // score.
        result.generateCertificateProcess(null)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_dialog_ok).performClick()
        waitFor { app.getScoreSubmittedOfExamId("203") }
        // With the score posted, the second call reaches the rank dialog.
        result.generateCertificateProcess(null)
        waitFor { ShadowDialog.getLatestDialog() is RankDialog }
        val rank = ShadowDialog.getLatestDialog() as RankDialog
        assertEquals("1", app.getRankOfExamId("203"))
        // The sole candidate is rank 1 and the only top scorer.
        assertEquals(1, rank.findViewById<ListView>(R.id.topScorersListView).adapter.count)
        rank.findViewById<Button>(R.id.btnGetCertificateRank).performClick()
        val choice = ShadowDialog.getLatestDialog() as CertificateDialog
        choice.findViewById<Button>(R.id.btnCertificateEnglish).performClick()
        val certificate = shadowOf(result).nextStartedActivity
        assertEquals(LiveCertificateActivity::class.java.name, certificate.component!!.className)
        assertEquals("1", certificate.getStringExtra("RANK"))
        assertEquals("Meena", certificate.getStringExtra("PERSONE_NAME"))
    }

    @Test
    fun certificateNeedsSixtyPercentAndLiveReExamWaitsFifteenMinutes() {
        // 59.9 is below the 60 needed for a certificate, and the exam finished only 1 minute ago.
        val low = Robolectric.buildActivity(OnlineExamResultActivity::class.java, resultIntent(59.9f, 1)).setup().get()
        low.generateCertificateProcess(null)
        assertTrue(dialogText().contains("60 and above"))
        low.findViewById<View>(R.id.online_result_re_exam_btn).performClick()
        // A live re-exam within the 15 minutes is refused with a wait message.
        assertTrue(dialogText().contains("Please wait to finish the online live exam"))
        low.displayOverAllRank(low.findViewById(R.id.online_result_review_btn)) // no score posted: the server refuses
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        waitFor { dialogText().contains("Something went wrong") }
        // The loading dialog is shown while the request runs and is gone once the error is shown.
        assertTrue(ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing })
        app.setRankStored("203") // a rank stored before is asked for again, and refused the same way
        low.displayOverAllRank(low.findViewById(R.id.online_result_review_btn))
        waitFor { ShadowDialog.getLatestDialog() !is LoadingDialog }
        assertTrue(dialogText().contains("Something went wrong"))
        // With 16 minutes gone the re-exam starts, carrying the exam's question count.
        val later = Robolectric.buildActivity(OnlineExamResultActivity::class.java, resultIntent(59.9f, 16)).setup().get()
        later.findViewById<View>(R.id.online_result_re_exam_btn).performClick()
        val reExam = shadowOf(later).nextStartedActivity
        assertTrue(reExam.getBooleanExtra("isReExam", false))
        assertEquals("3", reExam.getStringExtra("total_questions"))
    }

    @Test
    fun certificatesInTamilAndEnglishAreSharedAsPng() {
        val extras = Intent().putExtra("examTitle", "General English Mock 1").putExtra("PERCENTAGE", "83.3")
            .putExtra("PERSONE_NAME", "Kavin").putExtra("CITY_NAME", "Madurai").putExtra("RANK", "2").putExtra("RANKOF", "7")
        // CERTIFICATE_LANGUAGE true gives the Tamil title.
        val tamil = Robolectric.buildActivity(CertificateActivity::class.java, Intent(extras).putExtra("CERTIFICATE_LANGUAGE", true)).setup().get()
        assertEquals(app.getString(R.string.certificate_title_tamil), tamil.findViewById<TextView>(R.id.certificate_title).text.toString())
        assertEquals("83.3%", tamil.findViewById<TextView>(R.id.certificate_store).text.toString())
        // The date-and-place line ends with " - " followed by CITY_NAME.
        assertTrue(tamil.findViewById<TextView>(R.id.certificate_date_place).text.endsWith(" - Madurai"))
        // Lets the work posted during setup run before the certificate view is captured for
        // sharing.
        idle(100)
        forgetFileProviderPaths()
        tamil.shareOnlineCertificate(tamil.findViewById(R.id.contentLayout))
        val share = shadowOf(tamil).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The shared image is offered through a FileProvider uri under this authority.
        assertEquals("com.loopj.android.http.fileProvider", uri.authority)
        // The uri's last segment names a file in the cache directory, and that file must not be
        // empty.
        assertTrue(java.io.File(tamil.cacheDir, uri.lastPathSegment!!).length() > 0)

        val english = Robolectric.buildActivity(LiveCertificateActivity::class.java, Intent(extras).putExtra("CERTIFICATE_LANGUAGE", false)).setup().get()
        // The English description takes RANKOF as the participant count and RANK as the rank.
        assertEquals("Among 7 participants, secured rank 2 in this live exam.",
            english.findViewById<TextView>(R.id.certificate_description2).text.toString())
        val liveTamil = Robolectric.buildActivity(LiveCertificateActivity::class.java, Intent(extras)).setup().get()
        // With no language extra given, the description still carries the participant count 7.
        assertTrue(liveTamil.findViewById<TextView>(R.id.certificate_description2).text.contains(" 7 "))
    }

    private fun tapAttended(detail: OnlineExamDetailActivity): Intent {
        // Opens the Attended tab and clicks its first row.
        val attended = tab(detail, 2, ExamAttendedFragment::class.java)
        waitFor { attended.adapter != null }
        val row = attended.adapter.getView(0, null, attended)
        attended.performItemClick(row, 0, 0)
        val anim = row.animation
        val now = AnimationUtils.currentAnimationTimeMillis()
        // the row's click animation (one reversed repeat) is run to its end, as drawing would
        for (step in 0..3) anim.getTransformation(now + step * 10000L, Transformation())
        // Runs the work posted once the animation ends, which starts the next screen.
        idle(10)
        return shadowOf(detail).nextStartedActivity
    }

    @Test
    fun aCommaDecimalLocaleOpensTheResultAndTheAttendedRecord() {
        val locale = Locale.getDefault()
        // The German locale writes decimals with a comma, as in 83,3.
        Locale.setDefault(Locale.GERMANY)
        try {
            val exam = takeExam(Intent(app, OnlineExamActivity::class.java).putExtra("examId", "102").putExtra("examTitle", "t")
                .putExtra("examSubTitle", "s").putExtra("total_questions", "6"), listOf(3, 2, 4, 1, 2))
            // The result is opened twice, once from the exam's own intent and once from the stored
            // attended record, and both must read the percentage under this locale.
            for (opened in listOf(shadowOf(exam).nextStartedActivity,
                    tapAttended(Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()))) {
                val result = Robolectric.buildActivity(OnlineExamResultActivity::class.java, opened).setup().get()
                assertEquals("83,3", result.findViewById<TextView>(R.id.online_result_total_percentage_txt).text.toString())
            }
            // The stored last score is still 83.3, whatever the locale.
            assertEquals(83.3f, app.getLastExamScore())
        } finally {
            // The default locale is restored even if an assertion fails, so later tests keep their
            // locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun attendedExamOpensInTheResultScreenWithItsAnswers() {
        // A stored attended record of two questions, one of them answered right, with a duration
        // of 8 minutes and 300000 ms, which is 5 minutes, in the time field.
        val record = JSONObject().put("QuestionList", org.json.JSONArray(listOf("q1", "q2"))).put("actualAnswerList", org.json.JSONArray(listOf("a", "b")))
            .put("userAnswerList", org.json.JSONArray(listOf("a", "c"))).put("markList", org.json.JSONArray(listOf(1, 1))).put("examId", "103")
            .put("totalScore", 2).put("userScore", 1).put("userScorePercentage", "50").put("examTitle", "தமிழ் இலக்கணப் பயிற்சி")
            .put("examSubTitle", "பொதுத் தமிழ் - எழுத்துகள்").put("examFinishedTime", "1700000000000").put("isLive", false)
            .put("duration", 8).put("total_questions", "2").put("examTimeTakeninMillis", 300000L)
        app.setStoreAttendedOnlineExams(1, record.toString())
        app.setNoOfAttendedOnlineExams(1)
        val detail = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()
        val attended = tab(detail, 2, ExamAttendedFragment::class.java)
        waitFor { attended.adapter != null }
        // The row shows title, subtitle and score as userScore / totalScore.
        assertEquals("தமிழ் இலக்கணப் பயிற்சி | பொதுத் தமிழ் - எழுத்துகள் | 1 / 2", rowTexts(attended, 0))
        val opened = tapAttended(detail)
        assertEquals(OnlineExamResultActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("a", "c"), opened.getStringArrayExtra("USER_ANSWER_LIST")!!.toList())
        val result = Robolectric.buildActivity(OnlineExamResultActivity::class.java, opened).setup().get()
        waitFor { result.findViewById<View>(R.id.online_exam_result_scroll).visibility == View.VISIBLE }
        assertEquals("50", result.findViewById<TextView>(R.id.online_result_total_percentage_txt).text.toString())
        // 8 minutes minus 5 gives 3:00.
        assertEquals("3:00", result.findViewById<TextView>(R.id.online_result_time_taken_txt).text.toString())
    }
}
