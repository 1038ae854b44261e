/*
 * Runs a multiple-choice exam read from an asset JSON file named after the CATEGORY extra, either
 * for answering or, when launched with isReview, for reading back earlier answers. onCreate reads
 * the extras, wires the buttons and the question drawer, starts loading an interstitial ad and
 * posts parseData to the main looper. parseData fills questionPaperList and actualAnswerList and
 * calls setQuestion, which also chooses between the loading view, an ad and the page content.
 * userAnswerList (0 for none, 1–4 for an option) and reviewList (0, 1 or 5) are indexed by
 * currentQuestion throughout. Submitting scores the answers and passes everything to
 * QuestionPaperResultActivity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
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
import kotlinx.android.synthetic.main.activity_tnpsc_experts_qp_exam.*
import java.io.Serializable
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QuestionPaperActivity : AppCompatActivity() {

    /**
     * True from prepareAds until the ad load callback fires or showing fails;
     * handleFirstTimeLoading waits for it to be false.
     */
    private var adLoadingInProgress = false
    /**
     * Correct option of each question as 1–4, kept parallel to questionPaperList.
     */
    private lateinit var actualAnswerList: ArrayList<Int>
    /**
     * Zero-based index of the question on screen; setQuestion, the drawer and every answer list
     * use it as their index.
     */
    private var currentQuestion = 0
    /**
     * Starts as the TOTAL_QUESTIONS extra (25 if missing) so userAnswerList can be sized before
     * parsing; parseData then replaces it with the parsed count.
     */
    private var totalQuestions: Int = 0
    /**
     * Progress percent per question step, 100 / (count - 1); with 26 questions each move adds 4,
     * so the last question reaches 100.
     */
    private var progressUnit: Float = 0f
    private lateinit var questionPaperList: ArrayList<QuestionPaper>
    private var title = ""
    /**
     * The values 0, 1 and 5 below are the statuses stored in reviewList, and they match the cases
     * ExamOnlineViewHolder draws.
     */
    private val notAnswered = 0
    private val answered = 1
    private var isReview = false
    private var isSubmit = false
    private val markedReview = 5
    private var preferences: SharedPreferences? = null
    /**
     * Set once setQuestion has run; together with adLoadingInProgress it decides when
     * handleFirstTimeLoading may show the first ad.
     */
    private var pageLoaded: Boolean = false
    private var isAdShown: Boolean = false
    /**
     * Copied from the application object. While it is true, setQuestion shows content without an
     * ad and then clears it in both places.
     */
    private var isOrientationChanged = false
    /**
     * Set by displayPageContent. After that, the ad load callbacks stop calling
     * handleFirstTimeLoading.
     */
    private var firstPageLoaded: Boolean = false
    private var category = ""
    private var isPortrait = true
    private var questionYear = ""
    /**
     * Chosen option per question, 0 meaning unanswered.
     */
    private lateinit var userAnswerList: IntArray
    private lateinit var questionPaper: QuestionPaper
    private var viewArticleDefaultFontSize: Float = 0f
    /**
     * Font offset currently added to the text views; refreshSize subtracts it before adding the
     * new one.
     */
    private var appliedFontSize: Float = 0f
    /**
     * Per-question status for the drawer: notAnswered, answered or markedReview.
     */
    private lateinit var reviewList: MutableList<Int>
    private var interstitialAdMob: InterstitialAd? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var currentScreenOrientation = -1
    private val app by lazy {
        application as TnpscApplication
    }
    /**
     * Text of each chosen option, filled by submitAnswers and sent to the result screen.
     */
    private lateinit var userAnswerListString: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tnpsc_experts_qp_exam)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this@QuestionPaperActivity)
        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        // Forces the light theme no matter what the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // getStringExtra returns null for a missing extra, and toString turns that into the text
        // "null", so the asset path below would become json/null.json.
        category = intent?.getStringExtra("CATEGORY").toString()
        questionYear = intent?.getStringExtra("QUESTION_YEAR").toString()
        isReview = intent.getBooleanExtra("isReview", false)
        totalQuestions = intent.getIntExtra("TOTAL_QUESTIONS", 25)
        // Sized from the extra before the questions are known; parseData later resizes it to the
        // parsed count with copyOf.
        userAnswerList = IntArray(totalQuestions)
        questionPaperList = arrayListOf()
        reviewList = arrayListOf()
        actualAnswerList = arrayListOf()

        val toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(
            this, question_paper_exam_drawerLayout, R.string.app_name, R.string.app_name
        )
        question_paper_exam_drawerLayout.addDrawerListener(toggle)
        // Refreshes the current adapter, and opening the drawer then runs onDrawerOpened, which
        // builds a new adapter.
        qp_experts_exam_review_btn.setOnClickListener {
            qp_experts_exam__nav_drawer_List.adapter?.notifyDataSetChanged()
            question_paper_exam_drawerLayout.openDrawer(GravityCompat.START)
        }
        question_paper_exam_submit_btn.setOnClickListener {
            submitAnswers(false)
        }
        qp_experts_exam_review_mark_btn.setOnClickListener {
            // Unmarking sets the status from the stored answer. If option 2 was chosen the status
            // goes back to answered, and with no choice it goes back to notAnswered.
            if (reviewList[currentQuestion] == markedReview) {
                reviewList[currentQuestion] =
                    if (userAnswerList[currentQuestion] == notAnswered) notAnswered
                    else answered
                qp_experts_exam_review_mark_btn.setBackgroundResource(R.drawable.img_qp_experts_review)
            } else {
                reviewList[currentQuestion] = markedReview
                qp_experts_exam_review_mark_btn.setBackgroundResource(R.drawable.img_gt_study_exam_review_pressed)
            }
        }

        qp_experts_exam_font_resize_btn.setOnClickListener {
            var prefsSize = app.getExamFontSize()

            // cycles the extra font size through -4, -2, 0, 2, 4
            if (prefsSize >= -4f && prefsSize < 4f) {
                prefsSize += 2f
            } else if (prefsSize == 4f) {
                prefsSize = -4f
            }
            // Saved before refreshSize because refreshSize reads the offset back from the
            // application object.
            app.saveExamFontSize(prefsSize)
            refreshSize()
        }
        // This toggle is bound to the toolbar and rebuilds the drawer list on every opening, so
        // the status icons always reflect reviewList.
        val toggleDrawer: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            this,
            question_paper_exam_drawerLayout,
            qp_experts_exam_toolbar,
            R.string.app_name,
            R.string.app_name
        ) {
            override fun onDrawerOpened(drawerView: View) {
                prepareDrawerList()
                super.onDrawerOpened(drawerView)
            }
        }
        toggleDrawer.isDrawerIndicatorEnabled = true
        question_paper_exam_drawerLayout.addDrawerListener(toggleDrawer)
        toggleDrawer.syncState()
        // Review mode disables submitting and marking, hides the option views and shows the
        // answer, user answer and explanation texts.
        if (isReview) {
            handleButtons()
        }

        // Orientation state lives in the application object so that it survives the activity being
        // recreated.
        isOrientationChanged = app.isOrientationChanged()
        isPortrait = app.getCurrentOrientation()

        if (!app.adsRemoved) {
            prepareAds()
        }

        // When the stored orientation is landscape but portrait is requested, this requests
        // landscape and sets the changed flag, which makes the load below be skipped.
        if (!isPortrait) {
            if (requestedOrientation == SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
                isOrientationChanged = true
                app.setOrientationChanged(true)
            }
        }

        // This is skipped while an orientation change is pending or the screen is recreated. In
        // that case onRestoreInstanceState reloads the data.
        if (!isOrientationChanged && savedInstanceState == null) {
            // Reads the whole asset here. Parsing is posted, so it runs only after the current
            // lifecycle callback has returned.
            val data = assets.open("json/$category.json").bufferedReader().use {
                it.readText()
            }
            Handler(Looper.getMainLooper()).post {
                parseData(JSONObject(data))
            }
        }

        qp_experts_exam_orientation_btn.setOnClickListener {
            showCurrentOrientation()
        }
    }

    /**
     * Landscape switches to unspecified (to portrait when unspecified already), stored as portrait =
     * true, and portrait switches to landscape, stored as false. The changed flag is set in every case.
     */
    private fun showCurrentOrientation() {
        currentScreenOrientation = requestedOrientation
        // An unspecified request is resolved from the current configuration, so the when below
        // always gets landscape or portrait.
        if (currentScreenOrientation == SCREEN_ORIENTATION_UNSPECIFIED) {
            currentScreenOrientation = if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) SCREEN_ORIENTATION_LANDSCAPE else SCREEN_ORIENTATION_PORTRAIT
        }
        when (currentScreenOrientation) {
            SCREEN_ORIENTATION_LANDSCAPE -> {
                requestedOrientation = if (requestedOrientation == SCREEN_ORIENTATION_UNSPECIFIED) SCREEN_ORIENTATION_PORTRAIT else SCREEN_ORIENTATION_UNSPECIFIED
                app.setCurrentOrientation(true)
            }
            SCREEN_ORIENTATION_PORTRAIT -> {
                requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
                app.setCurrentOrientation(false)
            }
        }
        app.setOrientationChanged(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_QUESTION", currentQuestion)
        outState.putBoolean("IS_ADS_SHOWN", isAdShown)
        outState.putIntArray("USER_ANSWER_LIST", userAnswerList)
        outState.putStringArray("USER_ANSWER_LIST_STRING", userAnswerListString)
        // reviewList was created by arrayListOf or came from getIntegerArrayListExtra, so the cast
        // to ArrayList holds.
        outState.putIntegerArrayList("REVIEW_LIST", reviewList as ArrayList<Int>?)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentQuestion = savedInstanceState.getInt("CURRENT_QUESTION")
        isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
        userAnswerList = savedInstanceState.getIntArray("USER_ANSWER_LIST")!!
        // The restored statuses are already as long as the question list, so parseData adds no
        // notAnswered entries on top of them.
        reviewList = savedInstanceState.getIntegerArrayList("REVIEW_LIST")!!
        // The question lists are not saved in the bundle, so the asset is parsed again into the
        // new instance's empty lists.
        val data = assets.open("json/$category.json").bufferedReader().use {
            it.readText()
        }
        Handler(Looper.getMainLooper()).post {
            parseData(JSONObject(data))
        }
        // This runs before the posted parse, so totalQuestions is still the extra value. With 25
        // and currentQuestion 6 the unit is about 4.17 and the bar is filled to 25 in a single
        // add.
        progressUnit = 100f / (totalQuestions - 1)
        pushProgressView(progressUnit * currentQuestion, true)
    }

    private fun prepareDrawerList() {
        qp_experts_exam__nav_drawer_List.adapter = object : RecyclerView.Adapter<ExamOnlineViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamOnlineViewHolder =
                ExamOnlineViewHolder(LayoutInflater.from(this@QuestionPaperActivity).inflate(R.layout.view_online_exam_drawer, parent, false))

            override fun onBindViewHolder(holder: ExamOnlineViewHolder, position: Int) {
                // The status at each position picks the icon. Tapping passes a 1-based number,
                // because jumpToQuestion counts from 1.
                holder.setData(position, reviewList[position])
                holder.reviewImage?.setOnClickListener {
                    jumpToQuestion(position + 1)
                }
            }

            override fun getItemCount(): Int = reviewList.size

        }
        setScrollPosition()
    }

    private fun setScrollPosition() {
        // Scrolls after a 250 ms delay so the list shows the current question once the drawer
        // opens.
        qp_experts_exam__nav_drawer_List.postDelayed({
            qp_experts_exam__nav_drawer_List.smoothScrollToPosition(
                currentQuestion
            )
        }, 250)
    }

    /**
     * jumpCount is 1-based. The bar moves by the difference in steps: from question 3 (index 2) to
     * 7 it adds 4 units, and from 7 to 3 it removes 4.
     */
    private fun jumpToQuestion(jumpCount: Int) {
        if (jumpCount > 0 && jumpCount <= questionPaperList.size) {
            if (jumpCount > currentQuestion + 1) {
                val diffCount = jumpCount.toFloat() - (currentQuestion + 1)
                pushProgressView(progressUnit * diffCount, true)
            } else if (jumpCount < currentQuestion + 1) {
                val diffCount = (currentQuestion + 1).toFloat() - jumpCount
                pushProgressView(progressUnit * diffCount, false)
            }

            currentQuestion = jumpCount - 1
            setQuestion(currentQuestion)
            question_paper_exam_drawerLayout.closeDrawers()
            return
        }
        // Numbers outside 1..size show a toast and only close the drawer.
        Toast.makeText(this, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG)
            .show()
        question_paper_exam_drawerLayout.closeDrawers()
    }

    private fun handleButtons() {
        question_paper_exam_submit_btn.isClickable = false
        qp_experts_exam_review_mark_btn.isClickable = false
        question_paper_exam_submit_btn.alpha = 0.5f
        qp_experts_exam_review_mark_btn.alpha = 0.5f
        qp_experts_exam_option1_txt.visibility = View.GONE
        qp_experts_exam_option2_txt.visibility = View.GONE
        qp_experts_exam_option3_txt.visibility = View.GONE
        qp_experts_exam_option4_txt.visibility = View.GONE

        qp_experts_exam_answer_txt.visibility = View.VISIBLE
        qp_experts_exam__user_answer_txt.visibility = View.VISIBLE
        qp_experts_exam_explanation_txt.visibility = View.VISIBLE
    }

    private fun showAd() {
        runOnUiThread {
            if (app.adsRemoved) {
                displayPageContent()
            } else {
                // With a loaded ad the content is hidden behind the loading view, and the dismiss
                // callback brings it back. Without an ad the content is shown at once.
                interstitialAdMob?.let {
                    showLoadingView()
                    setCallBack()
                    it.show(this)
                } ?: run {
                    displayPageContent()
                }
            }
        }
    }

    /**
     * Once an ad is shown, or fails to show, the reference is cleared. prepareAdMob runs only from
     * onCreate, so later showAd calls in this activity go straight to displayPageContent.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adLoadingInProgress = false
                interstitialAdMob = null
                // Before the first page, handleFirstTimeLoading runs again. With the ad now null,
                // its showAd call goes straight to the content.
                if (!firstPageLoaded) handleFirstTimeLoading() else displayPageContent()
            }

            override fun onAdShowedFullScreenContent() {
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
        InterstitialAd.load(this, adIdInterstitial, adRequest,
            object : InterstitialAdLoadCallback() {
                // Both outcomes clear adLoadingInProgress and, before the first page, retry
                // handleFirstTimeLoading, so either one can release the first display.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    log(adError.message)
                    interstitialAdMob = null
                    adLoadingInProgress = false
                    if (!firstPageLoaded) handleFirstTimeLoading()
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    log("Ad was loaded.")
                    interstitialAdMob = ad
                    adLoadingInProgress = false
                    if (!firstPageLoaded) handleFirstTimeLoading()
                }
            })
    }

    private fun handleFirstTimeLoading() {
        // Called both from setQuestion and from the ad callbacks, so whichever of parsing or ad
        // loading finishes second goes on to showAd.
        if (pageLoaded && !adLoadingInProgress && !isOrientationChanged) {
            showAd()
        }
    }

    private fun showLoadingView() {
        question_paper_exam_root_layout.visibility = View.GONE
        qp_experts_exam__nav_drawer.visibility = View.GONE
        question_paper_exam_loading_layout.visibility = View.VISIBLE
    }

    private fun displayPageContent() {
        question_paper_exam_root_layout.visibility = View.VISIBLE
        qp_experts_exam__nav_drawer.visibility = View.VISIBLE
        question_paper_exam_loading_layout.visibility = View.GONE
        // firstPageLoaded is set only here, so every path that first reveals the exam goes through
        // this method.
        firstPageLoaded = true
    }

    /**
     * Each text size is converted from pixels to sp, the offset applied last time is taken off,
     * and the saved amount is added. All four options take option1's size, so they stay equal;
     * for example, option1 at 16sp with an offset of 2 sets all four to 18sp.
     */
    private fun refreshSize() {
        val prefsSize = app.getExamFontSize()

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            qp_experts_exam_question_txt.textSize
        ) - appliedFontSize
        qp_experts_exam_question_txt.textSize =
            viewArticleDefaultFontSize + prefsSize

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            qp_experts_exam_option1_txt.textSize
        ) - appliedFontSize
        qp_experts_exam_option1_txt.textSize =
            viewArticleDefaultFontSize + prefsSize
        qp_experts_exam_option2_txt.textSize =
            viewArticleDefaultFontSize + prefsSize
        qp_experts_exam_option3_txt.textSize =
            viewArticleDefaultFontSize + prefsSize
        qp_experts_exam_option4_txt.textSize =
            viewArticleDefaultFontSize + prefsSize
        // Remembered so that the next call can take this offset off before applying the new one.
        appliedFontSize = prefsSize
    }

    private fun parseData(rootObject: JSONObject) {
        // Logs the full parsed asset.
        Log.e("wHILOGS", rootObject.toString())
        // The questions sit in an array keyed by the category name itself.
        val questionsArray = rootObject.getJSONArray(category)
        for (key in 0 until questionsArray.length()) {
            val questionObject = questionsArray.getJSONObject(key)
            // Two entry formats exist. Entries without "year" use optionA–D and "explanation" and
            // are always taken. Entries with "year" use option1–4 and "explaination" and are kept
            // only when the year equals the QUESTION_YEAR extra.
            if (!questionObject.has("year")) {
                val question = questionObject.getString("question")
                val option1 = questionObject.getString("optionA")
                val option2 = questionObject.getString("optionB")
                val option3 = questionObject.getString("optionC")
                val option4 = questionObject.getString("optionD")
                val answer = questionObject.getString("answer")
                val explanation = questionObject.getString("explanation")
                questionPaper = QuestionPaper(
                        question,
                        option1,
                        option2,
                        option3,
                        option4,
                        answer,
                        explanation
                    )
                questionPaperList.add(questionPaper)
                actualAnswerList.add(convertAnswertoInteger(answer))
            } else {
                if (questionObject.getString("year") == questionYear) {
                    val question = questionObject.getString("question")
                    val option1 = questionObject.getString("option1")
                    val option2 = questionObject.getString("option2")
                    val option3 = questionObject.getString("option3")
                    val option4 = questionObject.getString("option4")
                    val answer = questionObject.getString("answer")
                    val explanation = questionObject.getString("explaination")
                    questionPaper = QuestionPaper(
                            question,
                            option1,
                            option2,
                            option3,
                            option4,
                            answer,
                            explanation
                        )
                    questionPaperList.add(questionPaper)
                    actualAnswerList.add(convertAnswertoInteger(answer))
                }

            }
            // Checked after every entry, so reviewList gets one notAnswered per added question and
            // stays in step. It adds nothing when a restored list is already long enough.
            if (!isReview && reviewList.size < questionPaperList.size)
                reviewList.add(notAnswered)
        }
        if (isReview)
            // Review mode replaces the statuses with the ones passed in by the launching intent.
            reviewList = intent.getIntegerArrayListExtra("REVIEW_LIST")!!
        totalQuestions = questionPaperList.size
        // userAnswerList is resized to the questions after this call, keeping the answers restored
        // before parsing; userAnswerListString is recreated.
        setQuestion(currentQuestion)
        //Progress Bar
        progressUnit = 100f / (questionPaperList.size - 1)
        // copyOf keeps earlier answers and pads with 0 or cuts off extra entries. With 25 slots
        // and 30 parsed questions, indices 25–29 start as 0.
        userAnswerList = userAnswerList.copyOf(questionPaperList.size)
        userAnswerListString = Array(questionPaperList.size) { "" }
    }

    private fun setQuestion(currentQuestion: Int) {
        // The parameter shadows the field, so every lookup below uses the index that was passed
        // in.
        questionPaper = questionPaperList[currentQuestion]
        if (currentQuestion <= questionPaperList.size) {
            pageLoaded = true
            // With ads removed, the content shows at once. After the first page, showAd runs
            // unless isAdShown is set. Before the first page, handleFirstTimeLoading waits for
            // both the page and the ad load.
            if (!isOrientationChanged) {
                if (app.adsRemoved) {
                    displayPageContent()
                } else if (firstPageLoaded) {
                    if (!isAdShown) {
                        showAd()
                    } else {
                        displayPageContent()
                    }
                } else {
                    handleFirstTimeLoading()
                }
            } else {
                // After an orientation change the ad step is skipped. Both flags are cleared so
                // the next question follows the normal path.
                displayPageContent()
                isOrientationChanged = false
                app.setOrientationChanged(false)
            }
            qp_experts_exam_question_txt.text = questionPaper.question
            qp_exam_question_flow_txt.text = "${currentQuestion + 1}/${totalQuestions}"
            qp_experts_exam_progress_txt.text = "${currentQuestion + 1}/${totalQuestions}"
            qp_experts_exam_option1_txt.text = questionPaper.option1
            qp_experts_exam_option2_txt.text = questionPaper.option2
            qp_experts_exam_option3_txt.text = questionPaper.option3
            qp_experts_exam_option4_txt.text = questionPaper.option4
            // getActualAnswersInString builds the whole answer array on each call and maps the
            // answer letter to the option text.
            qp_experts_exam_answer_txt.text = resources.getString(R.string.right_answer) + getActualAnswersInString()[currentQuestion]
            qp_experts_exam_explanation_txt.text = questionPaper.explanation

            qp_experts_exam__nav_drawer_List.adapter?.notifyDataSetChanged()
            qp_experts_exam_review_mark_btn.setBackgroundResource(
                if (reviewList[currentQuestion] == markedReview)
                    R.drawable.img_gt_study_exam_review_pressed
                else R.drawable.img_qp_experts_review
            )

            // Clears every option first, because showSelectedAnswer only checks one view and never
            // unchecks the others.
            showSelectedAnswer(0)
            // In review mode the user's answer comes from the intent's string array. It is
            // coloured by comparing it with the text of the right answer.
            if (isReview) {
                qp_experts_exam_answer_txt.visibility = View.VISIBLE
                qp_experts_exam__user_answer_txt.text =
                    resources.getString(R.string.your_answer) + getUserAnswer(currentQuestion)
                qp_experts_exam__user_answer_txt.setTextColor(
                    ContextCompat.getColor(
                        this,
                        if (getActualAnswersInString()[currentQuestion].toString() == getUserAnswer(
                                currentQuestion
                            )
                        )
                            R.color.generalTamil
                        else R.color.colorWrongAnswer
                    )
                )
            } else {
                // Restores this question's choice. An exception, such as an index past
                // userAnswerList before parseData resizes it, is swallowed and the options stay
                // cleared.
                try {
                    showSelectedAnswer(userAnswerList[currentQuestion])
                } catch (ignored: java.lang.Exception) {
                }
            }

        }
    }

    /**
     * Reads the USER_ANSWER_LIST string array sent by moveToResultActivity. If the extra is
     * missing, the result is the text "null".
     */
    private fun getUserAnswer(questionNumber: Int): String =
        intent.getStringArrayExtra("USER_ANSWER_LIST")?.get(questionNumber)
            .toString()

    private fun showSelectedAnswer(selected: Int) {
        // Values other than 1–4, 0 included, clear all four options.
        when (selected) {
            1 -> {
                qp_experts_exam_option1_txt.isChecked = true
            }
            2 -> {
                qp_experts_exam_option2_txt.isChecked = true
            }
            3 -> {
                qp_experts_exam_option3_txt.isChecked = true
            }
            4 -> {
                qp_experts_exam_option4_txt.isChecked = true
            }
            else -> {
                uncheckOptions()
            }

        }
    }

    private fun uncheckOptions() {
        qp_experts_exam_option1_txt.isChecked = false
        qp_experts_exam_option2_txt.isChecked = false
        qp_experts_exam_option3_txt.isChecked = false
        qp_experts_exam_option4_txt.isChecked = false
    }

    /**
     * The amounts are steps added to or removed from the bar, not absolute positions.
     */
    private fun pushProgressView(progress: Float, isAddProgress: Boolean) {
        runOnUiThread {
            if (isAddProgress)
                qp_experts_exam_progress_view.addProgress(progress)
            else
                qp_experts_exam_progress_view.removeProgress(progress)
        }
    }

    fun moveQuestions(view: View) {
        var isMoved = false
        var animation: Animation? = null
        // Only the previous button moves back. Any other view moves forward, including the option
        // views that selectAnswer passes on.
        when (view.id) {
            R.id.qp_experts_exam_previous_btn -> {
                if (currentQuestion == 0) {
                    Toast.makeText(this, "You are at starting of the exam", Toast.LENGTH_SHORT)
                        .show()
                    isMoved = false
                } else {
                    // The index and the progress bar change at once, but the new question is drawn
                    // only when the delayed runnable below runs.
                    currentQuestion -= 1
                    animation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_right)
                    pushProgressView(progressUnit, false)
                    isMoved = true
                }
            }
            else -> {
                if (currentQuestion + 1 < questionPaperList.size) {
                    currentQuestion += 1
                    animation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_left)
                    pushProgressView(progressUnit, true)
                    isMoved = true
                } else {
                    Toast.makeText(this, "You are at end of the exam", Toast.LENGTH_SHORT).show()
                    animation = null
                    isMoved = false
                }
            }
        }



        if (isMoved)
            // After 750 ms the container animates and setQuestion draws the question at the index
            // current at that moment.
            qp_experts_exam_layout_container.postDelayed({
                qp_experts_exam_layout_container.startAnimation(animation)
                setQuestion(currentQuestion)
            }, 750)
    }

    fun selectAnswer(view: View) {
        // Option views map to 1–4. Any other view id stores 0, which counts as unanswered.
        val selected = when (view.id) {
            R.id.qp_experts_exam_option1_txt -> 1
            R.id.qp_experts_exam_option2_txt -> 2
            R.id.qp_experts_exam_option3_txt -> 3
            R.id.qp_experts_exam_option4_txt -> 4
            else -> 0
        }
        userAnswerList[currentQuestion] = selected
        showSelectedAnswer(0)//Reset
        showSelectedAnswer(selected)
        // A chosen option (1–4) is never 0 or 5, so picking an answer always sets the status to
        // answered, replacing a mark for review.
        reviewList[currentQuestion] =
            if (userAnswerList[currentQuestion] == notAnswered) notAnswered else if (userAnswerList[currentQuestion] == markedReview) markedReview else answered
        // The option view is not the previous button, so answering moves on to the next question.
        moveQuestions(view)
    }

    private fun submitAnswers(isEnded: Boolean) {
        if (userAnswerList.isNotEmpty()) {
            var userAnswer = ""
            for (key in userAnswerList.indices) {
                questionPaper = questionPaperList[key]
                // Unanswered questions get the yet_not_answered string, so every slot of
                // userAnswerListString holds text.
                val option = when (userAnswerList[key]) {
                    1 -> {
                        questionPaper.option1
                    }
                    2 -> {
                        questionPaper.option2
                    }
                    3 -> {
                        questionPaper.option3
                    }
                    4 -> {
                        questionPaper.option4
                    }
                    else -> {
                        ""
                    }
                }.ifEmpty { getString(R.string.yet_not_answered) }
                userAnswer += "${(key + 1)}.${questionPaperList[key]} \n*$option\n\n"
                userAnswerListString[key] = option
            }

            // isEnded skips the confirmation; the submit button passes false, so the user is asked
            // first. The warning changes if any question is still marked for review.
            if (isEnded) {
                isSubmit = true
                showResults()
            } else {
                val message =
                    if (reviewList.contains(markedReview)) "You have marked some questions to review. Are you sure want to submit the exam?"
                    else "Are you sure want to submit the exam?"

                askUser("Confirm", message, "Ok" to {
                    isSubmit = true
                    showResults()
                }, "Cancel" to {
                    //NOP
                })
            }
        }
    }

    private fun showResults() {
        var markScored = 0
        for (key in questionPaperList.indices) {
            questionPaper = questionPaperList[key]
            val answerInInt = convertAnswertoInteger(questionPaper.answer)

            // A question counts only when the stored choice equals the answer letter converted to
            // 1–4.
            if (userAnswerList[key] == answerInInt) {
                markScored += 1
            }
        }
        // For example, 18 correct out of 25 gives 72.0, which formats as "72", and 2 out of 3
        // gives "66.7".
        val scorePercentage: Float = markScored.toFloat() / questionPaperList.size * 100

        val percentage = DecimalFormat("##.#").format(scorePercentage).toString()

        // below storing the values in a separate json object
        val rootObject = JSONObject()
        // If any put throws JSONException, the error is logged and the result screen is not
        // opened.
        try {
            rootObject.put("QuestionList", JSONArray(questionPaperList))
            rootObject.put("userAnswerList", JSONArray(userAnswerListString.toList()))
            rootObject.put("totalScore", questionPaperList.size)
            rootObject.put("userScore", markScored)
            rootObject.put("userScorePercentage", percentage)
            rootObject.put("examTitle", title)
            rootObject.put("total_questions", questionPaperList.size)
            moveToResultActivity(markScored, scorePercentage)

        } catch (e: JSONException) {
            Log.e("WHILOGS", "JSONERROR")
        }
    }

    private fun getActualAnswersInString(): Array<String?> {
        val answerList: Array<String?> = arrayOfNulls(actualAnswerList.size)
        for (key in questionPaperList.indices) {
            val questionPaper = questionPaperList[key]
            // Unknown letters give an empty string, which then counts as the right-answer text.
            val rightAnswer = when (questionPaper.answer) {
                "A" -> {
                    questionPaper.option1
                }
                "B" -> {
                    questionPaper.option2
                }
                "C" -> {
                    questionPaper.option3
                }
                "D" -> {
                    questionPaper.option4
                }
                else -> {
                    ""
                }
            }
            answerList[key] = rightAnswer
        }
        return answerList
    }

    private fun convertAnswertoInteger(answer: String): Int {
        // Any letter other than A–D maps to 1, so for such a question choosing the first option is
        // scored as correct.
        return when (answer) {
            "A" -> 1
            "B" -> 2
            "C" -> 3
            "D" -> 4
            else -> 1
        }
    }

    private fun moveToResultActivity(mark: Int, percentage: Float) {
        val intent = Intent(this@QuestionPaperActivity, QuestionPaperResultActivity::class.java)
        // The result screen receives both the right-answer texts and the chosen-option texts.
        // USER_ANSWER_LIST is the same key that getUserAnswer reads in review mode.
        intent.putExtra("ACTUAL_ANSWER_LIST", getActualAnswersInString())
        intent.putExtra("USER_ANSWER_LIST", userAnswerListString)
        intent.putExtra("EXAM_TITLE", title)
        intent.putExtra("TOTAL_SCORE", questionPaperList.size)
        intent.putExtra("USER_SCORE", mark)
        intent.putExtra("USER_SCORE_IN_PERCENT", percentage)
        intent.putExtra("TOTAL_QUESTIONS", questionPaperList.size)
        intent.putExtra("MARK_OBTAINED", mark)
        intent.putExtra("CATEGORY", category)
        intent.putExtra("MARK_TOTAL", questionPaperList.size)
        intent.putExtra("QUESTION_YEAR", questionYear)
        // The status list goes as a Serializable ArrayList, which review mode reads back with
        // getIntegerArrayListExtra.
        intent.putExtra("REVIEW_LIST", reviewList as Serializable?)
        startActivity(intent)
        // finish takes the exam off the back stack, so back from the results does not return to
        // it.
        finish()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the exam only when no drawer is open.
        if (question_paper_exam_drawerLayout.isDrawerOpen(Gravity.LEFT)) question_paper_exam_drawerLayout.closeDrawers() else super.onBackPressed()
    }

    class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private var questionNoTxt: TextView? = rootView.findViewById(R.id.view_online_exam_question_txt)
        var reviewImage: ImageView? = rootView.findViewById(R.id.view_online_exam_question_img)
        fun setData(position: Int, reviewStatus: Int) {
            questionNoTxt?.text = (position + 1).toString()
            // Only the statuses 0, 1 and 5 set an image. Any other value leaves whatever image the
            // recycled view last showed.
            when (reviewStatus) {
                0 -> {
                    reviewImage?.setImageResource(R.drawable.btn_not_answerd_circle)
                }
                1 -> {
                    reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                }
                5 -> {
                    reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
                }
            }
        }
    }
}
