/*
 * Runs a timed multiple-choice exam read from the JSON file filesDir/tnpscQPExperts/<id>.json. In
 * review mode it instead shows a finished paper with the right answer, the user's answer and the
 * explanation. onCreate reads the intent extras and wires the buttons and drawer, then parses the
 * local file or offers a download. Parsing fills the question, answer and status lists, shows a
 * question and starts a CountDownTimer. Page display and interstitial ad loading meet in
 * handleFirstTimeLoading, which acts only once the page is parsed and the ad load has settled.
 * Answers (userAnswerList) and statuses (reviewList) share the index currentQuestion;
 * submitAnswers and showResults turn them into a score and open QuestionPaperResultActivity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.models.QuestionPaper

import java.io.File

import kotlinx.android.synthetic.main.activity_tnpsc_experts_qp_exam.*

import org.json.JSONArray

class TnpscExpertsQPExamActivity : AppCompatActivity() {

    /**
     * Parsed questions in file order; every per-question array and list is indexed the same way.
     */
    private lateinit var questionPaperList: ArrayList<QuestionPaper>
    /**
     * Status per question: 0 not answered, 1 answered, 5 marked for review. The drawer icons come
     * from these values, and in review mode the whole list is replaced by the REVIEW_LIST extra.
     */
    private lateinit var reviewList: MutableList<Int>
    /**
     * Chosen option per question, 1 to 4, or 0 when unanswered; resized to the parsed question
     * count at the end of parseTnpscExpertsData.
     */
    private lateinit var userAnswerList: IntArray
    /**
     * Text of each chosen option, filled only by submitAnswers and sent to the result screen.
     */
    private lateinit var userAnswerListString: Array<String?>
    /**
     * Correct option per question as 1 to 4; its size sets the length of the array
     * getActualAnswersInString returns.
     */
    private lateinit var actualAnswerList: ArrayList<Int>
    /**
     * Starts at 25, is replaced by the TOTAL_QUESTIONS extra, and is replaced again by the parsed
     * count.
     */
    private var totalQuestions = 25
    private var title: String = ""
    private lateinit var questionPaper: QuestionPaper
    private lateinit var preferences: SharedPreferences
    private var interstitialAdMob: InterstitialAd? = null

    /**
     * Zero-based index of the question on screen; the drawer and the progress text show it plus
     * one.
     */
    private var currentQuestion = 0
    /**
     * Status codes for reviewList; 0 also means "no option chosen" in userAnswerList, so the two
     * lists can be compared directly.
     */
    private var notAnswered = 0
    private val answered = 1
    private val markedReview = 5
    private var isReview = false
    /**
     * Base text size in sp, recomputed from the views on each refreshSize call.
     */
    private var viewArticleDefaultFontSize = 0f
    /**
     * Offset applied by the last refreshSize call; subtracting it keeps repeated calls from adding
     * offsets on top of each other.
     */
    private var appliedFontSize = 0f
    /**
     * Checked when a download finishes; while it is true the downloaded file is not parsed.
     */
    var isPaused = false
    /**
     * Set once results are shown, so the timer's onFinish does not submit a second time.
     */
    var isSubmit = false
    /**
     * Updated on each tick, saved in the bundle, and used as the duration when startTimer runs on
     * a recreated screen.
     */
    var examTimeLeftInMillis = 0L
    private var examTimer: CountDownTimer? = null
    /**
     * Exam length in minutes, taken from the duration extra, which defaults to 10.
     */
    private var examTime = 2

    /**
     * At most one interstitial is shown per screen; the flag survives recreation through the saved
     * state.
     */
    private var isAdShown = false
    /**
     * True from prepareAds until either load callback runs; the first page waits while it is set.
     */
    private var adLoadingInProgress = false
    /**
     * Set by displayPageContent; after that, setQuestion no longer goes through
     * handleFirstTimeLoading.
     */
    private var firstPageLoaded = false
    /**
     * Set by setQuestion once a question is available, so a later ad callback knows the page can
     * be shown.
     */
    private var pageLoaded = false
    private var currentScreenOrientation: Int = -1
    private var isOrientationChanged = false
    private var isPortrait = true

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Progress percentage for one question step. It is 100 / (count − 1) so the last question
     * reaches 100; with 25 questions a step is about 4.17.
     */
    private var progressUnit = 0f
    /**
     * Names the question file and is sent to the result screen; the EXAM_ID extra defaults to 1.
     */
    private var expertsQusetionPackId = -1

    private val app: TnpscApplication by lazy { application as TnpscApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tnpsc_experts_qp_exam)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        totalQuestions = intent.getIntExtra("TOTAL_QUESTIONS", 25)
        questionPaperList = ArrayList()
        reviewList = ArrayList()
        actualAnswerList = ArrayList()
        // Sized from the extra before parsing so restored values and early taps have room; parsing
        // resizes them later.
        userAnswerList = IntArray(totalQuestions)
        userAnswerListString = arrayOfNulls(totalQuestions)
        //Passing Intent Extra
        title = intent.getStringExtra("EXAM_TITLE") ?: title
        expertsQusetionPackId = intent.getIntExtra("EXAM_ID", 1)
        isReview = intent.getBooleanExtra("isReview", false)
        examTime = intent.getIntExtra("duration", 10)

        val toogle =
            ActionBarDrawerToggle(this, question_paper_exam_drawerLayout, R.string.app_name, R.string.app_name)
        question_paper_exam_drawerLayout.addDrawerListener(toogle)
        // Refreshes the drawer icons before opening it, so statuses changed since the last open
        // are shown.
        qp_experts_exam_review_btn.setOnClickListener {
            qp_experts_exam__nav_drawer_List.adapter?.notifyDataSetChanged()
            question_paper_exam_drawerLayout.openDrawer(GravityCompat.START)
        }
        question_paper_exam_submit_btn.setOnClickListener {
            submitAnswers(false)
        }
        // Unmarking restores the status from the answer: 0 when no option is chosen, otherwise
        // answered.
        qp_experts_exam_review_mark_btn.setOnClickListener {
            if (reviewList[currentQuestion] == markedReview) {
                if (userAnswerList[currentQuestion] == notAnswered) {
                    reviewList[currentQuestion] = notAnswered
                } else {
                    reviewList[currentQuestion] = answered
                }
                qp_experts_exam_review_mark_btn.setBackgroundResource(R.drawable.img_qp_experts_review)
            } else {
                reviewList[currentQuestion] = markedReview
                qp_experts_exam_review_mark_btn.setBackgroundResource(R.drawable.img_gt_study_exam_review_pressed)
            }
        }
        // Cycles the offset in steps of 2 from −4 up to 4 and then wraps back to −4; for example 2
        // becomes 4, and 4 becomes −4.
        qp_experts_exam_font_resize_btn.setOnClickListener {
            var fontSize = app.getExamFontSize()
            if (fontSize >= -4f && fontSize < 4f) fontSize += 2f else if (fontSize == 4f) fontSize = -4f
            app.saveExamFontSize(fontSize)
            refreshSize()
        }

        // This toggle rebuilds the drawer list each time the drawer opens, so its icons match
        // reviewList.
        val drawerToggle = object : ActionBarDrawerToggle(
            this, question_paper_exam_drawerLayout, qp_experts_exam_toolbar,
            R.string.app_name, R.string.app_name
        ) {
            override fun onDrawerOpened(drawerView: View) {//  Called when a drawer has settled in a completely open state.
                prepareDrawerList()
                super.onDrawerOpened(drawerView)
            }
        }
        drawerToggle.isDrawerIndicatorEnabled = true
        question_paper_exam_drawerLayout.addDrawerListener(drawerToggle)//  Set the drawer toggle as the DrawerListener
        drawerToggle.syncState()

        // In review mode the option buttons are hidden and submit and mark are disabled before any
        // question is shown.
        if (isReview) {
            handleButtons()
        }

        isOrientationChanged = app.isOrientationChanged()
        isPortrait = app.getCurrentOrientation()
        // The ad load starts only when ads are not removed; until it settles, the first page stays
        // behind the loading view.
        if (!app.adsRemoved)
            prepareAds()

        // When the app last recorded landscape but this screen asks for portrait, it is locked to
        // landscape. The change is flagged here and in the app, so the file is not read below.
        if (!isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isOrientationChanged = true
            app.setOrientationChanged(true)
        }

        // While an orientation change is flagged, or the screen is recreated, the file is not read
        // here; onRestoreInstanceState reads and parses it instead.
        if (!isOrientationChanged && savedInstanceState == null) {
            // Parses the stored file when it exists; otherwise the user is asked to download it.
            if (app.hasLocalAssetFile(filesDir.absolutePath, "tnpscQPExperts/$expertsQusetionPackId.json")) {
                startParsingJSON()
            } else {
                startDownloadQuestionPaper()
            }
        }

        qp_experts_exam_orientation_btn.setOnClickListener {
            showCurrentOrientation()
        }
    }

    private fun showCurrentOrientation() {
        // UNSPECIFIED is resolved to the orientation the configuration currently shows, so the
        // when below always has a case to match.
        currentScreenOrientation = requestedOrientation
        if (currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            currentScreenOrientation = if (this@TnpscExpertsQPExamActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        when (currentScreenOrientation) {
            // Landscape switches to unspecified (to portrait when unspecified already) and records
            // portrait (true); portrait locks to landscape and records false.
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                app.setCurrentOrientation(true)
            }

            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                app.setCurrentOrientation(false)
            }
        }
        // Flags the coming recreation. setQuestion then shows the content without an ad and clears
        // the flag again.
        app.setOrientationChanged(true)
    }

    /**
     * Only position, answers, statuses, ad state and time left are saved; the questions themselves
     * are parsed again from the file on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_QUESTION", currentQuestion)
        outState.putBoolean("IS_ADS_SHOWN", isAdShown)
        outState.putIntArray("USER_ANSWER_LIST", userAnswerList)
        outState.putStringArray("USER_ANSWER_LIST_STRING", userAnswerListString)
        // The cast holds because reviewList is always an ArrayList: created in onCreate, or read
        // from the bundle or the intent.
        outState.putIntegerArrayList("REVIEW_LIST", reviewList as java.util.ArrayList<Int>)
        outState.putLong("EXAM_TIME_LEFT", examTimeLeftInMillis)
    }

    /**
     * On recreation onCreate skips parsing because savedInstanceState is not null, so the file is
     * read here after the saved values are back.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentQuestion = savedInstanceState.getInt("CURRENT_QUESTION")
        isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
        // Both arrays are always written by onSaveInstanceState, so the non-null assertions hold
        // for state saved by this class.
        userAnswerList = savedInstanceState.getIntArray("USER_ANSWER_LIST")!!
        reviewList = savedInstanceState.getIntegerArrayList("REVIEW_LIST")!!
        examTimeLeftInMillis = savedInstanceState.getLong("EXAM_TIME_LEFT")
        log(currentQuestion.toString())
        // A paper not downloaded yet is offered for download again.
        if (!app.hasLocalAssetFile(filesDir.absolutePath, "tnpscQPExperts/$expertsQusetionPackId.json")) startDownloadQuestionPaper()
        else File("${filesDir.absolutePath}/tnpscQPExperts/$expertsQusetionPackId.json").inputStream().bufferedReader().use { reader ->
            val questionPaperText = reader.readText()
            // Parsing is posted to the main looper, so it runs after restoration has finished and
            // setQuestion sees the restored currentQuestion.
            Handler(Looper.getMainLooper()).post {
                parseTnpscExpertsData(JSONArray(questionPaperText))
            }
        }
        // The step here uses totalQuestions from the extra, as parsing has not run yet. For
        // example, with 25 questions and index 6 the bar is filled to 6 × 4.17 ≈ 25.
        progressUnit = (100f / (totalQuestions - 1))
        pushProgressView(currentQuestion * progressUnit, true)
    }

    private fun startDownloadQuestionPaper() {
        // Shows a dialog; only its OK action starts the download. The success callback parses the
        // new file unless the screen is paused, and the failure callback does nothing.
        informUser(
            "பதிவிறக்கம் செய்யவும்", "TNPSC Question paper பதிவிறக்கம் செய்து உபயோகிக்கவும்.",
            "OK" to {
                downloadTNPSCQPExpertsNextSet(expertsQusetionPackId, {
                    if (!isPaused)
                        startParsingJSON()
                }, {
                })
            }
        )
    }

    /**
     * Skipped while an orientation change is flagged, because onRestoreInstanceState does the
     * parsing then. The file is read on the calling thread and only the parse is posted.
     */
    internal fun startParsingJSON() {
        if (!isOrientationChanged) {
            File("${filesDir.absolutePath}/tnpscQPExperts/$expertsQusetionPackId.json").inputStream().bufferedReader().use { reader ->
                val questionPaperText = reader.readText()
                Handler(Looper.getMainLooper()).post {
                    parseTnpscExpertsData(JSONArray(questionPaperText))
                }
            }
        }
    }

    /**
     * Each object must have question, option1 to option4, answer and explanation; getString throws
     * a JSONException for a missing key, which stops the parse.
     */
    private fun parseTnpscExpertsData(questionPaperArray: JSONArray) {
        for (i in 0 until questionPaperArray.length()) {
            var questionPaperObject = questionPaperArray.getJSONObject(i)
            val question: String = questionPaperObject.getString("question")
            val option1: String = questionPaperObject.getString("option1")
            val option2: String = questionPaperObject.getString("option2")
            val option3: String = questionPaperObject.getString("option3")
            val option4: String = questionPaperObject.getString("option4")
            val answer: String = questionPaperObject.getString("answer")
            val explanation: String = questionPaperObject.getString("explanation")
            questionPaper = QuestionPaper(question, option1, option2, option3, option4, answer, explanation)
            questionPaperList.add(questionPaper)
            // The answer letter is stored as its option number, for example "C" becomes 3.
            actualAnswerList.add(
                convertAnswertoInteger(
                    questionPaperObject.getString("answer") ?: ""
                )
            )
            // Entries are added only while the list is shorter than the questions, so statuses
            // restored from the bundle are kept rather than duplicated.
            if (!isReview && reviewList.size < questionPaperList.size)
                reviewList.add(notAnswered)
        }
        // The parsed count replaces the TOTAL_QUESTIONS extra. The answer arrays below are sized
        // from it, so they always match the question list; answers restored before parsing stay.
        totalQuestions = questionPaperList.size
        if (isReview) {
            question_paper_exam_timer_txt.visibility = View.INVISIBLE
            reviewList = intent.getIntegerArrayListExtra("REVIEW_LIST")!!
        }
        // setQuestion also decides whether the content, the loading view or an ad appears first.
        setQuestion(currentQuestion)
        // A download started before a rotation can still finish on the closed screen, which then
        // starts no timer.
        if (!isReview && !isDestroyed) startTimer()
        // Recomputed from the parsed count; with 30 questions the step becomes 100 / 29 ≈ 3.45.
        progressUnit = (100f / (questionPaperList.size - 1))
        // copyOf keeps answers already chosen or restored and pads with 0 (unanswered). For
        // example, a 25-slot array grows to 30 with five zeros; a longer array is cut down.
        userAnswerList = userAnswerList.copyOf(questionPaperList.size)
        // Reset to empty slots; submitAnswers fills them.
        userAnswerListString = Array(questionPaperList.size) { null }
    }

    /**
     * A new adapter is built on each open. It has one row per status entry, and tapping a row
     * jumps by one-based question number.
     */
    internal fun prepareDrawerList() {

        qp_experts_exam__nav_drawer_List.adapter = object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamOnlineViewHolder {
                val view = LayoutInflater.from(this@TnpscExpertsQPExamActivity)
                    .inflate(R.layout.view_online_exam_drawer, parent, false)
                return ExamOnlineViewHolder(view)
            }

            override fun onBindViewHolder(holder: ExamOnlineViewHolder, position: Int) {
                holder.setData(position, reviewList[position])
                holder.reviewImage?.setOnClickListener {
                    jumpToQuestion(position + 1)
                }
            }

            override fun getItemCount() = reviewList.size

        }
        setScrollPosition()
    }

    private fun setScrollPosition() {
        // The scroll to the current question is posted 250 ms later instead of running at once.
        qp_experts_exam__nav_drawer_List.postDelayed({
            qp_experts_exam__nav_drawer_List.smoothScrollToPosition(currentQuestion)
        }, 250)
    }

    private fun startTimer() {
        // The duration extra is in minutes, so 10 gives 600000 ms, and the timer ticks once per
        // second. A recreated screen goes on with the time that was left.
        val examDurationInMillis = if (examTimeLeftInMillis > 0) examTimeLeftInMillis else examTime * 60 * 1000L
        examTimer = object : CountDownTimer(examDurationInMillis, 1000) {
            override fun onFinish() {
                // On timeout the answers are submitted without the confirmation dialog.
                if (!isSubmit)
                    submitAnswers(true)
            }

            override fun onTick(millisUntilFinished: Long) {
                examTimeLeftInMillis = millisUntilFinished
                setTimerText(millisUntilFinished)
            }
        }
        examTimer?.start()
    }

    internal fun setTimerText(millisUntilFinished: Long) {
        // For example, 95000 ms gives minutes 1 and seconds 35, shown as "1:35"; 9000 ms gives
        // "0:09". Under 30 seconds in the last minute the text switches colour.
        val minutes: Int = ((millisUntilFinished / (1000 * 60)) % 60).toInt()
        val seconds: Int = ((millisUntilFinished / 1000) % 60).toInt()
        var sec = seconds.toString()
        if (seconds < 10) sec = "0$seconds"
        var isWarning = false
        if (seconds < 30 && minutes == 0) {
            isWarning = true
        }
        question_paper_exam_timer_txt.setTextColor(
            ContextCompat.getColor(
                this,
                if (isWarning) R.color.colorBlack else R.color.tnpsc_question_paper_dark
            )
        )
        question_paper_exam_timer_txt.text = "$minutes:$sec"
    }

    private fun jumpToQuestion(jumpCount: Int) {
        // jumpCount is one-based; anything outside 1 to the question count only shows a toast and
        // closes the drawer.
        if (jumpCount <= 0 || jumpCount > questionPaperList.size) {
            Toast.makeText(this, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG).show()
            question_paper_exam_drawerLayout.closeDrawers()
            return
        }
        // The bar moves by the distance jumped. For example, from question 3 to question 7 it adds
        // 4 steps; jumping back removes steps the same way.
        if (jumpCount > currentQuestion + 1) {
            pushProgressView((progressUnit * (jumpCount - (currentQuestion + 1))), true)
        } else if (jumpCount < currentQuestion + 1) {
            pushProgressView((progressUnit * ((currentQuestion + 1) - jumpCount)), false)
        }
        currentQuestion = jumpCount - 1
        setQuestion(currentQuestion)
        question_paper_exam_drawerLayout.closeDrawers()
    }

    /**
     * Review mode: the answer, the user's answer and the explanation replace the four option
     * buttons.
     */
    private fun handleButtons() {
        question_paper_exam_submit_btn.isClickable = false
        qp_experts_exam_review_mark_btn.isClickable = false
        question_paper_exam_submit_btn.alpha = .5f
        qp_experts_exam_review_mark_btn.alpha = .5f
        qp_experts_exam_option1_txt.visibility = View.GONE
        qp_experts_exam_option2_txt.visibility = View.GONE
        qp_experts_exam_option3_txt.visibility = View.GONE
        qp_experts_exam_option4_txt.visibility = View.GONE
        qp_experts_exam_answer_txt.visibility = View.VISIBLE
        qp_experts_exam__user_answer_txt.visibility = View.VISIBLE
        qp_experts_exam_explanation_txt.visibility = View.VISIBLE
    }

    private fun showAd() {
        // Runs on the UI thread because it is also reached from ad callbacks.
        runOnUiThread {
            if (app.adsRemoved) {
                displayPageContent()
                isAdShown = true
            } else if (interstitialAdMob != null && !isAdShown) {
                showLoadingView()
                setCallBack()
                interstitialAdMob?.show(this)
                isAdShown = true
            } else {
                displayPageContent()
            }
        }
    }

    private fun setCallBack() {
        // Must be set before show() so dismissal and failure bring the page content back.
        interstitialAdMob?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                displayPageContent()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                adLoadingInProgress = false
                // Before the first page is shown this goes through handleFirstTimeLoading, so a
                // failure to show the ad does not hold the first page behind the loading view; on a
                // later page the content is shown again directly.
                if (!firstPageLoaded)
                    handleFirstTimeLoading()
                else displayPageContent()
            }

            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                interstitialAdMob = null
            }
        }
    }

    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            prepareAdMob()
        }
    }

    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            // Success and failure both clear adLoadingInProgress and, before the first page is
            // shown, retry handleFirstTimeLoading. Whichever of parsing or ad loading finishes
            // last therefore triggers the first display.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAdMob = null
                adLoadingInProgress = false
                if (!firstPageLoaded)
                    handleFirstTimeLoading()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAdMob = interstitialAd
                adLoadingInProgress = false
                if (!firstPageLoaded)
                    handleFirstTimeLoading()
            }
        })
    }

    /**
     * Both conditions must hold: a question is set up and no ad load is pending. Under a flagged
     * orientation change, setQuestion shows the content itself.
     */
    private fun handleFirstTimeLoading() {
        if (pageLoaded && !adLoadingInProgress && !isOrientationChanged) {
            showAd()
        }
    }

    /**
     * Hides the exam and drawer behind the loading view while the interstitial covers the screen.
     */
    private fun showLoadingView() {
        question_paper_exam_root_layout.visibility = View.GONE
        qp_experts_exam__nav_drawer.visibility = View.GONE
        question_paper_exam_loading_layout.visibility = View.VISIBLE
    }

    /**
     * Marking the first page as loaded sends later setQuestion calls down the firstPageLoaded
     * branch.
     */
    private fun displayPageContent() {
        question_paper_exam_root_layout.visibility = View.VISIBLE
        qp_experts_exam__nav_drawer.visibility = View.VISIBLE
        question_paper_exam_loading_layout.visibility = View.GONE
        firstPageLoaded = true
    }

    private fun refreshSize() {
        val fontSize = app.getExamFontSize()
        // For example, if the question shows 20 sp with an applied offset of 2 and the new offset
        // is 4, the base is 18 and the new size is 22 sp.
        viewArticleDefaultFontSize = pixelsToSp(this, qp_experts_exam_question_txt.textSize) - appliedFontSize
        // The offset is added to the size the view currently shows, read back in sp, less the
        // offset applied last time. Options 2 to 4 reuse the size read from option 1.
        qp_experts_exam_question_txt.setTextSize(viewArticleDefaultFontSize + fontSize)
        viewArticleDefaultFontSize = pixelsToSp(this, qp_experts_exam_option1_txt.textSize) - appliedFontSize
        qp_experts_exam_option1_txt.setTextSize(viewArticleDefaultFontSize + fontSize)
        qp_experts_exam_option2_txt.setTextSize(viewArticleDefaultFontSize + fontSize)
        qp_experts_exam_option3_txt.setTextSize(viewArticleDefaultFontSize + fontSize)
        qp_experts_exam_option4_txt.setTextSize(viewArticleDefaultFontSize + fontSize)
        appliedFontSize = fontSize
    }

    /**
     * Shows one question: it picks the entry, decides how the page appears (ad, loading or
     * content), fills the texts, and restores the chosen option or, in review mode, the user's
     * answer.
     */
    private fun setQuestion(currentQuestion: Int) {
        questionPaper = questionPaperList[currentQuestion]
        if (currentQuestion <= questionPaperList.size) {
            pageLoaded = true
            // After a flagged orientation change, the content is shown at once and the flag is
            // cleared both here and in the app, so the next question follows the normal path.
            if (!isOrientationChanged) {
                if (app.adsRemoved) {
                    displayPageContent()
                } else if (firstPageLoaded) {
                    if (!isAdShown)
                        showAd()
                    else
                        displayPageContent()
                } else {
                    handleFirstTimeLoading()
                }
            } else {
                displayPageContent()
                isOrientationChanged = false
                app.setOrientationChanged(isOrientationChanged)
            }
            qp_experts_exam_question_txt.text = questionPaper.question
            qp_exam_question_flow_txt.text = (currentQuestion + 1).toString() + "/" + totalQuestions
            qp_experts_exam_progress_txt.text = (currentQuestion + 1).toString() + "/" + totalQuestions
            qp_experts_exam_option1_txt.text = questionPaper.option1
            qp_experts_exam_option2_txt.text = questionPaper.option2
            qp_experts_exam_option3_txt.text = questionPaper.option3
            qp_experts_exam_option4_txt.text = questionPaper.option4
            // The right answer text comes from the answer letter, mapped to its option by
            // getActualAnswersInString.
            qp_experts_exam_answer_txt.text = resources.getString(R.string.right_answer) + getActualAnswersInString()[currentQuestion]
            qp_experts_exam_explanation_txt.text = questionPaper.explanation
            qp_experts_exam__nav_drawer_List.adapter?.notifyDataSetChanged()
            // The mark button picture follows the stored status of this question.
            qp_experts_exam_review_mark_btn.setBackgroundResource(if (reviewList[currentQuestion] == markedReview) R.drawable.img_gt_study_exam_review_pressed else R.drawable.img_qp_experts_review )
            // Clears all four checks first, because showSelectedAnswer with 1 to 4 checks one
            // option without unchecking the others.
            showSelectedAnswer(0)
            if (isReview) {
                qp_experts_exam_answer_txt.visibility = View.VISIBLE
                qp_experts_exam__user_answer_txt.text = resources.getString(R.string.your_answer) + getUserAnswer(currentQuestion)
                // The user's answer is coloured as right when its text equals the text of the
                // correct option, and as wrong otherwise.
                qp_experts_exam__user_answer_txt.setTextColor(ContextCompat.getColor(this, if(getActualAnswersInString()[currentQuestion].toString() == getUserAnswer(currentQuestion)) R.color.generalTamil else R.color.colorWrongAnswer))
            } else {
                try {
                    // If userAnswerList is still shorter than the question list, the index error
                    // is caught and the options stay unchecked.
                    showSelectedAnswer(userAnswerList[currentQuestion])
                } catch (ignored: Exception) {}
            }
        }
    }

    private fun getUserAnswer(questionNumber: Int): String {
        // In review mode the chosen option texts come from the intent. A missing array or null
        // entry yields the text "null".
        val userAnswerArray = intent.getStringArrayExtra("USER_ANSWER_LIST")
        return userAnswerArray?.get(questionNumber).toString()
    }

    private fun showSelectedAnswer(selected: Int) {
        // 1 to 4 check that option; 0 or any other value clears all four.
        when (selected) {
            1 -> qp_experts_exam_option1_txt.isChecked = true
            2 -> qp_experts_exam_option2_txt.isChecked = true
            3 -> qp_experts_exam_option3_txt.isChecked = true
            4 -> qp_experts_exam_option4_txt.isChecked = true
            else -> uncheckOptions()
        }

    }

    private fun uncheckOptions() {
        qp_experts_exam_option1_txt.isChecked = false
        qp_experts_exam_option2_txt.isChecked = false
        qp_experts_exam_option3_txt.isChecked = false
        qp_experts_exam_option4_txt.isChecked = false
    }

    private fun pushProgressView(progress: Float, isAddProgress: Boolean) {
        // Adds the amount to the progress bar or removes it, on the UI thread.
        runOnUiThread {
            if (isAddProgress)
                qp_experts_exam_progress_view.addProgress(progress)
            else
                qp_experts_exam_progress_view.removeProgress(progress)
        }
    }

    /**
     * The previous button steps back; any other view, including the option views passed on by
     * selectAnswer, steps forward. The index changes at once, while the animation and the new
     * question follow 750 ms later.
     */
    fun moveQuestions(view: View) {
        var animation: Animation? = null
        var delay = false
        if (view.id == R.id.qp_experts_exam_previous_btn) {
            if (currentQuestion == 0) {
                Toast.makeText(this, "You are at starting of the exam", Toast.LENGTH_SHORT).show()
            } else {
                currentQuestion -= 1

                animation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_right)
                delay = true
                pushProgressView(progressUnit, false)
            }

        } else {
            // Moving past the last question only shows a toast; the exam is not submitted here.
            if (currentQuestion + 1 >= questionPaperList.size) {
                Toast.makeText(this, "You are at end of the exam", Toast.LENGTH_SHORT)
                    .show()
            } else {
                currentQuestion += 1

                animation =
                    AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_left)
                delay = true
                pushProgressView(progressUnit, true)
            }
        }
        if (delay)
        qp_experts_exam_layout_container.postDelayed({
            qp_experts_exam_layout_container.startAnimation(animation)
            setQuestion(currentQuestion)
        }, 750)

    }

    fun selectAnswer(view: View) {
        // Option views map to 1 to 4; any other view stores 0, which counts as unanswered.
        val userAnswer = when (view.id) {
            R.id.qp_experts_exam_option1_txt -> 1
            R.id.qp_experts_exam_option2_txt -> 2
            R.id.qp_experts_exam_option3_txt -> 3
            R.id.qp_experts_exam_option4_txt -> 4
            else -> 0
        }

        userAnswerList[currentQuestion] = userAnswer
        showSelectedAnswer(0)
        showSelectedAnswer(userAnswer)
        // userAnswer is only ever 0 to 4, so the markedReview branch never matches. Choosing an
        // option therefore replaces a review mark with answered.
        reviewList[currentQuestion] = when (userAnswerList[currentQuestion]) {
            notAnswered -> notAnswered
            markedReview -> markedReview
            else -> answered
        }

        // Choosing an answer also advances to the next question.
        moveQuestions(view)
    }

    /**
     * This method is used to submit the user answers to save it and display the result
     */
    internal fun submitAnswers(isEnded: Boolean) {
        // Turns each chosen number into its option text, or the "not answered" string, and stores
        // it in userAnswerListString. The loop assumes the answer array and question list have the
        // same length, which parsing guarantees.
        if (userAnswerList.isNotEmpty()) {
            var questionAnswer = ""
            for (i in userAnswerList.indices) {
                questionPaper = questionPaperList[i]
                var userAnswer = when (userAnswerList[i]) {
                    1 -> questionPaper.option1
                    2 -> questionPaper.option2
                    3 -> questionPaper.option3
                    4 -> questionPaper.option4
                    else -> ""
                }
                if (userAnswer.isEmpty())
                    userAnswer = getString(R.string.yet_not_answered)
                questionAnswer += "${i + 1}.${questionPaperList[i]} \n*$userAnswer\n\n"
                userAnswerListString[i] = userAnswer
            }
            // isEnded comes from the timer and skips the dialog. A manual submit asks first, and
            // warns when any question is still marked for review.
            if (isEnded) {
                isSubmit = true
                showResults()
            }  else {
                val message: String
                if (reviewList.contains(markedReview)) {
                    message = "You have marked some questions to review. Are you sure want to submit the exam?"
                } else {
                    message = "Are you sure want to submit the exam?"
                }
                askUser("Confirm", message,
                    "Ok" to {
                        isSubmit = true
                        showResults()
                    }, "Cancel" to {})

            }


        }
    }

    private fun showResults() {
        // Counts matches between the chosen number and the converted answer letter; an unanswered
        // 0 never matches. For example, 18 right out of 25 gives 72.0 percent.
        var markScored = 0
        var answer: Int
        for (i in questionPaperList.indices) {
            questionPaper = questionPaperList[i]
            answer = convertAnswertoInteger(questionPaper.answer ?: "")
            if (userAnswerList[i] == answer) {
                markScored++
            }
        }
        val percentageScored = (markScored.toFloat() / questionPaperList.size) * 100
        moveToResultActivity(markScored, percentageScored)
    }

    private fun getActualAnswersInString(): Array<String?> {
        // The array is sized from actualAnswerList, which parsing fills with one entry per
        // question, so every index below fits.
        val answers = Array<String?>(actualAnswerList.size) { null }
        var answer: String?
        for (i in questionPaperList.indices) {
            val questionPaper = questionPaperList[i]
            // Letters A to D map to the option text; any other value gives an empty string.
            answer = when (questionPaper.answer) {
                "A" -> questionPaper.option1
                "B" -> questionPaper.option2
                "C" -> questionPaper.option3
                "D" -> questionPaper.option4
                else -> ""
            }
            answers[i] = answer
        }
        return answers
    }

    private fun convertAnswertoInteger(answer: String): Int {
        // Only B, C and D are recognized; anything else, including "A", lowercase letters or an
        // empty string, counts as option 1.
        return when (answer) {
            "B" -> 2
            "C" -> 3
            "D" -> 4
            else -> 1
        }

    }

    /**
     * Sends the score and both answer lists to the result screen, records this paper id as
     * written, only once, saves that list, and closes the exam.
     */
    private fun moveToResultActivity(markScored: Int, percentageScored: Float) {
        val resultIntent = Intent(this, QuestionPaperResultActivity::class.java)

        resultIntent.putExtra("ACTUAL_ANSWER_LIST", getActualAnswersInString())
        resultIntent.putExtra("USER_ANSWER_LIST", userAnswerListString)
        resultIntent.putExtra("EXAM_TITLE", title)
        resultIntent.putExtra("TOTAL_SCORE", questionPaperList.size)
        resultIntent.putExtra("USER_SCORE", markScored)
        resultIntent.putExtra("USER_SCORE_IN_PERCENT", percentageScored)
        resultIntent.putExtra("TOTAL_QUESTIONS", questionPaperList.size)
        resultIntent.putExtra("MARK_OBTAINED", markScored)
        resultIntent.putExtra("MARK_TOTAL", questionPaperList.size)
        resultIntent.putExtra("EXAM_ID", expertsQusetionPackId)
        resultIntent.putExtra("isTnpscOldQP", false)
        resultIntent.putExtra("REVIEW_LIST", reviewList as ArrayList<Int>)
        startActivity(resultIntent)
        if (!app.tnpscExamWrittenList.contains(expertsQusetionPackId.toString()))
            app.tnpscExamWrittenList.add(expertsQusetionPackId.toString())
        app.saveTnpscExpertsQpIdsList()
        finish()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from submitting on a screen that is already closed.
        examTimer?.cancel()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the exam only when the drawer is closed.
        if (question_paper_exam_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            question_paper_exam_drawerLayout.closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A drawer row shows a one-based question number and a status icon; it taps through to the
     * question via reviewImage.
     */
    class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private var questionNoTxt: TextView? = null
        var reviewImage: ImageView? = null

        init {
            questionNoTxt = rootView.findViewById(R.id.view_online_exam_question_txt)
            reviewImage = rootView.findViewById(R.id.view_online_exam_question_img)

        }

        fun setData(position: Int, reviewStatus: Int) {
            questionNoTxt?.text = (position + 1).toString()

            // Only the statuses 0, 1 and 5 set an icon; any other value leaves the image the row
            // already had.
            when (reviewStatus) {
                0 -> reviewImage?.setImageResource(R.drawable.btn_not_answerd_circle)
                1 -> reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                5 -> reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
            }

        }
    }

}
