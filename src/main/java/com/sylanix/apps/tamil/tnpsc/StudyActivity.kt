/*
 * Runs a study session over questions and explanations read from a JSON file whose path comes in
 * the launching intent. The user can page through them, mark them for review, jump to one through
 * a drawer list, change the font size and flip the orientation. onCreate wires the controls and
 * posts parseData. parseData fills the parallel question, answer and explanation lists and calls
 * setQuestion, and every later move (moveQuestions, jumpToQuestion) updates currentQuestion,
 * shifts the ProgressFlowView and calls setQuestion again. The first page stays behind a loading
 * layout until parsing and the interstitial load have both finished; then showAd shows the
 * interstitial once and displayPageContent reveals the page. Review marks, reading progress and
 * the last-study record are kept through the application object and the "sylanix" preferences on
 * back, destroy and pause.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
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
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView
import java.io.File
import org.json.JSONObject

class StudyActivity : AppCompatActivity() {

    /**
     * True from prepareAds until the interstitial load succeeds or fails; while it is true,
     * handleFirstTimeLoading waits instead of showing the first page.
     */
    private var adLoadingInProgress: Boolean = false
    /**
     * Set by both displayPageContent and showLoadingView; until then, setQuestion routes through
     * handleFirstTimeLoading instead of showAd.
     */
    private var firstPageLoaded: Boolean = false

    /**
     * Copied from the application in onCreate; while true, setQuestion skips the ad path once and
     * then clears the flag both here and in the application.
     */
    private var isOrientationChanged: Boolean = false
    /**
     * Set once an interstitial has been shown, or when ads are removed; it is saved in the
     * instance state so a recreated activity does not show a second ad.
     */
    private var isAdShown: Boolean = false

    /**
     * The loaded interstitial, dropped to null once it has appeared on screen so it cannot be
     * shown again.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * True once setQuestion has been given an index inside the question list;
     * handleFirstTimeLoading requires it.
     */
    private var pageLoaded: Boolean = false
    private var category: Int = 0
    private var level: Int = 0
    /**
     * Scratch value reused by refreshSize for each text view's current size in sp.
     */
    private var viewArticleDefaultFontSize: Float = 0.toFloat()

    /**
     * questionList, actualAnswerList and explanationList are filled together by parseData, so the
     * same index means the same question in all three.
     */
    private var explanationList: ArrayList<String> = ArrayList()
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var actualAnswerList: ArrayList<Int> = ArrayList()
    private val app: TnpscApplication by lazy {
        application as TnpscApplication
    }
    private lateinit var preferences: SharedPreferences

    private var fileName = ""
    private var totalQuestions = 0
    private var isCallFromSearch: Boolean = false
    private var isCallFromResumeStudy: Boolean = false


    /**
     * One status per question: 0 for not marked and 2 for marked for review. It is restored from
     * the application in onCreate or filled with 0s by parseData, and written back as "~~"-joined
     * digits.
     */
    private var reviewList: MutableList<Int> = mutableListOf()
    private var downloadPath = ""
    private val notAnswered = 0
    private val markedReview = 2

    private var questionList: ArrayList<String> = ArrayList()
    /**
     * Zero-based index of the shown question; the drawer and the last-study record use it 1-based.
     */
    private var currentQuestion = 0

    /**
     * Share of the progress bar per question, 100 divided by the question count; set at the end of
     * parseData.
     */
    private var progressUnit = 0f

    /**
     * Holds requestedOrientation, or the actual orientation when none was requested, for the
     * toggle in showCurrentOrientation.
     */
    private var currentScreenOrientation = -1
    /**
     * False when the application last recorded landscape; onCreate then forces landscape.
     */
    private var isPortrait = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Sets light mode as the default for the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The lists are reset here, before saved review marks or parsed data are appended to them.
        questionList = ArrayList<String>()
        actualAnswerList = ArrayList<Int>()
        explanationList = ArrayList<String>()
        reviewList = mutableListOf()
        preferences = this.getSharedPreferences("sylanix", Context.MODE_PRIVATE)

        category = intent.getIntExtra("CATEGORY", 0)
        level = intent.getIntExtra("LEVEL", 0)
        isCallFromSearch = intent.getBooleanExtra("IS_CALL_FROM_SEARCH", false)
        isCallFromResumeStudy = intent.getBooleanExtra("IS_CALL_FROM_RESUME_STUDY", false)
        // Used only in the last-study record written in onPause; defaults to 25.
        totalQuestions = intent.getIntExtra("TOTAL_QUESTION", 25)

        findViewById<TextView>(R.id.study_exam_title_txt).text = intent.getStringExtra("TOPIC")

        // The category picks the colour and icon set; any other category keeps the layout's
        // defaults.
        if (category == Menus.CATEGORY_TAMIL_GK.value) {
            setGKIcons()
        } else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) {
            setGeneralTamilIcons()
        } else if (category == Menus.CATEGORY_VAO.value) {
            setVAOIcons()
        }

        // Both branches read the same FILENAME extra, a path later opened with File; a missing
        // extra becomes the text "null" through toString.
        if (isCallFromSearch || isCallFromResumeStudy) {
            fileName = intent.getStringExtra("FILENAME").toString()
            if (isCallFromResumeStudy) {
                category = intent.getIntExtra("CATEGORY", 0)
            }
        } else {
            fileName = intent.getStringExtra("FILENAME").toString()
        }

        findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).addDrawerListener(ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.study_exam_drawerLayout), R.string.app_name, R.string.app_name))

        // Opens the question drawer; refreshing the adapter makes the status icons show marks made
        // since the list was built.
        findViewById<ImageView>(R.id.study_exam_review_btn).setOnClickListener { view ->
            findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).openDrawer(Gravity.START)
            val adapter = findViewById<RecyclerView>(R.id.study_exam_nav_drawer_List).adapter
            adapter?.notifyDataSetChanged()
        }

        // Toggles the current question between marked (2) and not marked (0), swapping the button
        // to the pressed image or back to the category's own image.
        findViewById<ImageView>(R.id.study_exam_review_mark_btn).setOnClickListener { view ->
            if (reviewList[currentQuestion] == markedReview) {
                reviewList[currentQuestion] = notAnswered
                findViewById<ImageView>(R.id.study_exam_review_mark_btn).setBackgroundResource(

                    if (category == Menus.CATEGORY_TAMIL_GK.value) R.drawable.img_gk_exam_review
                    else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) R.drawable.img_gt_study_exam_review
                    else if (category == Menus.CATEGORY_VAO.value) R.drawable.img_vao_review
                    else R.drawable.img_gt_study_exam_review
                )

            } else {
                reviewList[currentQuestion] = markedReview
                findViewById<ImageView>(R.id.study_exam_review_mark_btn).setBackgroundResource(R.drawable.img_gt_study_exam_review_pressed)
            }
        }

        // Steps the saved font offset through -4, -2, 0, 2, 4 and wraps from 4 back to -4; for
        // example 2 becomes 4, and 4 becomes -4. An offset below -4 or above 4 is saved unchanged.
        findViewById<ImageView>(R.id.study_exam_font_resize_btn).setOnClickListener {

            var fontSize = app.getExamFontSize()
            if (fontSize >= -4 && fontSize < 4) {
                fontSize += 2f
            } else if (fontSize == 4f) {
                fontSize = -4f
            }

            app.saveExamFontSize(fontSize)
            refreshSize()
        }

        // Rebuilds the drawer list each time the drawer opens, so it reflects the current
        // reviewList and scrolls to the current question.
        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.study_exam_drawerLayout),
                findViewById<Toolbar>(R.id.study_exam_toolbar), R.string.app_name, R.string.app_name) {
            override fun onDrawerOpened(drawerView: View) {
                prepareDrawerList()
                super.onDrawerOpened(drawerView)
            }
        }
        actionBarDrawerToggle.isDrawerIndicatorEnabled = true
        findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

        // Restores this file's saved marks as integers from the "~~"-joined string that
        // getReviewString writes; parseData then adds no default entries.
        if (app.getStudyReview(fileName).isNotEmpty()) {
            val arrays = app.getStudyReview(fileName).split("~~")
            for (item in arrays) {
                reviewList.add(item.toInt())
            }
        }

        // Orientation state is kept in the application because a change of requestedOrientation
        // recreates this activity.
        isOrientationChanged = app.isOrientationChanged()
        isPortrait = app.getCurrentOrientation()

        if (!app.adsRemoved) {
            prepareAds()
        }

        // When landscape was last chosen but this activity asks for portrait, landscape is forced
        // and flagged as an orientation change, so the first page is not held back for the ad.
        if (!isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isOrientationChanged = true
            app.setOrientationChanged(true)
        }

        // Parsing is posted to the main looper, so it runs after onCreate returns. The file itself
        // is read synchronously. A restored state is parsed in onRestoreInstanceState instead.
        if (!isOrientationChanged && savedInstanceState == null) {
            val jsonString = File(fileName).readText(Charsets.UTF_8)
            Handler(Looper.myLooper()!!).post(Runnable {
                parseData(JSONObject(jsonString))
            })
        }

        findViewById<ImageView>(R.id.study_exam_orientation_btn).setOnClickListener {
            showCurrentOrientation()
        }
    }

    /**
     * Flips between portrait and landscape, records the new choice in the application and sets the
     * change flag, so the recreated activity shows its page directly. A request of -1 (none) is
     * first resolved from the current configuration. Any other requested orientation leaves the
     * request as it is but still sets the flag.
     */
    private fun showCurrentOrientation() {
        currentScreenOrientation = requestedOrientation
        if (currentScreenOrientation == -1) {
            currentScreenOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        when (currentScreenOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                app.setCurrentOrientation(false)
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                // Leaving landscape goes back to UNSPECIFIED rather than forcing portrait, unless
                // UNSPECIFIED is what left the screen in landscape.
                requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                app.setCurrentOrientation(true)
            }
        }
        app.setOrientationChanged(true)
    }

    /**
     * Only the position and the ad flag are saved; the question data is read again from the file
     * on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_QUESTION", currentQuestion)
        outState.putBoolean("IS_ADS_SHOWN", isAdShown)
    }

    /**
     * Runs after onCreate, which skips its own parsing when a saved state exists, so data is
     * parsed here after recreation. parseData starts from the restored currentQuestion unless the
     * intent came from search or resume.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentQuestion = savedInstanceState.getInt("CURRENT_QUESTION")
        isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
        log(currentQuestion.toString())

        val jsonString = File(fileName).readText(Charsets.UTF_8)
        Handler(Looper.myLooper()!!).post(Runnable {
            parseData(JSONObject(jsonString))
        })
    }

    /**
     * Applies the general-knowledge colours and drawables; level 1 picks one font-button image and
     * any other level picks the other.
     */
    private fun setGKIcons() {
        findViewById<ImageView>(R.id.study_exam_font_resize_btn).background = if (level == 1)
            ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_increase_en, null)
        else
            ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_increase_ta, null)

        findViewById<ProgressFlowView>(R.id.study_exam_progress_view).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)
        findViewById<ImageView>(R.id.study_exam_review_mark_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_review, null)
        findViewById<ImageView>(R.id.study_exam_orientation_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_orientation, null)
        findViewById<ImageView>(R.id.study_exam_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_drawer, null)
        findViewById<TextView>(R.id.study_exam_question_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.generalKnowledgeDark))
        findViewById<TextView>(R.id.study_exam_title_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.generalKnowledgeDark))
        findViewById<TextView>(R.id.study_exam_question_flow_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.generalKnowledgeDark))
        findViewById<TextView>(R.id.study_exam_progress_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.generalKnowledgeDark))
        findViewById<TextView>(R.id.study_exam_previous_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)
        findViewById<TextView>(R.id.study_exam_next_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)

        setStatusBarColor(R.color.generalKnowledge)
    }

    /**
     * Changes only the question colour, the font button and the status bar; every other view keeps
     * the layout defaults.
     */
    private fun setGeneralTamilIcons() {
        findViewById<TextView>(R.id.study_exam_question_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.colorPothuTamilAnswer))

        findViewById<ImageView>(R.id.study_exam_font_resize_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_tamil_font_increase, null)
        setStatusBarColor(R.color.generalTamil)

    }

    /**
     * Styles the same views as setGKIcons with the VAO drawables and colours, with one font-button
     * image for every level.
     */
    private fun setVAOIcons() {
        findViewById<ImageView>(R.id.study_exam_font_resize_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_font_increase, null)
        findViewById<ImageView>(R.id.study_exam_review_mark_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_review, null)
        findViewById<ImageView>(R.id.study_exam_orientation_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_orientation, null)
        findViewById<ImageView>(R.id.study_exam_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_drawer, null)
        findViewById<ProgressFlowView>(R.id.study_exam_progress_view).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)
        findViewById<TextView>(R.id.study_exam_question_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.vaoDark))
        findViewById<TextView>(R.id.study_exam_title_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.vaoDark))
        findViewById<TextView>(R.id.study_exam_question_flow_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.vaoDark))
        findViewById<TextView>(R.id.study_exam_progress_txt).setTextColor(ContextCompat.getColor(this@StudyActivity, R.color.vaoDark))
        findViewById<TextView>(R.id.study_exam_previous_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)
        findViewById<TextView>(R.id.study_exam_next_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)

        setStatusBarColor(R.color.vao)
    }

    /**
     * Reads each text view's current size, converts it from pixels to sp with pixelsToSp, and sets
     * that plus the saved offset; the offset is added to whatever size the view has at that
     * moment.
     */
    private fun refreshSize() {
        val fontSize = app.getExamFontSize()
        viewArticleDefaultFontSize = pixelsToSp(this, findViewById<TextView>(R.id.study_exam_question_txt).textSize)
        findViewById<TextView>(R.id.study_exam_question_txt).textSize = viewArticleDefaultFontSize + fontSize

        viewArticleDefaultFontSize = pixelsToSp(this, findViewById<TextView>(R.id.study_exam_explanation_txt).textSize)
        findViewById<TextView>(R.id.study_exam_explanation_txt).textSize = viewArticleDefaultFontSize + fontSize
    }

    /**
     * Drawer row showing the 1-based question number and an icon for status 0 or 2; any other
     * status leaves the icon untouched.
     */
    class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val questionNoTxt: TextView? = rootView.findViewById<TextView>(R.id.view_online_exam_question_txt)
        var reviewImage: ImageView? = rootView.findViewById<ImageView>(R.id.view_online_exam_question_img)

        fun setData(position: Int, reviewStatus: Int) {
            questionNoTxt?.text = (position + 1).toString()

            when (reviewStatus) {
                0 -> reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                2 -> reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
            }
        }
    }

    /**
     * Builds a new adapter over reviewList each time; tapping a row's icon jumps to that question,
     * passing the 1-based number that jumpToQuestion expects.
     */
    fun prepareDrawerList() {
        val adapter = object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamOnlineViewHolder {
                val view = LayoutInflater.from(this@StudyActivity).inflate(R.layout.view_online_exam_drawer, parent, false)
                return ExamOnlineViewHolder(view)
            }

            override fun onBindViewHolder(holder: ExamOnlineViewHolder, position: Int) {
                holder.setData(position, reviewList[position])
                holder.reviewImage?.setOnClickListener { jumpToQuestion(position + 1) }
            }

            override fun getItemCount() = reviewList.size
        }

        findViewById<RecyclerView>(R.id.study_exam_nav_drawer_List).adapter = adapter
        setScrollPosition()
    }

    /**
     * Scrolls after a 250 ms delay rather than at once, just after the adapter has been replaced.
     */
    private fun setScrollPosition() {
        findViewById<RecyclerView>(R.id.study_exam_nav_drawer_List).postDelayed({
            findViewById<RecyclerView>(R.id.study_exam_nav_drawer_List).smoothScrollToPosition(currentQuestion)
        }, 250)
    }

    /**
     * Shows the question at a zero-based index and decides whether the page appears now or after
     * an ad. After an orientation change, or with ads removed, it appears at once. After the first
     * page it goes to showAd, which shows the interstitial if none has been shown yet. Before the
     * first page it defers to handleFirstTimeLoading. An index past the list changes nothing on
     * screen and leaves pageLoaded false.
     */
    private fun setQuestion(questionNumber: Int) {

        pageLoaded = false
        val count = questionList.size

        if (questionNumber < questionList.size) {
            // Set before the ad branch, so handleFirstTimeLoading, called just below or later from
            // an ad callback, can see that the data is ready.
            pageLoaded = true
            if (!isOrientationChanged) {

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
            } else {
                displayPageContent()
                isOrientationChanged = false
                app.setOrientationChanged(false)
            }

            // The texts are set even while the loading layout hides them, so the page is complete
            // when displayPageContent reveals it.
            findViewById<TextView>(R.id.study_exam_question_txt).text = (questionNumber + 1).toString() + " . " + questionList[questionNumber]
            findViewById<TextView>(R.id.study_exam_question_flow_txt).text = ((questionNumber + 1).toString() + "/" + count.toString())
            findViewById<TextView>(R.id.study_exam_explanation_txt).text = splitParagraph(explanationList[questionNumber])

            findViewById<RecyclerView>(R.id.study_exam_nav_drawer_List).adapter?.notifyDataSetChanged()
            findViewById<TextView>(R.id.study_exam_question_flow_txt).text = ((questionNumber + 1).toString() + "/" + count.toString())
            findViewById<TextView>(R.id.study_exam_progress_txt).text = ((questionNumber + 1).toString() + "/" + count.toString())

            findViewById<ImageView>(R.id.study_exam_review_mark_btn).setBackgroundResource(
                when {
                    // A marked question always shows the pressed image, whatever the category.
                    reviewList[questionNumber] == markedReview -> R.drawable.img_gt_study_exam_review_pressed
                    category == Menus.CATEGORY_TAMIL_GK.value -> R.drawable.img_gk_exam_review
                    category == Menus.CATEGORY_TAMIL_GENERAL.value -> R.drawable.img_gt_study_exam_review
                    category == Menus.CATEGORY_VAO.value -> R.drawable.img_vao_review
                    else -> R.drawable.img_gt_study_exam_review
                }
            )
            // Passed 1-based.
            registerUserProgress(questionNumber + 1)
        }
    }

    /**
     * Rejoins the explanation's sentences and puts a blank line after the fragments at index 3, 6,
     * 9 and so on (the 4th, 7th, 10th). A fragment at those places with 5 characters or fewer is
     * dropped along with its break. For example "A. B. C. D. E" splits into "A", " B", " C", " D",
     * " E"; " D" has 2 characters and is dropped, giving "A. B. C. E."
     */
    private fun splitParagraph(explanation: String): String {
        // Trailing empty strings are dropped, so a final "." does not add an empty fragment.
        // Every kept fragment gets its period back.
        val data = explanation.split("\\.".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        var replaceString = ""

        for (index in data.indices) {
//            Every third sentence ends with a paragraph break; short fragments there are dropped
            replaceString = if (index % 3 == 0 && index != 0) {
                if (data[index].length > 5) {
                    "$replaceString${data[index]}.\n\n"
                } else {
                    replaceString
                }
            } else {
                "$replaceString${data[index]}."
            }
        }

        return replaceString
    }

    /**
     * Takes a 1-based number. It moves the progress bar by progressUnit times the distance and
     * then shows the question; for example, with 20 questions (5 each), going from question 3 to
     * 10 adds 35. Numbers below 1 or above the count show a toast instead. Jumping to the current
     * question only redraws it.
     */
    private fun jumpToQuestion(jumpCount: Int) {

        if (jumpCount > 0) {
            if (jumpCount <= questionList.size) {
                if (jumpCount > (currentQuestion + 1)) {
                    pushProgressView(progressUnit * ((jumpCount - (currentQuestion + 1))).toFloat(), true)
                } else if (jumpCount < (currentQuestion + 1)) {
                    pushProgressView(progressUnit * (((currentQuestion + 1) - jumpCount)).toFloat(), false)
                }

                currentQuestion = jumpCount - 1
                setQuestion(currentQuestion)
                findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).closeDrawers()

                return
            }
        }

        Toast.makeText(this@StudyActivity, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG).show()
        findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).closeDrawers()
    }

    /**
     * progress is an amount to add or remove, not a target value.
     */
    private fun pushProgressView(progress: Float, isAddProgress: Boolean) {

//        Progress view is updated on the UI thread
        runOnUiThread {
            if (isAddProgress) {
                findViewById<ProgressFlowView>(R.id.study_exam_progress_view).addProgress(progress)
            } else {
                findViewById<ProgressFlowView>(R.id.study_exam_progress_view).removeProgress(progress)
            }
        }
    }

    /**
     * Shows the interstitial only if one is loaded and none has been shown yet; otherwise it
     * reveals the page directly. When the ad is shown, the page is revealed later from the ad
     * callbacks.
     */
    private fun showAd() {

        runOnUiThread {
            if (app.adsRemoved) {
                displayPageContent()
                isAdShown = true
            } else {
                if (interstitialAdMob != null && !isAdShown) {
                    // The page is hidden behind the loading layout while the ad covers it.
                    showLoadingView()
                    setCallBack()
                    interstitialAdMob?.show(this@StudyActivity)
                    isAdShown = true
                } else {
                    displayPageContent()
                }
            }
        }
    }

    /**
     * Attached just before show, so that dismissal or a failure to show still reveals the page.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }

            // A failed show still ends with the page revealed, so the loading layout does not stay
            // up.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adLoadingInProgress = false
                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
                displayPageContent()
            }

            // Dropping the reference once the ad appears keeps it from being shown again.
            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }

    /**
     * Marks the load as in progress before starting it, so the first page waits for the result.
     */
    private fun prepareAds() {
        runOnUiThread {
            adLoadingInProgress = true
            prepareAdMob()
        }
    }

    /**
     * Both callbacks clear the in-progress flag and, if no page has been shown yet, retry
     * handleFirstTimeLoading. After a failure, showAd then finds no ad and reveals the page.
     */
    private fun prepareAdMob() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this@StudyActivity, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Handle the error
                log(loadAdError.message)
                interstitialAdMob = null
                adLoadingInProgress = false
                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAdMob = interstitialAd
                adLoadingInProgress = false
                if (!firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    /**
     * Gate for the first page: it proceeds only when parsing (pageLoaded) and the ad load have
     * both finished, so whichever finishes last triggers showAd. After an orientation change it
     * does nothing, because setQuestion has already shown the page.
     */
    private fun handleFirstTimeLoading() {
        if (pageLoaded && !adLoadingInProgress && !isOrientationChanged) {
            showAd()
        }
    }

    /**
     * Also marks the first page as loaded, which switches setQuestion from the first-time gate to
     * the showAd path.
     */
    private fun displayPageContent() {
        findViewById<ConstraintLayout>(R.id.study_exam_root_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.study_exam_nav_drawer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.study_exam_loading_layout).visibility = View.GONE
        firstPageLoaded = true
    }

    /**
     * Sets firstPageLoaded too, so a load callback arriving while the ad is on screen does not
     * start another first-time load.
     */
    private fun showLoadingView() {
        findViewById<ConstraintLayout>(R.id.study_exam_root_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.study_exam_nav_drawer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.study_exam_loading_layout).visibility = View.VISIBLE
        firstPageLoaded = true
    }

    /**
     * Handles both arrows: the previous button's id steps back, and any other view's id steps
     * forward. Each move shifts the progress bar by one progressUnit; at either end nothing
     * happens.
     */
    fun moveQuestions(view: View) {

        var animation: Animation? = null
        var moved = false
        if (view.id == R.id.study_exam_previous_btn) {
            if (currentQuestion != 0) {
                currentQuestion -= 1
                animation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_right)
                pushProgressView(progressUnit, false)
                moved = true
            }
        } else {
            if ((currentQuestion + 1) < questionList.size) {
                currentQuestion += 1
                animation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_left)
                pushProgressView(progressUnit, true)
                moved = true
            }
        }

        // The animation is started only after a move, since it stays null otherwise.
        if (moved) {
            findViewById<ConstraintLayout>(R.id.study_exam_layout_container).startAnimation(animation)
            setQuestion(currentQuestion)
        }
    }

    /**
     * Expects a "data" array of objects with "question", "answer" and "explanation" strings; the
     * answer must parse as an integer or toInt throws. It appends to the lists, so it relies on
     * them starting empty, as onCreate leaves them.
     */
    private fun parseData(rootObject: JSONObject) {

        var dataObject: JSONObject
        val dataArray = rootObject.getJSONArray("data")

        for (index in 0 until dataArray.length()) {
            dataObject = dataArray.getJSONObject(index)
            questionList.add(dataObject.getString("question"))

            val answer = dataObject.getString("answer")
            actualAnswerList.add(answer.toInt())

            val explanation = dataObject.getString("explanation")
            explanationList.add(explanation.replace("~~~~", ""))

            // Default entries are added only when nothing is stored for this file, so a restored
            // review list is not doubled.
            if (app.getStudyReview(fileName).isEmpty()) {
                reviewList.add(notAnswered)
            }
        }

        // From search or resume, the intent's zero-based QUESTION_NUMBER (default 0) takes
        // precedence even over a restored position.
        if (isCallFromSearch || isCallFromResumeStudy) {
            currentQuestion = intent.getIntExtra("QUESTION_NUMBER", 0)
        }

        setQuestion(currentQuestion)

        // Computed after the first setQuestion, so only later moves use it; for example, 25
        // questions give 4 per question.
        progressUnit = (100f / questionList.size)
    }

    private fun registerUserProgress(questionNumber: Int) {
        val editor = preferences.edit()

        // Raises the stored count by one per call, not to questionNumber. For example, with 3
        // stored, viewing question 8 stores 4. The key is the file name in the "sylanix"
        // preferences.
        if (questionNumber > preferences.getInt(fileName, 0)) {
            editor.putInt(fileName, preferences.getInt(fileName, 0) + 1)
            editor.apply()
        }
    }

    /**
     * A back press with the drawer open only closes the drawer; otherwise the review marks are
     * saved before leaving.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).isDrawerOpen(Gravity.LEFT)) {
            findViewById<DrawerLayout>(R.id.study_exam_drawerLayout).closeDrawers()
            return
        }
        app.saveStudyReview(fileName, getReviewString())
        super.onBackPressed()
    }

    /**
     * Saves the marks again because recreation and other exits do not pass through onBackPressed.
     */
    override fun onDestroy() {
        app.saveStudyReview(fileName, getReviewString())
        super.onDestroy()
    }

    /**
     * Builds the "~~"-joined marks back to front and then reverses the text. For [0, 2, 0] the
     * string grows "0", "2~~0", "0~~2~~0", and the reversal restores list order. Reversing the
     * whole text keeps that order only because every status is a single digit.
     */
    private fun getReviewString(): String {

        var reviewString = ""
        for (index in reviewList.indices) {
            reviewString = "${reviewList[index]}${if (index == 0) "" else "~~$reviewString"}"
        }

        return reviewString.reversed()
    }

    /**
     * Records the last study as nine "~~~~"-joined fields in this order: 0, the file path, the
     * 1-based question, the QUESTION_COUNT extra (-1 if absent), LEVEL, TOPIC, -1, category and
     * totalQuestions.
     */
    override fun onPause() {
        super.onPause()
        app.setLastStudy("0~~~~$fileName~~~~${currentQuestion + 1}~~~~${this@StudyActivity.intent.getIntExtra("QUESTION_COUNT", -1)}~~~~${this@StudyActivity.intent.getIntExtra("LEVEL", 0)}~~~~${this@StudyActivity.intent.getStringExtra("TOPIC")}~~~~-1~~~~${category}~~~~${totalQuestions}")
    }
}
