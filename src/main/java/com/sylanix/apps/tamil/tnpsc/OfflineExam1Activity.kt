/*
 * Runs an offline four-option exam read from a JSON file: parseData loads every question into
 * parallel lists, then picks a set of up to 25 distinct ones at random, rebuilds a saved set from
 * its indices, or, in review mode, takes the set, statuses and user answers from intent extras.
 * The chosen set lives in position-aligned lists (the random* lists, actualAnswerList, reviewList,
 * userAnswerList) that setQuestion, the drawer and scoring read through currentQuestion. Parsing
 * is posted from onCreate or onRestoreInstanceState and ends in setQuestion. When ads are on, the
 * first display waits until the interstitial load finishes. Submitting scores the answers and
 * starts OfflineResult1Activity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.TourDialog
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView
import java.io.File
import java.io.FileInputStream
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

class OfflineExam1Activity : AppCompatActivity() {
    private lateinit var preferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Every question parsed from the file, parallel by index with the four option lists,
     * answerList and explanationList: entry i of each belongs to question i.
     */
    private lateinit var questionList: ArrayList<String>
    private lateinit var option1List: ArrayList<String>
    private lateinit var option2List: ArrayList<String>
    private lateinit var option3List: ArrayList<String>
    private lateinit var option4List: ArrayList<String>
    /**
     * Correct option number for each question in the chosen set, in the same order as
     * randomQuestionNumberList; showResults compares userAnswerList against it.
     */
    private lateinit var actualAnswerList: ArrayList<Int>
    private lateinit var explanationList: ArrayList<String>
    /**
     * Correct option number of every parsed question: an integer string in most files, a letter
     * mapped by convertAnswertoInteger in the experts file.
     */
    private lateinit var answerList: ArrayList<Int>
    /**
     * Matched against Menus values to pick the theme, the file shape parseData expects and the
     * answer format.
     */
    private var category = 0
    /**
     * Zero-based position in the chosen set; setQuestion, selectAnswer and the review mark button
     * all index the aligned lists with it.
     */
    private var currentQuestion = 0
    /**
     * Status 0 in reviewList, the same value as an empty answer in userAnswerList, which
     * selectAnswer relies on when it compares the two.
     */
    private var notAnswered = 0
    private var level = 0
    /**
     * Set from the intent; review mode shows correct answers, the user's earlier answers and
     * explanations instead of option buttons, and turns submit into a back button.
     */
    private var isReview = false
    private var isSubmit = false
    /**
     * Chosen option, 1 to 4, for each question in the set; 0 means none chosen.
     */
    private lateinit var userAnswerList: IntArray
    /**
     * Filled by onSubmit with the text of each chosen option or the not-answered string, then
     * passed on as USER_ANSWER_LIST.
     */
    private lateinit var userAnswerListString: Array<String?>
    /**
     * Text of the chosen questions in display order; the random draw also checks it to reject a
     * question text that is already picked.
     */
    private lateinit var randomQuestionList: ArrayList<String>
    private lateinit var randomOption1List: ArrayList<String>
    private lateinit var randomOption2List: ArrayList<String>
    private lateinit var randomOption3List: ArrayList<String>
    private lateinit var randomOption4List: ArrayList<String>
    private lateinit var randomExplanationList: ArrayList<String>
    /**
     * Per-question status in the chosen set: notAnswered, answered or markedReview. It backs the
     * drawer icons and the submit warning.
     */
    private lateinit var reviewList: MutableList<Int>
    /**
     * Index into the parsed lists for each chosen question. It is saved across recreation and
     * passed to the result screen, so the same set can be rebuilt from it.
     */
    private lateinit var randomQuestionNumberList: ArrayList<Int>
    /**
     * Path of the JSON question file, read in onCreate and read again in onRestoreInstanceState.
     */
    private var fileName = ""
    /**
     * Used only for the Kattaya Tamil category: parseData keeps questions whose className equals
     * it, or all of them when it is 0.
     */
    private var classIndex = 0
    /**
     * Added to the app's written-exam list when the exam is submitted; -1 when the intent has no
     * such extra.
     */
    private var expertsExamId = -1
    /**
     * Exam length: 25, or fewer when the file holds fewer distinct questions. It sizes
     * userAnswerList and userAnswerListString and bounds every per-question loop.
     */
    private var totalQuestions = 25
    /**
     * Status 1 in reviewList; together with notAnswered (0) and markedReview (5) these match the
     * three icons ExamOnlineViewHolder draws.
     */
    private val answered = 1
    private val markedReview = 5
    /**
     * Progress bar step for one question, 100 / (totalQuestions - 1); moves and jumps push this
     * value or a multiple of it.
     */
    private var progressUnit = 0.0f
    /**
     * Scratch value in refreshSize: a view's text size in sp with the last applied offset removed.
     */
    private var viewArticleDefaultFontSize = 0.0f
    /**
     * Font offset, in sp, that refreshSize last added to the question and option text.
     */
    private var appliedFontSize = 0.0f
    /**
     * Taken from the app in onCreate; while true, onCreate skips reading and parsing the file.
     */
    private var isOrientationChanged = false
    /**
     * Loaded interstitial; null before the load completes, after it fails, and once the ad has
     * been shown.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * True once an ad has been shown, or right away when ads are removed; saved in the instance
     * state so a recreated activity does not show another one.
     */
    private var isAdShown = false
    /**
     * Set by setQuestion; handleFirstTimeLoading waits for it so the ad is not shown before the
     * first question has been set.
     */
    private var pageLoaded = false
    /**
     * Set by displayPageContent; until then each ad load result and each setQuestion call goes
     * through handleFirstTimeLoading.
     */
    private var firstPageLoaded = false
    /**
     * True from prepareAds until a load callback runs; handleFirstTimeLoading waits while it is
     * set.
     */
    private var adLoadingInProgress = false
    /**
     * Scratch value for showCurrentOrientation.
     */
    private var currentScreenOrientation = -1
    /**
     * Orientation saved app-wide, true for portrait; onCreate requests landscape again when it is
     * false.
     */
    private var isPortrait = true
    /**
     * When true, onSubmit skips the confirmation dialog.
     */
    private var isEnded = false
    /**
     * Set by setQuestion once a set is shown; saved so onRestoreInstanceState knows whether
     * randomQuestionNumberList holds a drawn set to rebuild.
     */
    private var isExamStarted = false

    /**
     * Evaluated on first use, so the cast happens only after the activity has an application.
     */
    private val app by lazy { application as TnpscApplication }


    /**
     * Reads the exam settings from intent extras, themes the views by category, wires the drawer
     * and toolbar buttons and starts the ad load. Only a fresh, non-recreated start reads the file
     * here. The ad load and the posted parse then finish in either order, and
     * handleFirstTimeLoading joins them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_exam1)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Forces light mode for the whole app, not only this screen, since setDefaultNightMode is
        // app-wide.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        questionList = ArrayList()
        option1List = ArrayList()
        option2List = ArrayList()
        option3List = ArrayList()
        option4List = ArrayList()
        actualAnswerList = ArrayList()
        explanationList = ArrayList()
        answerList = ArrayList()
        randomExplanationList = ArrayList()
        randomQuestionList = ArrayList()
        randomOption1List = ArrayList()
        randomOption2List = ArrayList()
        randomOption3List = ArrayList()
        randomOption4List = ArrayList()
        randomQuestionNumberList = ArrayList()
        reviewList = ArrayList()
        // Sized for the default 25. parseData's random branch reallocates both when fewer
        // questions qualify, and onRestoreInstanceState replaces them with saved copies.
        userAnswerList = IntArray(totalQuestions)
        userAnswerListString = arrayOfNulls(totalQuestions)
        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        category = intent.getIntExtra("CATEGORY", 0)
        level = intent.getIntExtra("LEVEL", 0)
        isReview = intent.getBooleanExtra("isReview", false)
        fileName = intent.getStringExtra("FILENAME").toString()
        classIndex = intent.getIntExtra("CLASS_INDEX", 0)
        expertsExamId = intent.getIntExtra("EXPERTS_EXAM_ID", -1)
        findViewById<TextView>(R.id.offline_exam_title_txt).text =
            intent.getStringExtra("TOPIC")
        // Each known category applies its own drawables and colours; any other category keeps the
        // layout's defaults.
        if (category == Menus.CATEGORY_TAMIL_GK.value) setGKIcons()
        else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) setGeneralTamilIcons()
        else if (category == Menus.CATEGORY_VAO.value) setVAOIcons()
        else if (category == Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value) setKattayaTamilIcons()
        else if (category == Menus.CATEGORY_EXPERTS_QP.value) setTNPSCExpertsIcons()
        // The tour appears once app-wide and never in review mode; the dialog's callback records
        // that it was shown.
        if (!isReview && !app.isExamTourShown()) {
            val tourDialog = TourDialog(this)
            tourDialog.show()
            tourDialog.setDialog { app.setExamTourShown() }
        }
        // Registered without a toolbar; the second toggle below adds the toolbar icon and the
        // drawer-open hook, and both listen to the same drawer.
        val mDrawerToggle: ActionBarDrawerToggle = ActionBarDrawerToggle(
            this@OfflineExam1Activity,
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout),
            R.string.app_name,
            R.string.app_name
        )
        findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout)
            .addDrawerListener(mDrawerToggle)
        // Refreshes the rows of an existing adapter before opening; opening then fires
        // onDrawerOpened, which builds a new adapter anyway.
        findViewById<ImageView>(R.id.offline_exam_review_btn).setOnClickListener {
            if (findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).adapter != null) {
                findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).adapter!!.notifyDataSetChanged()
            }
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout).openDrawer(
                Gravity.START
            )
        }
        // Toggles the mark on the current question. Marking sets status 5 and the pressed icon,
        // which every category shares. Unmarking restores answered if an option is stored in
        // userAnswerList, otherwise notAnswered, and shows the category's plain icon.
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).setOnClickListener {
            if (reviewList[currentQuestion] == markedReview) {
                reviewList[currentQuestion] =
                    if (userAnswerList[currentQuestion] == 0) notAnswered else answered
                findViewById<ImageView>(R.id.offline_exam_review_mark_btn).setBackgroundResource(
                    if (category == Menus.CATEGORY_TAMIL_GK.value) R.drawable.img_gk_exam_review else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) R.drawable.img_gt_study_exam_review else if (category == Menus.CATEGORY_VAO.value) R.drawable.img_vao_review else if (category == Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value)
                        R.drawable.img_gt_study_exam_review else R.drawable.img_qp_experts_review
                )
            } else {
                reviewList[currentQuestion] = markedReview
                findViewById<ImageView>(R.id.offline_exam_review_mark_btn).setBackgroundResource(
                    R.drawable.img_gt_study_exam_review_pressed
                )
            }
        }
        // Steps the stored offset by 2 sp: 0 becomes 2, then 4, then wraps to -4, -2 and back to
        // 0. refreshSize then applies the new value to the question and options.
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).setOnClickListener {
            var fontSize = app.getExamFontSize()
            if (fontSize >= -4f && fontSize < 4f) {
                fontSize += 2f
            } else if (fontSize == 4f) {
                fontSize = -4f
            }
            app.saveExamFontSize(fontSize)
            refreshSize()
        }
        // Rebuilds the question overview list each time the drawer opens
        val toggle = object : ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout),
            findViewById<Toolbar>(R.id.offline_exam_toolbar),
            R.string.app_name,
            R.string.app_name
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                prepareDrawerList()
            }
        }
        toggle.isDrawerIndicatorEnabled = true
        findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout)
            .addDrawerListener(toggle)
        // syncState draws the drawer icon to match whether the drawer is open or closed.
        toggle.syncState()
        // Review mode hides the option buttons before any question is set and shows the answer,
        // user answer and explanation views.
        if (isReview) {
            handleButtons()
        }
        // Both values live in the app object, so they carry over into the new instance after an
        // orientation request.
        isOrientationChanged = app.isOrientationChanged()
        isPortrait = app.getCurrentOrientation()
        // With ads removed no load starts, adLoadingInProgress stays false and setQuestion
        // displays the content directly.
        if (!app.adsRemoved) {
            prepareAds()
        }

        // Requests the landscape choice saved app-wide again when this instance is requesting
        // portrait, and flags the change so the load below is skipped on this pass.
        if (!isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isOrientationChanged = true
            app.setOrientationChanged(true)
        }


        // Requesting an orientation above recreates the activity, so this pass skips loading, as
        // does any recreated instance: it loads the questions in onRestoreInstanceState from the
        // saved indices instead of drawing a new set.
        if (!isOrientationChanged && savedInstanceState == null) {
            // The whole file is read on the main thread here; only parsing is posted.
            // FileInputStream throws if the path cannot be opened.
            val json: String = FileInputStream(File(fileName)).bufferedReader().use { it.readText() }
            val looper = Looper.myLooper()!!
            // Parsing is posted to the main looper so it runs after the current lifecycle
            // callbacks return.
            Handler(looper)
                .post(Runnable {
                    // The experts file is a bare JSON array, so it is wrapped under "data" to
                    // match the object shape parseData reads. Other categories must already be an
                    // object with a "data" array, or getJSONArray throws.
                    if (category == Menus.CATEGORY_EXPERTS_QP.value) {
                        val dataObject = JSONObject()
                        dataObject.put("data", JSONArray(json))
                        parseData(dataObject)
                    } else {
                        parseData(JSONObject(json))
                    }
                })
        }
        // Each tap calls showCurrentOrientation to request the other orientation.
        findViewById<ImageView>(R.id.offline_exam_orientation_btn).setOnClickListener {
            showCurrentOrientation()
        }
    }

    /**
     * An unspecified request falls back to the current configuration. A portrait request flips to
     * landscape, and a landscape request is released to unspecified (an unspecified one in landscape
     * turns to portrait). The app-wide flag tells the recreated activity that this was an
     * orientation change.
     */
    private fun showCurrentOrientation() {
        currentScreenOrientation = requestedOrientation
        if (currentScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            currentScreenOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        when (currentScreenOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                app.setCurrentOrientation(true)
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                app.setCurrentOrientation(false)
            }
        }
        app.setOrientationChanged(true)
    }

    /**
     * Saves what a new instance needs to rebuild the same exam: position, answers, statuses, the
     * drawn indices and whether a set was drawn yet. The reviewList cast holds because every value
     * assigned to it in this class is an ArrayList.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_QUESTION", currentQuestion)
        outState.putBoolean("IS_ADS_SHOWN", isAdShown)
        outState.putIntArray("USER_ANSWER_LIST", userAnswerList)
        outState.putStringArray("USER_ANSWER_LIST_STRING", userAnswerListString)
        outState.putBoolean("IS_EXAM_STARTED", isExamStarted)
        outState.putIntegerArrayList("RANDOM_QUESTION_LIST", randomQuestionNumberList)
        outState.putIntegerArrayList("REVIEW_LIST", reviewList as ArrayList<Int>)
    }

    /**
     * Restores answers, review statuses and the chosen question indices. It then re-reads the file
     * and parses with isFromOnCreate false, so the same questions are rebuilt from
     * randomQuestionNumberList rather than drawn again.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentQuestion = savedInstanceState.getInt("CURRENT_QUESTION")
        isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
        userAnswerList = savedInstanceState.getIntArray("USER_ANSWER_LIST")!!
        userAnswerListString = savedInstanceState.getStringArray("USER_ANSWER_LIST_STRING")!!
        reviewList = savedInstanceState.getIntegerArrayList("REVIEW_LIST")!!
        randomQuestionNumberList =
            savedInstanceState.getIntegerArrayList("RANDOM_QUESTION_LIST")!!
        isExamStarted = savedInstanceState.getBoolean("IS_EXAM_STARTED")
        // Without a drawn set, totalQuestions keeps its default 25 and parseData draws a fresh set
        // instead.
        if (isExamStarted) totalQuestions = randomQuestionNumberList.size
        // Cleared so that the next onCreate without saved state loads the file itself.
        app.setOrientationChanged(false)
        // The parsed lists are not saved, only indices, answers and statuses, so the file has to
        // be parsed again.
        val json: String = FileInputStream(File(fileName)).bufferedReader().use { it.readText() }
        val looper = Looper.myLooper()!!
        Handler(looper)
            .post(Runnable {
                // Same wrapping as in onCreate; passing false selects the rebuild path in
                // parseData when the exam had started.
                if (category == Menus.CATEGORY_EXPERTS_QP.value) {
                    val dataObject = JSONObject()
                    dataObject.put("data", JSONArray(json))
                    parseData(dataObject, false)
                } else {
                    parseData(JSONObject(json), false)
                }
            })
        // With 25 questions one step of the progress bar is 100 / (25 - 1) ≈ 4.17, so question
        // index 24 reaches 100.
        // Restoring at index 10 pushes about 41.7.
        progressUnit = 100.0f / (totalQuestions - 1)
        pushProgressView(progressUnit * currentQuestion, true)
    }

    /**
     * Builds a fresh adapter, a row per question, on each drawer open, so row icons reflect the
     * current reviewList.
     */
    internal fun prepareDrawerList() {
        findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).adapter =
            object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ExamOnlineViewHolder {
                    return ExamOnlineViewHolder(
                        LayoutInflater.from(this@OfflineExam1Activity)
                            .inflate(R.layout.view_online_exam_drawer, parent, false)
                    )
                }
                override fun onBindViewHolder(holder: ExamOnlineViewHolder, position: Int) {
                    // Row position equals the question's position in the set, so
                    // reviewList[position] picks its status icon.
                    holder.setData(position, reviewList[position])
                    holder.reviewImage?.setOnClickListener {
                        // jumpToQuestion expects a 1-based number, hence position + 1.
                        jumpToQuestion(position + 1)
                    }
                }

                // One row per question in the chosen set.
                override fun getItemCount(): Int {
                    return totalQuestions
                }
            }
        setScrollPosition()
    }

    private fun setScrollPosition() {
        // The scroll is posted 250 ms later on the list itself, after the adapter set in
        // prepareDrawerList, and brings the current question's row into view.
        findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).postDelayed({
            findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List)
                .smoothScrollToPosition(currentQuestion)
        }, 250)
    }

    /**
     * Moves to a 1-based question number and shifts the progress bar by the difference. From
     * question 3 to 7 it adds 4 progress units, and from 7 back to 3 it removes 4. The same number
     * only reloads the question. A number out of range shows a toast. Either way the drawer
     * closes.
     */
    private fun jumpToQuestion(jumpCount: Int) {
        if (jumpCount > 0 && jumpCount <= questionList.size) {
            if (jumpCount > currentQuestion + 1) {
                pushProgressView(
                    progressUnit * (jumpCount.toFloat() - (currentQuestion + 1)),
                    true
                )
            } else if (jumpCount < currentQuestion + 1) {
                pushProgressView(
                    progressUnit * ((currentQuestion + 1).toFloat() - jumpCount),
                    false
                )
            }
            currentQuestion = jumpCount - 1
            setQuestion(currentQuestion)
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout).closeDrawers()
        } else {
            Toast.makeText(this, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG).show()
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout).closeDrawers()
        }
    }

    /**
     * Moves the bar by a relative amount, not to an absolute position; callers pass one
     * progressUnit or a multiple of it. runOnUiThread runs the change at once on the main thread
     * and posts it otherwise.
     */
    private fun pushProgressView(progress: Float, isAddProgress: Boolean) {
        runOnUiThread {
            if (isAddProgress) findViewById<ProgressFlowView>(R.id.offline_exam_progress_view)
                .addProgress(progress) else findViewById<ProgressFlowView>(R.id.offline_exam_progress_view)
                .removeProgress(progress)
        }
    }

    /**
     * Checks the button for option 1 to 4 and unchecks all four for any other value. Checking one
     * here does not clear the others, so setQuestion and selectAnswer first pass 0.
     */
    private fun showSelectedAnswer(selected: Int) {
        when (selected) {
            1 -> findViewById<RadioButton>(R.id.offline_exam_option1_txt).isChecked = true
            2 -> findViewById<RadioButton>(R.id.offline_exam_option2_txt).isChecked = true
            3 -> findViewById<RadioButton>(R.id.offline_exam_option3_txt).isChecked = true
            4 -> findViewById<RadioButton>(R.id.offline_exam_option4_txt).isChecked = true
            else -> uncheckOptions()
        }
    }

    private fun uncheckOptions() {
        findViewById<RadioButton>(R.id.offline_exam_option1_txt).isChecked = false
        findViewById<RadioButton>(R.id.offline_exam_option2_txt).isChecked = false
        findViewById<RadioButton>(R.id.offline_exam_option3_txt).isChecked = false
        findViewById<RadioButton>(R.id.offline_exam_option4_txt).isChecked = false
    }

    /**
     * Level 1 gets the _en font button drawable and any other level the _ta one; the rest of the
     * GK theme does not depend on level.
     */
    private fun setGKIcons() {
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).background =
            if (level == 1) ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_increase_en, null
            ) else ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_increase_ta, null
            )
        findViewById<ProgressFlowView>(R.id.offline_exam_progress_view).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_submit_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null
            )
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_review, null)
        findViewById<ImageView>(R.id.offline_exam_orientation_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_orientation, null)
        findViewById<ImageView>(R.id.offline_exam_review_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_gk_drawer, null)
        findViewById<TextView>(R.id.offline_exam_question_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalKnowledgeDark)
        )
        findViewById<TextView>(R.id.offline_exam_title_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalKnowledgeDark)
        )
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalKnowledgeDark)
        )
        findViewById<TextView>(R.id.offline_exam_progress_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalKnowledgeDark)
        )
        findViewById<TextView>(R.id.offline_exam_previous_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_next_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null
            )
        setStatusBarColor(R.color.generalKnowledge)
    }

    /**
     * Sets fewer views than the other themes: the mark, orientation, drawer, previous and next
     * buttons and the progress text keep their layout defaults.
     */
    private fun setGeneralTamilIcons() {
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_tamil_font_increase, null
            )
        findViewById<ProgressFlowView>(R.id.offline_exam_progress_view).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_progress_view_pothu_tamil_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_submit_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_progress_view_pothu_tamil_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_question_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalTamilDark)
        )
        findViewById<TextView>(R.id.offline_exam_title_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalTamilDark)
        )
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).setTextColor(
            ContextCompat.getColor(this, R.color.generalTamilDark)
        )
        setStatusBarColor(R.color.generalTamil)
    }

    /**
     * One drawable serves the progress bar and all three text buttons, and vaoDark colours all
     * four texts.
     */
    private fun setVAOIcons() {
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_vao_font_increase, null
            )
        findViewById<ProgressFlowView>(R.id.offline_exam_progress_view).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_vao_progress_view_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_question_txt).setTextColor(
            ContextCompat.getColor(this, R.color.vaoDark)
        )
        findViewById<TextView>(R.id.offline_exam_title_txt).setTextColor(
            ContextCompat.getColor(this, R.color.vaoDark)
        )
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).setTextColor(
            ContextCompat.getColor(this, R.color.vaoDark)
        )
        findViewById<TextView>(R.id.offline_exam_progress_txt).setTextColor(
            ContextCompat.getColor(this, R.color.vaoDark)
        )
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_vao_review, null)
        findViewById<ImageView>(R.id.offline_exam_orientation_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_vao_orientation, null)
        findViewById<ImageView>(R.id.offline_exam_review_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_vao_drawer, null)
        findViewById<TextView>(R.id.offline_exam_previous_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_vao_progress_view_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_next_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_vao_progress_view_oval_corner, null
            )
        findViewById<TextView>(R.id.offline_exam_submit_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_vao_progress_view_oval_corner, null
            )
        setStatusBarColor(R.color.vao)
    }

    /**
     * The status bar takes the dark colour here, while the GK, General Tamil and VAO themes use
     * their base colours.
     */
    private fun setTNPSCExpertsIcons() {
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_tnpsc_question_paper_font_increase, null
            )
        findViewById<ProgressFlowView>(R.id.offline_exam_progress_view).background =
            ResourcesCompat.getDrawable(resources, R.drawable.background_oval_qp, null)
        findViewById<TextView>(R.id.offline_exam_question_txt).setTextColor(
            ContextCompat.getColor(this, R.color.tnpsc_question_paper_dark)
        )
        findViewById<TextView>(R.id.offline_exam_title_txt).setTextColor(
            ContextCompat.getColor(this, R.color.tnpsc_question_paper_dark)
        )
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).setTextColor(
            ContextCompat.getColor(this, R.color.tnpsc_question_paper_dark)
        )
        findViewById<TextView>(R.id.offline_exam_progress_txt).setTextColor(
            ContextCompat.getColor(this, R.color.tnpsc_question_paper_dark)
        )
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.img_qp_experts_review, null
            )
        findViewById<ImageView>(R.id.offline_exam_orientation_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.img_qp_experts_orient, null
            )
        findViewById<ImageView>(R.id.offline_exam_review_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.img_qp_drawer_qp, null
            )
        findViewById<TextView>(R.id.offline_exam_previous_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.background_oval_qp, null)
        findViewById<TextView>(R.id.offline_exam_next_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.background_oval_qp, null)
        findViewById<TextView>(R.id.offline_exam_submit_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.background_oval_qp, null)
        setStatusBarColor(R.color.tnpsc_question_paper_dark)
    }

    /**
     * Shares the font button and review icon drawables with General Tamil but has its own progress
     * and button background.
     */
    private fun setKattayaTamilIcons() {
        findViewById<ImageView>(R.id.offline_exam_font_resize_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_tamil_font_increase, null
            )
        findViewById<ProgressFlowView>(R.id.offline_exam_progress_view).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.button_oval_corner_kattaya_tamil, null
            )
        findViewById<TextView>(R.id.offline_exam_question_txt).setTextColor(
            ContextCompat.getColor(this, R.color.kattaya_tamil_dark)
        )
        findViewById<TextView>(R.id.offline_exam_title_txt).setTextColor(
            ContextCompat.getColor(this, R.color.kattaya_tamil_dark)
        )
        findViewById<TextView>(R.id.offline_exam_question_flow_txt).setTextColor(
            ContextCompat.getColor(this, R.color.kattaya_tamil_dark)
        )
        findViewById<TextView>(R.id.offline_exam_progress_txt).setTextColor(
            ContextCompat.getColor(this, R.color.kattaya_tamil_dark)
        )
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).background =
            ResourcesCompat.getDrawable(resources, R.drawable.img_gt_study_exam_review, null)
        findViewById<ImageView>(R.id.offline_exam_orientation_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.btn_pothu_tamil_orient, null
            )
        findViewById<ImageView>(R.id.offline_exam_review_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.study_exam_drawer_img, null
            )
        findViewById<TextView>(R.id.offline_exam_previous_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.button_oval_corner_kattaya_tamil, null
            )
        findViewById<TextView>(R.id.offline_exam_next_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.button_oval_corner_kattaya_tamil, null
            )
        findViewById<TextView>(R.id.offline_exam_submit_btn).background =
            ResourcesCompat.getDrawable(
                resources, R.drawable.button_oval_corner_kattaya_tamil, null
            )

        setStatusBarColor(R.color.kattaya_tamil_dark)
    }

    /**
     * Decides what the page shows. With ads removed it displays content. With a loaded ad not yet
     * shown it hides the content behind the loading view and shows the ad, leaving the return to
     * the content callback. Otherwise it displays content. isAdShown is set as soon as the ad is
     * shown, so later calls do not show another one.
     */
    private fun showAd() {
        runOnUiThread {
            if (app.adsRemoved) {
                displayPageContent()
                isAdShown = true
            } else if (interstitialAdMob != null && !isAdShown) {
                showLoadingView()
                // Attached before show, so both dismissal and a failure to show bring the content
                // back.
                setCallBack()
                interstitialAdMob?.show(this)
                isAdShown = true
            } else {
                displayPageContent()
            }
        }
    }

    /**
     * Attaches the callbacks that bring the content back after the ad closes or fails to show; it
     * does nothing when no ad is loaded.
     */
    private fun setCallBack() {
        if (interstitialAdMob != null) {
            interstitialAdMob!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    displayPageContent()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Clearing the flag lets handleFirstTimeLoading reach showAd. Since isAdShown
                    // is already true by then, showAd displays the content. On a later page the
                    // content is displayed here.
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    } else {
                        displayPageContent()
                    }
                }

                // Drops the shown ad so no later call can show the same object.
                override fun onAdShowedFullScreenContent() {
                    interstitialAdMob = null
                }
            }
        }
    }

    /**
     * The flag is set before the request so handleFirstTimeLoading waits for the result even if
     * parsing finishes first.
     */
    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            prepareAdMob()
        }
    }

    /**
     * Both callbacks clear the in-progress flag and, while the first page has not been displayed,
     * retry handleFirstTimeLoading, which goes on only if setQuestion has already run. A failed
     * load leaves interstitialAdMob null, so showAd just displays the content.
     */
    private fun prepareAdMob() {
        val adRequestMob: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequestMob,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAdMob = null
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAdMob = ad
                    adLoadingInProgress = false
                    if (!firstPageLoaded) {
                        handleFirstTimeLoading()
                    }
                }
            }
        )
    }

    /**
     * Joins the two asynchronous starts: it acts only once a question has been set and the ad load
     * is over. If the ad loads first, the later setQuestion call gets through; if parsing ends
     * first, the load callback does.
     */
    private fun handleFirstTimeLoading() {
        if (pageLoaded && !adLoadingInProgress) {
            showAd()
        }
    }

    /**
     * Used only while an interstitial is about to show; displayPageContent reverses all three
     * visibilities.
     */
    private fun showLoadingView() {
        findViewById<ConstraintLayout>(R.id.offline_exam_root_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.offline_exam_nav_drawer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.offline_exam_loading_layout).visibility = View.VISIBLE
    }

    /**
     * The only place that sets firstPageLoaded, after which setQuestion stops routing through
     * handleFirstTimeLoading.
     */
    private fun displayPageContent() {
        findViewById<ConstraintLayout>(R.id.offline_exam_root_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.offline_exam_nav_drawer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.offline_exam_loading_layout).visibility = View.GONE
        firstPageLoaded = true
    }

    /**
     * Review-mode layout: options hidden, marking disabled, submit dimmed. setQuestion fills the
     * answer, user answer and explanation texts.
     */
    private fun handleButtons() {
        findViewById<ImageView>(R.id.offline_exam_review_mark_btn).isClickable = false
        findViewById<TextView>(R.id.offline_exam_submit_btn).alpha = 0.5f
        findViewById<RadioButton>(R.id.offline_exam_option1_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.offline_exam_option2_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.offline_exam_option3_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.offline_exam_option4_txt).visibility = View.GONE
        findViewById<TextView>(R.id.offline_exam_answer_txt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.offline_exam_user_answer_txt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.offline_exam_explanation_txt).visibility = View.VISIBLE
    }

    /**
     * Adds the stored offset to the size each view has now, converted from px to sp, less the
     * offset applied last time. A 16 sp question with offset 2 becomes 18 sp. A second call with
     * offset 4 starts from 18 - 2 sp and gives 20 sp.
     */
    private fun refreshSize() {
        val textSizeChange: Float = app.getExamFontSize()
        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<TextView>(R.id.offline_exam_question_txt).textSize
        ) - appliedFontSize
        // setTextSize with one argument takes sp, matching the pixelsToSp conversion above.
        findViewById<TextView>(R.id.offline_exam_question_txt)
            .setTextSize(viewArticleDefaultFontSize + textSizeChange)
        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.offline_exam_option1_txt).textSize
        ) - appliedFontSize
        findViewById<RadioButton>(R.id.offline_exam_option1_txt)
            .setTextSize(viewArticleDefaultFontSize + textSizeChange)
        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.offline_exam_option2_txt).textSize
        ) - appliedFontSize
        findViewById<RadioButton>(R.id.offline_exam_option2_txt)
            .setTextSize(viewArticleDefaultFontSize + textSizeChange)
        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.offline_exam_option3_txt).textSize
        ) - appliedFontSize
        findViewById<RadioButton>(R.id.offline_exam_option3_txt)
            .setTextSize(viewArticleDefaultFontSize + textSizeChange)
        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.offline_exam_option4_txt).textSize
        ) - appliedFontSize
        findViewById<RadioButton>(R.id.offline_exam_option4_txt)
            .setTextSize(viewArticleDefaultFontSize + textSizeChange)
        appliedFontSize = textSizeChange
    }

    /**
     * Loads every item of the "data" array into the parsed lists, then fills the aligned set lists
     * by one of three paths: from intent extras in review mode, from saved indices after a restore
     * of a started exam, or by a random draw. It ends by computing progressUnit and showing
     * currentQuestion. A missing key makes org.json throw, and a non-numeric answer string makes
     * toInt throw.
     */
    private fun parseData(rootObject: JSONObject, isFromOnCreate: Boolean = true) {
        val dataArray = rootObject.getJSONArray("data")

        for (i in 0 until dataArray.length()) {
            val dataObject = dataArray.getJSONObject(i)
            if (category == Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value) {
                // Only items for classIndex are kept, or all when classIndex is 0. Skipped items
                // never enter the parsed lists, so every stored index refers to the filtered
                // lists.
                if (dataObject.getInt("className") == classIndex || classIndex == 0) {
                    questionList.add(dataObject.getString("question"))
                    option1List.add(dataObject.getString("option1"))
                    option2List.add(dataObject.getString("option2"))
                    option3List.add(dataObject.getString("option3"))
                    option4List.add(dataObject.getString("option4"))
                    answerList.add(dataObject.getString("answer").toInt())
                    // The "~~~~" marker is removed from explanations in every category.
                    explanationList.add(
                        dataObject.getString("explanation")
                            .replace("~~~~", "")
                    )
                }
            } else if (category == Menus.CATEGORY_EXPERTS_QP.value) {
                questionList.add(dataObject.getString("question"))
                option1List.add(dataObject.getString("option1"))
                option2List.add(dataObject.getString("option2"))
                option3List.add(dataObject.getString("option3"))
                option4List.add(dataObject.getString("option4"))
                // Experts answers are letters that convertAnswertoInteger turns into option
                // numbers 1 to 4.
                answerList.add(convertAnswertoInteger(dataObject.getString("answer")))
                explanationList.add(
                    dataObject.getString("explanation")
                        .replace("~~~~", "")
                )
            } else {
                questionList.add(dataObject.getString("question"))
                option1List.add(dataObject.getString("option1"))
                option2List.add(dataObject.getString("option2"))
                option3List.add(dataObject.getString("option3"))
                option4List.add(dataObject.getString("option4"))
                answerList.add(dataObject.getString("answer").toInt())
                explanationList.add(
                    dataObject.getString("explanation")
                        .replace("~~~~", "")
                )
            }
        }
        log("${questionList.size}")
        if (isReview) {
            // Review mode takes the set and the saved statuses from the intent. getUserAnswer
            // reads the user's answers later, so userAnswerList keeps its zeros.
            randomQuestionNumberList = intent.getIntegerArrayListExtra("RANDOM_QUESTION_NUMBER_LIST")!!
            totalQuestions = randomQuestionNumberList.size
            randomQuestionList = intent.getStringArrayListExtra("RANDOM_QUESTION_LIST")!!
            reviewList = intent.getIntegerArrayListExtra("REVIEW_LIST")!!
            // Submit becomes a back button; onSubmit calls onBackPressed in review mode.
            findViewById<TextView>(R.id.offline_exam_submit_btn).text = "Back"
            // Rebuilds options, explanations and correct answers from the indices, in set order.
            for (i in 0 until totalQuestions) {
                randomOption1List.add(option1List[randomQuestionNumberList[i]])
                randomOption2List.add(option2List[randomQuestionNumberList[i]])
                randomOption3List.add(option3List[randomQuestionNumberList[i]])
                randomOption4List.add(option4List[randomQuestionNumberList[i]])
                randomQuestionList.add(questionList[randomQuestionNumberList[i]])
                randomExplanationList.add(explanationList[randomQuestionNumberList[i]])
                actualAnswerList.add(answerList[randomQuestionNumberList[i]])
            }
        } else if (!isFromOnCreate && isExamStarted) {
            // A restored exam that had started: userAnswerList and reviewList came back from the
            // saved state, so only the text lists and correct answers are rebuilt from the saved
            // indices.
            for (i in 0 until totalQuestions) {
                randomOption1List.add(option1List[randomQuestionNumberList[i]])
                randomOption2List.add(option2List[randomQuestionNumberList[i]])
                randomOption3List.add(option3List[randomQuestionNumberList[i]])
                randomOption4List.add(option4List[randomQuestionNumberList[i]])
                randomQuestionList.add(questionList[randomQuestionNumberList[i]])
                randomExplanationList.add(explanationList[randomQuestionNumberList[i]])
                actualAnswerList.add(answerList[randomQuestionNumberList[i]])
            }
        } else {
            // Picks distinct random questions, skipping blank ones
            val random = Random()
            // Fills 25 slots with distinct questions, or as many as the file holds distinct
            // question texts longer than one character. A draw is retried while its text is
            // already picked or is one character or shorter.
            // Each pick records its source index in randomQuestionNumberList, which is what gets
            // saved and passed on. Every random* list and actualAnswerList stays aligned with it
            // by position.
            totalQuestions = minOf(totalQuestions, questionList.filter { it.length > 1 }.distinct().size)
            // Resized to the possibly smaller count; onSubmit and showResults walk these arrays.
            userAnswerList = IntArray(totalQuestions)
            userAnswerListString = arrayOfNulls(totalQuestions)
            for (i in 0 until totalQuestions) {
                var randomInt = random.nextInt(questionList.size)
                var randomExists = true
                while (randomExists) {
                    if (randomQuestionList.contains(questionList[randomInt])) randomInt =
                        random.nextInt(
                            questionList.size
                        ) else {
                        if (questionList[randomInt].length > 1) {
                            randomExists = false
                            randomQuestionList.add(questionList[randomInt])
                            randomQuestionNumberList.add(randomInt)
                            randomOption1List.add(option1List[randomInt])
                            randomOption2List.add(option2List[randomInt])
                            randomOption3List.add(option3List[randomInt])
                            randomOption4List.add(option4List[randomInt])
                            randomExplanationList.add(explanationList[randomInt])
                            actualAnswerList.add(answerList[randomInt])
                            // Each new question starts unanswered, keeping reviewList the same
                            // length as the set.
                            reviewList.add(notAnswered)
                        } else {
                            randomInt = random.nextInt(questionList.size)
                        }
                    }
                }
            }
        }
        for (i in 0 until randomQuestionList.size) {
            log(randomQuestionList[i])
        }
        // Recomputed with the final count. With 10 questions one step is 100 / 9 ≈ 11.1, so the
        // last question reaches 100.
        progressUnit = 100.0f / (totalQuestions - 1)
        // currentQuestion is 0 on a fresh start, or the restored position after recreation.
        setQuestion(currentQuestion)
    }

    /**
     * Maps an answer letter to an option number by exact, case-sensitive match: "B" gives 2, "C" 3
     * and "D" 4, while "A", "b" or any other text gives 1.
     */
    private fun convertAnswertoInteger(answer: String): Int {
        var intAnswer = 1
        when {
            answer.equals("B") -> intAnswer = 2
            answer.equals("C") -> intAnswer = 3
            answer.equals("D") -> intAnswer = 4
        }
        return intAnswer

    }

    /**
     * Shows the question at a 0-based position and settles whether content or an ad appears.
     * Before the first display it defers to handleFirstTimeLoading. After that, a loaded ad that
     * has not been shown goes through showAd; otherwise the content is displayed. It then fills
     * the question, counter, options, correct answer and explanation, restores the selection and
     * mark icon, and marks the exam as started.
     */
    private fun setQuestion(questionNumber: Int) {
        if (questionNumber <= totalQuestions) {
            pageLoaded = true
            if (app.adsRemoved) {
                displayPageContent()
            } else {
                if (firstPageLoaded) {
                    if (!isAdShown) {
                        showAd()
                    } else {
                        displayPageContent()
                    }
                } else {
                    handleFirstTimeLoading()
                }
            }
            // Numbers are shown 1-based: position 0 reads "1 . " followed by the text, and the
            // counter reads 1/25.
            findViewById<TextView>(R.id.offline_exam_question_txt).text =
                (questionNumber + 1).toString() + " . " + randomQuestionList[questionNumber]
            findViewById<TextView>(R.id.offline_exam_progress_txt).text =
                (questionNumber + 1).toString() + "/" + totalQuestions
            findViewById<TextView>(R.id.offline_exam_question_flow_txt).text =
                (questionNumber + 1).toString() + "/" + totalQuestions
            findViewById<RadioButton>(R.id.offline_exam_option1_txt).text =
                randomOption1List[questionNumber]
            findViewById<RadioButton>(R.id.offline_exam_option2_txt).text =
                randomOption2List[questionNumber]
            findViewById<RadioButton>(R.id.offline_exam_option3_txt).text =
                randomOption3List[questionNumber]
            findViewById<RadioButton>(R.id.offline_exam_option4_txt).text =
                randomOption4List[questionNumber]
            // Filled in every mode, while handleButtons makes this view visible only in review
            // mode.
            findViewById<TextView>(R.id.offline_exam_answer_txt).text =
                if (category == Menus.CATEGORY_TAMIL_GK.value && level == 1) {
                    resources.getString(R.string.right_answer_en) + getActualAnswersInString()[questionNumber]
                } else resources.getString(R.string.right_answer) + getActualAnswersInString()[questionNumber]
            // Same text as randomExplanationList at this position, looked up through the source
            // index.
            findViewById<TextView>(R.id.offline_exam_explanation_txt).text =
                explanationList[randomQuestionNumberList[questionNumber]]
            // Review mode compares option texts: the user's answer text from the intent against
            // the correct option text. A match is coloured generalTamil, anything else
            // colorWrongAnswer.
            if (isReview) {
                findViewById<TextView>(R.id.offline_exam_user_answer_txt).text =
                    if (category == Menus.CATEGORY_TAMIL_GK.value && level == 1) {
                        resources.getString(R.string.your_answer_en) + getUserAnswer(questionNumber)
                    } else resources.getString(R.string.your_answer) + getUserAnswer(questionNumber)
                findViewById<TextView>(R.id.offline_exam_user_answer_txt)
                    .setTextColor(
                        if (getActualAnswersInString()[questionNumber] == getUserAnswer(
                                questionNumber
                            )
                        ) ContextCompat.getColor(
                            this, R.color.generalTamil
                        ) else ContextCompat.getColor(this, R.color.colorWrongAnswer)
                    )
            }
            // Keeps the icons of an open drawer in step with the question just shown.
            if (findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).adapter != null) {
                findViewById<RecyclerView>(R.id.offline_exam_nav_drawer_List).adapter!!.notifyDataSetChanged()
            }
            // A marked question shows the pressed icon in every category; otherwise the category's
            // plain icon appears.
            findViewById<ImageView>(R.id.offline_exam_review_mark_btn).setBackgroundResource(
                when {
                    reviewList[questionNumber] == markedReview -> R.drawable.img_gt_study_exam_review_pressed
                    category == Menus.CATEGORY_TAMIL_GK.value -> R.drawable.img_gk_exam_review
                    category == Menus.CATEGORY_TAMIL_GENERAL.value -> R.drawable.img_gt_study_exam_review
                    category == Menus.CATEGORY_VAO.value -> R.drawable.img_vao_review
                    category == Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value -> R.drawable.img_gt_study_exam_review
                    category == Menus.CATEGORY_EXPERTS_QP.value -> R.drawable.img_qp_experts_review
                    else -> R.drawable.img_gt_study_exam_review
                }
            )
            // Clears all four buttons first, since showSelectedAnswer does not uncheck the others
            // when it checks one.
            showSelectedAnswer(0)
            // An index outside userAnswerList throws here, and the empty catch leaves all buttons
            // unchecked.
            try {
                showSelectedAnswer(userAnswerList[questionNumber])
            }catch (e:Exception){
            }
        }
        // Saved in onSaveInstanceState; true tells a restore to rebuild the set from
        // randomQuestionNumberList rather than draw a new one.
        isExamStarted = true
    }

    /**
     * Reads the answer text that arrived in the intent as USER_ANSWER_LIST. With no such extra,
     * ?.get yields null and toString turns it into "null".
     */
    private fun getUserAnswer(questionNumber: Int): String {
        val userAnswerArray = intent.getStringArrayExtra("USER_ANSWER_LIST")
        return userAnswerArray?.get(questionNumber).toString()
    }

    /**
     * The previous button steps back. Every other view steps forward, including an option button
     * passed in from selectAnswer. The progress bar moves at once, while the animation and the new
     * question start 750 ms later. The index stays within 0 to totalQuestions - 1; at either end
     * only a toast is shown.
     */
    fun moveQuestions(view: View) {
        var slideAnimation: Animation? = null
        var isMovingQuestion = false
        if (view.id == R.id.offline_exam_previous_btn) {
            if (currentQuestion == 0) {
                Toast.makeText(this, "You are at starting of the exam", Toast.LENGTH_SHORT).show()
            } else {
                currentQuestion--
                slideAnimation = AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.flip_in_right
                )
                isMovingQuestion = true
                pushProgressView(progressUnit, false)
            }
        } else {
            if (currentQuestion + 1 >= totalQuestions) {
                Toast.makeText(this, "You are at end of the exam", Toast.LENGTH_SHORT).show()
            } else {
                currentQuestion++
                slideAnimation = AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.flip_in_left
                )
                isMovingQuestion = true
                pushProgressView(progressUnit, true)
            }
        }
        if (isMovingQuestion) {
            // The runnable reads currentQuestion when it runs, not when it is posted, so after two
            // quick taps both runnables show the later question.
            findViewById<ConstraintLayout>(R.id.offline_exam_layout_container).postDelayed({
                findViewById<ConstraintLayout>(R.id.offline_exam_layout_container)
                    .startAnimation(slideAnimation)
                setQuestion(currentQuestion)
            }, 750)
        }
    }

    /**
     * Handles an option tap: stores the option number, checks only that button, updates the status
     * and moves on, since moveQuestions treats an option view as a forward step. On the last
     * question the answer is still stored and only the end-of-exam toast appears.
     */
    fun selectAnswer(view: View) {
        val selectedAnswer = when (view.id) {
            R.id.offline_exam_option1_txt -> 1
            R.id.offline_exam_option2_txt -> 2
            R.id.offline_exam_option3_txt -> 3
            R.id.offline_exam_option4_txt -> 4
            else -> 0
        }
        userAnswerList[currentQuestion] = selectedAnswer
        showSelectedAnswer(0)
        showSelectedAnswer(selectedAnswer)
        // selectedAnswer is 0 to 4 and so never equals markedReview (5). Choosing an option sets
        // the status to answered and replaces any review mark, while an unknown view (0) sets
        // notAnswered.
        reviewList[currentQuestion] =
            if (userAnswerList[currentQuestion] == notAnswered) notAnswered else if (userAnswerList[currentQuestion] == markedReview) markedReview else answered
        moveQuestions(view)
    }

    /**
     * Scores one point for each position where userAnswerList equals actualAnswerList. With 18 of
     * 25 correct the percentage is 18 / 25 × 100 = 72.0.
     */
    private fun showResults() {
        var score = 0
        for (i in 0 until totalQuestions) {
            if (userAnswerList[i] == actualAnswerList.get(i)) score++
        }
        moveToResultActivity(score, (score.toFloat() / totalQuestions) * 100.0f)
    }

    /**
     * Passes the set, answers, statuses and scores to OfflineResult1Activity, along with the file,
     * topic, level and class settings this screen read from its own intent. The exam id is added
     * to the app's written list as text only if it is not already there. finish then removes this
     * screen from the back stack.
     */
    private fun moveToResultActivity(markScored: Int, percentageScored: Float) {
        val intent = Intent(this@OfflineExam1Activity, OfflineResult1Activity::class.java)
        intent.putExtra("QUESTION_LIST", randomQuestionList)
        intent.putExtra("RANDOM_QUESTION_LIST", randomQuestionList)
        intent.putExtra("ACTUAL_ANSWER_LIST", getActualAnswersInString())
        intent.putExtra("RANDOM_QUESTION_NUMBER_LIST", randomQuestionNumberList)
        intent.putExtra("USER_ANSWER_LIST", userAnswerListString)
        intent.putExtra("EXPLANATION_LIST", randomExplanationList)
        intent.putExtra("EXAM_TITLE", getIntent().getStringExtra("TOPIC"))
        intent.putExtra("TOTAL_SCORE", totalQuestions)
        intent.putExtra("USER_SCORE", markScored)
        intent.putExtra("USER_SCORE_IN_PERCENT", percentageScored)
        intent.putExtra("TOTAL_QUESTION", totalQuestions)
        intent.putExtra("REVIEW_LIST", reviewList as ArrayList<Int>)
        intent.putExtra("MARK_OBTAINED", markScored)
        intent.putExtra("CATEGORY", getIntent().getIntExtra("CATEGORY", 0))
        intent.putExtra("MARK_TOTAL", totalQuestions)
        intent.putExtra("LEVEL", level)
        intent.putExtra("FILENAME", fileName)
        intent.putExtra("TOPIC", getIntent().getStringExtra("TOPIC"))
        intent.putExtra("CLASS_INDEX", classIndex)
        startActivity(intent)
        if (!app.tnpscExamWrittenList.contains(expertsExamId.toString())) {
            app.tnpscExamWrittenList.add(expertsExamId.toString())
        }
        finish()
    }

    private fun getActualAnswersInString(): Array<String> {
        // Option text of the correct answer for each position in the set; a number outside 1 to 4
        // gives an empty string. The array is rebuilt from the aligned lists on every call.
        val answers = Array<String>(actualAnswerList.size) { "" }
        for (i in actualAnswerList.indices) answers[i] =
            when (actualAnswerList[i]) {
                1 -> randomOption1List[i]
                2 -> randomOption2List[i]
                3 -> randomOption3List[i]
                4 -> randomOption4List[i]
                else -> ""
            }
        return answers
    }

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout).isDrawerOpen(Gravity.LEFT)) {
            findViewById<DrawerLayout>(R.id.offline_exam_drawerLayout).closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * In review mode this acts as the back button. Otherwise it writes each stored option number
     * into userAnswerListString as that option's text, or as the not-answered string for 0. It
     * then submits at once when isEnded is set, or after the user confirms through askUser.
     */
    fun onSubmit(view: View) {
        if (isReview) {
            onBackPressed()
        } else {
            // Empty only when the array was sized for zero questions, and then nothing happens.
            if (userAnswerList.isNotEmpty()) {
                var mCount = 0
                var answer = ""
                for (i in userAnswerList) {
                    mCount += 1
                    answer += "$mCount." + questionList[mCount - 1] + " \n" + "*" + when (i) {
                        0 -> ""
                        1 -> randomOption1List[mCount - 1]
                        2 -> randomOption2List[mCount - 1]
                        3 -> randomOption3List[mCount - 1]
                        4 -> randomOption4List[mCount - 1]
                        else -> ""
                    }.let { if (it.isNotEmpty()) it else ""+if (category == Menus.CATEGORY_TAMIL_GK.value && level == 1) getString(R.string.yet_not_answered_en) else getString(R.string.yet_not_answered) } + "\n\n"
                    // This array is what the result screen receives as USER_ANSWER_LIST; GK at
                    // level 1 uses the English not-answered string.
                    userAnswerListString[mCount - 1] = when (i) {
                        0 -> ""
                        1 -> randomOption1List[mCount - 1]
                        2 -> randomOption2List[mCount - 1]
                        3 -> randomOption3List[mCount - 1]
                        4 -> randomOption4List[mCount - 1]
                        else -> ""
                    }.let { if (it.isNotEmpty()) it else ""+if (category == Menus.CATEGORY_TAMIL_GK.value && level == 1) getString(R.string.yet_not_answered_en) else getString(R.string.yet_not_answered) }
                }
                if (isEnded) {
                    isSubmit = true
                    showResults()
                } else {
                    // The message warns when any question is still marked for review; Ok submits
                    // and Cancel does nothing.
                    askUser(
                        "Confirm",
                        if (reviewList.contains(markedReview)) "You have marked some questions to review. Are you sure want to submit the exam?" else "Are you sure want to submit the exam?",
                        Pair(
                            "Ok",
                            {
                                isSubmit = true
                                showResults()
                            }
                        ),
                        Pair("Cancel", {})
                    )
                }
            }
        }
    }

    /**
     * Drawer row showing a question's 1-based number and a status icon.
     */
    class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private var questionNoTxt: TextView? = null
        var reviewImage: ImageView? = null

        /**
         * Statuses 0, 1 and 5 pick the not-answered, answered and marked icons. Any other value
         * leaves the image as it was, so a recycled row may still show an earlier icon.
         */
        fun setData(position: Int, reviewStatus: Int) {
            if (questionNoTxt != null) {
                questionNoTxt!!.text = (position + 1).toString()
            }
            when (reviewStatus) {
                0 -> reviewImage?.setImageResource(R.drawable.btn_not_answerd_circle)
                1 -> reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                5 -> reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
            }
        }

        /**
         * Runs after the property initializers above, so both views are looked up once for each
         * row view.
         */
        init {
            questionNoTxt =
                rootView.findViewById<TextView>(R.id.view_online_exam_question_txt)
            reviewImage =
                rootView.findViewById<ImageView>(R.id.view_online_exam_question_img)
        }
    }
}
