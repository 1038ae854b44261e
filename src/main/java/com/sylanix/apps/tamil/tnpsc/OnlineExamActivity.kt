/*
 * Runs a timed multiple-choice exam. It downloads the exam list, finds the exam whose _id matches
 * the examId extra and fills parallel per-question lists: question text, four options, correct
 * option number, mark, explanation and review status. setQuestion shows the current index from
 * those lists. selectAnswer and moveQuestions change that index and the ProgressFlowView, and a
 * drawer of ExamOnlineViewHolder rows jumps to any question. Submission, by button or by the timer
 * running out, turns option numbers into text, scores them in showResults, stores a JSON summary
 * through the application object, may post the score, and opens OnlineExamResultActivity. In
 * review mode the timer is not started, and the correct answer, the earlier answer and the
 * explanation replace the option buttons.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All per-question lists are indexed by the zero-based question number. They stay the same length
 * because startDownloadQuestion appends to each of them once per question. userAnswerList and
 * userAnswerListString are only created after that loop, so handlers that may run earlier check
 * isInitialized first.
 */
class OnlineExamActivity : AppCompatActivity() {
    /**
     * Scratch value in sp that refreshSize reuses for each view in turn; after a call it holds
     * only the last option view's size.
     */
    private var viewArticleDefaultFontSize = 0f
    /**
     * Share of the progress bar for one question, 100 divided by the question count; 20 questions
     * give 5f per step.
     */
    var progressUnit = 0f
    /**
     * Option chosen per question, 1 to 4 for the four options and 0 for none; written by
     * selectAnswer.
     */
    lateinit var userAnswerList: IntArray
    /**
     * Zero-based index of the question on screen; it is shown to the user as currentQuestion + 1.
     */
    var currentQuestion = 0
    var totalScore = 0
    /**
     * Review status 0, meaning not answered; it is also the value compared against userAnswerList
     * for "no option chosen", and it matches the 0 case in ExamOnlineViewHolder.setData.
     */
    var notAnswered = 0
    /**
     * Text of each chosen option, or the yet_not_answered string, filled by submitAnswers and
     * handed to the stored summary and the result screen.
     */
    lateinit var userAnswerListString: Array<String?>
    /**
     * One status per question: 0 not answered, 1 answered, 5 marked for review; drives the drawer
     * circles and the mark button image.
     */
    lateinit var reviewList: MutableList<Int>
    /**
     * Points per question; showResults adds a question's mark when the chosen option number equals
     * the correct one.
     */
    lateinit var markList: ArrayList<Int>
    /**
     * Set once the user confirms or the timer forces submission, so the timer's onFinish does not
     * submit a second time.
     */
    var isSubmit = false
    lateinit var questionList: ArrayList<String>
    lateinit var option1List: ArrayList<String>
    lateinit var option2List: ArrayList<String>
    lateinit var option3List: ArrayList<String>
    lateinit var option4List: ArrayList<String>
    /**
     * Correct option number per question, on the same 1 to 4 scale as userAnswerList.
     */
    lateinit var actualAnswerList: ArrayList<Int>
    lateinit var explanationList: ArrayList<String>
    private val answered = 1
    private lateinit var preferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Review status for a question the user flagged; the value 5 matches the drawer holder's
     * marked case.
     */
    private val markedReview = 5
    /**
     * Exam length in minutes; onCreate replaces it with the duration extra, which defaults to 10.
     */
    private var examTime = 2
    private var examTimer: CountDownTimer? = null
    private var isReview = false
    private var isReExam = false
    private var isLive = false
    var isTimedOut = false
    var examId = ""
    /**
     * Remaining time from the latest timer tick; showResults and moveToResultActivity pass it on
     * under examTimeTakeninMillis.
     */
    var examTimeLeftInMillis: Long = 0
    private var examTitle = ""
    /**
     * Resolved on first use by casting the Application to TnpscApplication, which holds font size,
     * exam counters and stored results.
     */
    val app: TnpscApplication by lazy { application as TnpscApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_exam)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Hides the status bar and forces the light theme for the exam screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Empty lists must exist before startDownloadQuestion appends to them in its network
        // callback.
        questionList = ArrayList()
        option1List = ArrayList()
        option2List = ArrayList()
        option3List = ArrayList()
        option4List = ArrayList()
        actualAnswerList = ArrayList()
        explanationList = ArrayList()
        markList = ArrayList()
        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        examTime = intent.getIntExtra("duration", 10)
        isLive = intent.getBooleanExtra("isLive", false)
        // examId is later compared numerically with each exam's _id in startDownloadQuestion.
        examId = intent.getStringExtra("examId").toString()
        isReview = intent.getBooleanExtra("isReview", false)
        isReExam = intent.getBooleanExtra("isReExam", false)
        examTitle = intent.getStringExtra("examTitle").toString()
        findViewById<TextView>(R.id.online_exam_title_txt).text = examTitle
        // The question set arrives later through a callback, so the listeners below can fire
        // before any data exists and guard for that.
        startDownloadQuestion()
        findViewById<TextView>(R.id.online_exam_submit_btn).setOnClickListener { submitAnswers(false) }
        findViewById<ImageView>(R.id.online_exam_review_mark_btn)
            .setOnClickListener(View.OnClickListener {
                // Ignores taps until the question set has loaded and userAnswerList exists.
                if (!::userAnswerList.isInitialized) return@OnClickListener
                // Unmarking restores the status from the stored answer: no chosen option gives 0
                // (not answered), any chosen option gives 1 (answered).
                if (reviewList[currentQuestion] == markedReview) {
                    reviewList[currentQuestion] =
                        if (userAnswerList[currentQuestion] == 0) notAnswered else answered
                    findViewById<ImageView>(R.id.online_exam_review_mark_btn).setBackgroundResource(
                        R.drawable.online_exam_review_img,
                    )
                } else {
                    reviewList[currentQuestion] = markedReview
                    findViewById<ImageView>(R.id.online_exam_review_mark_btn).setBackgroundResource(
                        R.drawable.img_gt_study_exam_review_pressed,
                    )
                }
            })
        // A plain toggle with no toolbar, registered only as a drawer listener; the toolbar toggle
        // is built further down.
        findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).addDrawerListener(
            ActionBarDrawerToggle(
                this,
                findViewById(R.id.online_exam_drawerLayout),
                R.string.app_name,
                R.string.app_name,
            ),
        )
        findViewById<ImageView>(R.id.online_exam_review_btn).setOnClickListener(
            View.OnClickListener {
                // Redraws the status circles from the current reviewList before the drawer slides
                // in.
                findViewById<RecyclerView>(R.id.online_exam_nav_drawer_List).adapter?.notifyDataSetChanged()
                findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).openDrawer(
                    Gravity.START,
                )
            },
        )
        findViewById<ImageView>(R.id.online_exam_font_resize_btn).setOnClickListener(
            View.OnClickListener {
                // The offset moves up in steps of 2 from -4 to 4 and then wraps to -4: -4, -2, 0,
                // 2, 4, -4 and so on.
                var examFontSize = app.getExamFontSize()

                if (examFontSize >= -4f && examFontSize < 4f)
                    examFontSize += 2f
                else if (examFontSize == 4f)
                    examFontSize = -4f

                app.saveExamFontSize(examFontSize)
                // Applies the new offset to the question and option text at once.
                refreshSize()
            },
        )
        // Rebuilds the drawer adapter each time the drawer opens, so the rows match reviewList at
        // that moment, and binds the drawer to the toolbar's navigation icon.
        val toggle: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.online_exam_drawerLayout),
                findViewById<Toolbar>(R.id.online_exam_toolbar),
                R.string.app_name,
                R.string.app_name,
            ) {
                override fun onDrawerOpened(drawerView: View) {
                    prepareDrawerList()
                    super.onDrawerOpened(drawerView)
                }
            }
        toggle.setDrawerIndicatorEnabled(true)
        findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).addDrawerListener(toggle)
        toggle.syncState()
        // Review mode disables the controls right away; setQuestion fills the review texts once
        // the questions arrive.
        if (isReview)
            handleButtons()
    }

    /**
     * Makes the screen read-only for review. Submit and mark are dimmed to half opacity and stop
     * taking clicks, and the four option buttons are removed from the layout. The correct answer,
     * the user's answer and the explanation appear in their place.
     */
    private fun handleButtons() {
        findViewById<TextView>(R.id.online_exam_submit_btn).isClickable = false
        findViewById<ImageView>(R.id.online_exam_review_mark_btn).isClickable = false
        findViewById<TextView>(R.id.online_exam_submit_btn).alpha = 0.5f
        findViewById<ImageView>(R.id.online_exam_review_mark_btn).alpha = 0.5f
        findViewById<RadioButton>(R.id.online_exam_option1_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.online_exam_option2_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.online_exam_option3_txt).visibility = View.GONE
        findViewById<RadioButton>(R.id.online_exam_option4_txt).visibility = View.GONE
        findViewById<TextView>(R.id.online_exam_answer_txt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.online_exam_user_answer_txt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.online_exam_explanation_txt).visibility = View.VISIBLE
    }

    /**
     * For the question view and each option view, this reads the current text size, converts it
     * from pixels to sp with pixelsToSp and writes it back with the stored offset added. An 18sp
     * question with offset 2 becomes 20sp. The starting point is the size the view has when this
     * runs.
     */
    private fun refreshSize() {
        val examFontSize = app.getExamFontSize()

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<TextView>(R.id.online_exam_question_txt).textSize
        )
        findViewById<TextView>(R.id.online_exam_question_txt).textSize =
            (viewArticleDefaultFontSize + examFontSize)

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.online_exam_option1_txt).textSize
        )
        findViewById<RadioButton>(R.id.online_exam_option1_txt).textSize =
            (viewArticleDefaultFontSize + examFontSize)

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.online_exam_option2_txt).textSize
        )
        findViewById<RadioButton>(R.id.online_exam_option2_txt).textSize =
            (viewArticleDefaultFontSize + examFontSize)

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.online_exam_option3_txt).textSize
        )
        findViewById<RadioButton>(R.id.online_exam_option3_txt).textSize =
            (viewArticleDefaultFontSize + examFontSize)

        viewArticleDefaultFontSize = pixelsToSp(
            this,
            findViewById<RadioButton>(R.id.online_exam_option4_txt).textSize
        )
        findViewById<RadioButton>(R.id.online_exam_option4_txt).textSize =
            (viewArticleDefaultFontSize + examFontSize)

    }

    /**
     * Installs a new adapter over reviewList with one row per question. Each row is bound through
     * ExamOnlineViewHolder.setData, and tapping a row's image jumps to that question.
     */
    fun prepareDrawerList() {
        findViewById<RecyclerView>(R.id.online_exam_nav_drawer_List).adapter =
            object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ExamOnlineViewHolder {
                    val view: View = LayoutInflater.from(this@OnlineExamActivity)
                        .inflate(R.layout.view_online_exam_drawer, parent, false)
                    return ExamOnlineViewHolder(view)
                }

                override fun onBindViewHolder(
                    holder: ExamOnlineViewHolder,
                    position: Int
                ) {
                    // The row shows position + 1 and the status circle for reviewList[position].
                    holder.setData(position, reviewList[position])
                    holder.reviewImage?.setOnClickListener {
                        // jumpToQuestion takes one-based numbers, hence position + 1.
                        jumpToQuestion(position + 1)
                    }
                }

                override fun getItemCount(): Int {
                    // Shows no rows until a matching exam has loaded and reviewList has been
                    // created.
                    return if (::reviewList.isInitialized) reviewList.size else 0
                }
            }
    }

    /**
     * Takes a one-based question number and moves the progress bar by the number of steps between
     * the current question and the target, then shows the target. Going from question 3
     * (currentQuestion 2) to 7 adds 4 units; going back to 1 removes 2 units. A number outside
     * 1..questionList.size only shows a toast and closes the drawer.
     */
    private fun jumpToQuestion(jumpCount: Int) {
        if (jumpCount > 0 && jumpCount <= questionList.size) {
            if (jumpCount > currentQuestion + 1) {
                pushProgressView(progressUnit * (jumpCount - (currentQuestion + 1)), true)
            } else if (jumpCount < currentQuestion + 1) {
                pushProgressView(progressUnit * (currentQuestion + 1 - jumpCount), false)
            }

            // Converts back to the zero-based index used by the lists.
            currentQuestion = jumpCount - 1
            setQuestion(currentQuestion)
            findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).closeDrawers()
        } else {
            Toast.makeText(this, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG)
                .show()
            findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).closeDrawers()
        }
    }

    /**
     * When the device is online, this fetches the exam list and loads the exam whose _id equals
     * examId. It appends one entry per question to every list, then sizes the answer arrays, shows
     * the first question, starts the timer, builds the drawer and sets the first progress step.
     * Offline, it only shows a message dialog.
     */
    private fun startDownloadQuestion() {

        if (app.isDeviceOnline()) {

            // The loading dialog is dismissed as soon as the callback runs, whether the request
            // succeeded or not.
            val dialog = LoadingDialog(this)
            dialog.show()
            dialog.setDialog()

            httpGetJSON(
                url = "https://api.exam-portal.example/tnpsc/exams/get",
                responder = { isSuccess, statusCode, response, responseArray ->

                    dialog.dismiss()

                    if (isSuccess && statusCode == 200 && response != null) {

                        try {
                            // A missing key or wrong value type anywhere below ends the loop
                            // through JSONException, which is only printed; lists filled up to
                            // that point stay as they are.
                            val exams = response.getJSONArray("exams")

                            for (i in 0 until exams.length()) {

                                // Matches by number, so examId must parse as an integer here.
                                if (exams.getJSONObject(i).getInt("_id") == examId.toInt()) {
                                    val questionSetArray = exams.getJSONObject(i)
                                        .getJSONObject("questions")
                                        .getJSONArray("set")

                                    // reviewList is only created once an exam matches; until then
                                    // the drawer shows no rows.
                                    reviewList = ArrayList()
                                    for (ii in 0 until questionSetArray.length()) {
                                        questionList.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("question")
                                        )
                                        option1List.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("optionA")
                                        )
                                        option2List.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("optionB")
                                        )
                                        option3List.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("optionC")
                                        )
                                        option4List.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("optionD")
                                        )
                                        actualAnswerList.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getInt("answer")
                                        )
                                        markList.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getInt("mark")
                                        )
                                        explanationList.add(
                                            questionSetArray.getJSONObject(ii)
                                                .getString("explanation")
                                        )
                                        // Every question starts as not answered.
                                        reviewList.add(notAnswered)
                                    }
                                    // Both answer arrays are sized after the loop, so they match
                                    // the length of the per-question lists.
                                    userAnswerList = IntArray(questionList.size)
                                    userAnswerListString = arrayOfNulls(questionList.size)
                                    // The exam's total_score is the divisor for the percentage in
                                    // showResults.
                                    totalScore = exams.getJSONObject(i).getInt("total_score")

                                    setQuestion(currentQuestion)
                                    // Review mode has no countdown.
                                    if (!isReview) startTimer()
                                    prepareDrawerList()


                                    // 10 questions give 10f per step.
                                    progressUnit = 100f / questionList.size
                                    // The first question counts as one step, so the bar starts at
                                    // one unit rather than empty.
                                    pushProgressView(progressUnit, true)

                                }
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                })

        } else {
            runOnUiThread {
                showMessageDialog(
                    "Internet Issue!",
                    "Please check your connectivity and try again."
                )
            }
        }

    }

    /**
     * Fills every question-dependent view for a zero-based index. It sets the heading as "n .
     * text", a "n/total" counter, the four options, the correct answer's text and the explanation.
     * In review mode it also shows the earlier answer, green-tinted (generalTamil) when its text
     * equals the correct option's text and colorWrongAnswer otherwise.
     */
    fun setQuestion(questionNumber: Int) {
        val total = questionList.size
        if (questionNumber <= questionList.size) {
            findViewById<TextView>(R.id.online_exam_question_txt).text =
                (questionNumber + 1).toString() + " . " + questionList[questionNumber]
            findViewById<TextView>(R.id.online_exam_question_flow_txt).text =
                "${(questionNumber + 1)}/$total"
            findViewById<RadioButton>(R.id.online_exam_option1_txt).text =
                option1List[questionNumber]
            findViewById<RadioButton>(R.id.online_exam_option2_txt).text =
                option2List[questionNumber]
            findViewById<RadioButton>(R.id.online_exam_option3_txt).text =
                option3List[questionNumber]
            findViewById<RadioButton>(R.id.online_exam_option4_txt).text =
                option4List[questionNumber]
            findViewById<TextView>(R.id.online_exam_answer_txt).text =
                resources.getString(R.string.right_answer) + getActualAnswersInString()[questionNumber]
            findViewById<TextView>(R.id.online_exam_explanation_txt).text =
                explanationList[questionNumber]

            if (isReview) {
                // In review mode the earlier answer comes from the userAnswerList intent extra,
                // not from this session's choices.
                findViewById<TextView>(R.id.online_exam_user_answer_txt).text =
                    resources.getString(R.string.your_answer) + getUserAnswer(questionNumber)

                findViewById<TextView>(R.id.online_exam_user_answer_txt).setTextColor(
                    ContextCompat.getColor(
                        this,
                        if (getActualAnswersInString()[questionNumber] == getUserAnswer(questionNumber)) R.color.generalTamil else R.color.colorWrongAnswer
                    )
                )
            }

            // Keeps the drawer circles in step with reviewList as questions change.
            findViewById<RecyclerView>(R.id.online_exam_nav_drawer_List).adapter?.notifyDataSetChanged()
            findViewById<ImageView>(R.id.online_exam_review_mark_btn).setBackgroundResource(
                if (reviewList[questionNumber] == markedReview)
                    R.drawable.img_gt_study_exam_review_pressed
                else
                    R.drawable.online_exam_review_img
            )
            // Clears all four options first, so a question with no stored answer shows nothing
            // checked.
            showSelectedAnswer(0)
            // Any exception here, such as userAnswerList not yet existing, is ignored and leaves
            // all options unchecked.
            try {
                showSelectedAnswer(userAnswerList[questionNumber])
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Reads the answer text from the userAnswerList string-array extra; if the extra is missing,
     * the ?. call yields null and toString turns it into the text "null".
     */
    private fun getUserAnswer(questionNumber: Int): String {
        return intent.getStringArrayExtra("userAnswerList")?.get(questionNumber).toString()
    }

    /**
     * Checks the radio button for option 1 to 4; any other value, including 0, unchecks all four.
     */
    private fun showSelectedAnswer(selected: Int) {
        when (selected) {
            1 -> findViewById<RadioButton>(R.id.online_exam_option1_txt).isChecked = true
            2 -> findViewById<RadioButton>(R.id.online_exam_option2_txt).isChecked = true
            3 -> findViewById<RadioButton>(R.id.online_exam_option3_txt).isChecked = true
            4 -> findViewById<RadioButton>(R.id.online_exam_option4_txt).isChecked = true
            else -> uncheckOptions()
        }
    }

    private fun uncheckOptions() {
        findViewById<RadioButton>(R.id.online_exam_option1_txt).isChecked = false
        findViewById<RadioButton>(R.id.online_exam_option2_txt).isChecked = false
        findViewById<RadioButton>(R.id.online_exam_option3_txt).isChecked = false
        findViewById<RadioButton>(R.id.online_exam_option4_txt).isChecked = false
    }

    /**
     * Counts down examTime minutes in one-second ticks; a duration of 10 gives 600000 ms. Each
     * tick stores the remaining time and redraws the clock. When it finishes, it sets isTimedOut
     * and submits without asking, unless the user has already submitted.
     */
    fun startTimer() {
        examTimer = object : CountDownTimer(examTime * 60000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                examTimeLeftInMillis = millisUntilFinished
                setTimerText(millisUntilFinished)
            }

            override fun onFinish() {
                isTimedOut = true
                if (!isSubmit)
                    submitAnswers(true)
            }
        }.start()
    }

    /**
     * Formats the remaining milliseconds as m:ss. 125000 ms gives 2 minutes and 5 seconds, shown
     * as 2:05. The colour switches to colorBlack once fewer than 30 seconds remain in the last
     * minute.
     */
    fun setTimerText(millisUntilFinished: Long) {
        val minutes = (millisUntilFinished / 60000).toInt()
        var seconds = (millisUntilFinished / 1000 % 60).toString()
        // Pads single-digit seconds so 5 shows as 05.
        seconds = if (seconds.toInt() < 10) "0$seconds" else seconds
        val isLast30Seconds = seconds.toInt() < 30 && minutes == 0
        findViewById<TextView>(R.id.online_exam_timer_txt).setTextColor(
            ContextCompat.getColor(
                this,
                if (isLast30Seconds) R.color.colorBlack else R.color.tnpsc_exam
            )
        )
        findViewById<TextView>(R.id.online_exam_timer_txt).text = "$minutes:$seconds"
    }

    /**
     * Turns each stored option number into its option text for userAnswerListString, then either
     * submits at once or asks for confirmation. isEnded is true when the timer runs out, which
     * skips the dialog. Does nothing before the question set has loaded.
     */
    fun submitAnswers(isEnded: Boolean) {
        if (::userAnswerList.isInitialized && userAnswerList.isNotEmpty()) {
            var answers = ""
            for (index in userAnswerList.indices) {
                var ans = ""
                ans = when (userAnswerList[index]) {
                    1 -> option1List[index]
                    2 -> option2List[index]
                    3 -> option3List[index]
                    4 -> option4List[index]
                    else -> ""
                }
                // A question with no chosen option is recorded with the yet_not_answered string
                // instead of empty text.
                if (ans.isEmpty())
                    ans = getString(R.string.yet_not_answered)

                answers += "${(index + 1)}.${questionList[index]} \n*$ans\n\n"
                userAnswerListString[index] = ans

            }

            if (isEnded) {
                isSubmit = true
                showResults()
            } else {
                // The warning names review marks if any question still has status 5.
                val msg =
                    if (reviewList.contains(markedReview)) "You have marked some questions to review. Are you sure want to submit the exam?" else "Are you sure want to submit the exam?"

                askUser(
                    "Confirm",
                    msg,
                    Pair("Ok") {
                        // isSubmit is set before showing results, so a timer finishing during the
                        // hand-off does not submit again.
                        isSubmit = true
                        showResults()
                    },
                    Pair("Cancel") {

                    }
                )
            }
        }
    }

    /**
     * Maps each correct option number to that option's text; a number outside 1 to 4 gives an
     * empty string.
     */
    private fun getActualAnswersInString(): Array<String> {
        val answers: Array<String> = Array(actualAnswerList.size) { "" }
        for (index in actualAnswerList.indices) {
            val ans = when (actualAnswerList[index]) {
                1 -> option1List[index]
                2 -> option2List[index]
                3 -> option3List[index]
                4 -> option4List[index]
                else -> ""
            }
            answers[index] = ans
        }
        return answers
    }

    /**
     * Adds a question's mark whenever the chosen option number equals the correct one. With 5
     * questions worth 2 each, total_score 10 and 3 correct, score is 6 and the percentage is 60.
     * It then stores a JSON summary through the application object and opens the result screen.
     */
    private fun showResults() {
        var score = 0
        for (i in questionList.indices) {
            val userAnswer = userAnswerList[i]
            if (userAnswer == actualAnswerList[i])
                score += markList[i]
        }
        val userScorePercentage = (score.toFloat() / totalScore) * 100
        // The English symbols keep the decimal separator a dot; 66.666 formats as "66.7".
        val scorePercentage = DecimalFormat("##.#", DecimalFormatSymbols(Locale.ENGLISH)).format(userScorePercentage)

        // This summary is stored as a string through the app's attended-exam storage.
        val obj = JSONObject()
        try {
            obj.put("QuestionList", JSONArray(questionList))
            obj.put("actualAnswerList", JSONArray(getActualAnswersInString().toList()))
            obj.put("userAnswerList", JSONArray(userAnswerListString.toList()))
            obj.put("markList", JSONArray(markList))
            obj.put("examId", examId)
            obj.put("totalScore", totalScore)
            obj.put("userScore", score)
            obj.put("userScorePercentage", scorePercentage)
            obj.put("examTitle", examTitle)
            obj.put("examSubTitle", intent.getStringExtra("examSubTitle"))
            obj.put("examFinishedTime", System.currentTimeMillis().toString())
            obj.put("isLive", isLive)
            obj.put("duration", examTime)
            obj.put("total_questions", intent.getStringExtra("total_questions"))
            obj.put("examTimeTakeninMillis", examTimeLeftInMillis)

            // Live exams keep their own counter: the summary is stored under the incremented
            // count, and the count is then saved.
            if (isLive) {

                val noOfAttendedLiveExams = app.getNoOfAttendedLiveExams()

                app.setStoreAttendedLiveExams(
                    noOfAttendedLiveExams + 1,
                    obj.toString()
                )

                app.setNoOfAttendedLiveExams(noOfAttendedLiveExams + 1)

                // moveToResultActivity starts the result screen and finishes this activity before
                // the score request below is sent.
                if (intent.getBooleanExtra("isPostScore", false)) {

                    moveToResultActivity(score, userScorePercentage)

                    // Request body shape: {"score": {"firebase_auth_id", "exam_id", "score"}},
                    // with the score as text.
                    val scoreObj = JSONObject()
                    val scoreChild = JSONObject()
                    scoreChild.put("firebase_auth_id", app.getStoredUserId().toString())
                    scoreChild.put("exam_id", intent.getStringExtra("examId"))
                    scoreChild.put("score", score.toString())
                    scoreObj.put("score", scoreChild)

                    if (app.isDeviceOnline()) {

                        val dialog = LoadingDialog(this)
                        dialog.show()
                        dialog.setDialog()

                        httpPostJSON(
                            url = "https://api.exam-portal.example/tnpsc/exams/post.score",
                            jsonData = scoreObj,
                            responder = { isSuccess, statusCode, response, responseArray ->

                                dialog.dismiss()

                                if( isSuccess && statusCode == 200 && response != null ){
                                    // The exam is recorded as submitted only on a 200 reply with a
                                    // body.
                                    app.setScoreSubmittedOfExamId(examId)
                                }

                            })

                    } else {
                        runOnUiThread {
                            showMessageDialog(
                                "Internet Issue!",
                                "Please check your connectivity and try again."
                            )
                        }
                    }
                } else {
                    moveToResultActivity(score, userScorePercentage)
                }


            } else {

                val noOfAttendedOnlineExamsNew =
                    app.getNoOfAttendedOnlineExams()

                // A first attempt takes the next slot and raises the count. With 3 attended, it is
                // stored at 4 and the count becomes 4. A re-exam overwrites slot examPosition + 1
                // (examPosition 1 writes slot 2) and leaves the count at 3.
                val examPositionInPref = if (!isReExam)
                    noOfAttendedOnlineExamsNew + 1
                else
                    intent.getIntExtra("examPosition", 1) + 1

                app.setStoreAttendedOnlineExams(
                    examPositionInPref,
                    obj.toString()
                )
                if (!isReExam)
                    app.setNoOfAttendedOnlineExams(noOfAttendedOnlineExamsNew + 1)
                else
                    app.setNoOfAttendedOnlineExams(noOfAttendedOnlineExamsNew)

                moveToResultActivity(score, userScorePercentage)

            }
        } catch (e: JSONException) {
            // A JSON error is only logged, and the screen stays open without opening the results.
            Log.e("WHILOGS", "JSONERROR")
        }
    }

    /**
     * Passes the question texts, answer texts, explanations and score details to
     * OnlineExamResultActivity, then finishes this screen so back does not return to the exam.
     */
    private fun moveToResultActivity(
        markScored: Int,
        percentageScored: Float
    ) {
        // Captured first because inside the builder below the name intent refers to the new result
        // Intent being declared, not to this activity's intent.
        val sourceIntent = this.intent
        val intent = Intent(this, OnlineExamResultActivity::class.java).apply {
            putExtra("QUESTION_LIST", questionList)
            putExtra("ACTUAL_ANSWER_LIST", getActualAnswersInString())
            putExtra("USER_ANSWER_LIST", userAnswerListString)
            putExtra("EXPLANATION_LIST", explanationList)
            putExtra("examId", examId)
            putExtra("examTitle", examTitle)
            putExtra("examSubTitle", sourceIntent.getStringExtra("examSubTitle"))
            putExtra("isLive", isLive)
            putExtra("totalScore", totalScore)
            putExtra("userScore", markScored)
            putExtra("userScorePercentage", percentageScored)
            putExtra("examFinishedTime", System.currentTimeMillis())
            putExtra("total_questions", sourceIntent.getStringExtra("total_questions"))
            putExtra("duration", examTime)
            putExtra("examTimeTakeninMillis", examTimeLeftInMillis)
            putExtra("isPostScore", sourceIntent.getBooleanExtra("isPostScore", false))
            // For live exams, the position is the combined count of stored online and live results
            // minus 1.
            if (isLive) putExtra("examPosition", app.getNoOfAttendedOnlineExams() + app.getNoOfAttendedLiveExams() - 1)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Stops the countdown so its ticks and onFinish submission do not run after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (examTimer != null)
            examTimer!!.cancel()
    }

    /**
     * Records the tapped option's number for the current question, redraws the radio buttons,
     * updates the review status, then moves on. moveQuestions treats any view other than the
     * previous button as "next".
     */
    fun selectAnswer(view: View) {
        if (!::userAnswerList.isInitialized) return
        val selected: Int = when (view.id) {
            R.id.online_exam_option1_txt -> 1
            R.id.online_exam_option2_txt -> 2
            R.id.online_exam_option3_txt -> 3
            R.id.online_exam_option4_txt -> 4
            else -> 0
        }

        userAnswerList[currentQuestion] = selected
        // Clears all options before checking the chosen one.
        showSelectedAnswer(0)
        showSelectedAnswer(selected)

        // Picking any of the four options sets the status to answered, which also replaces an
        // earlier review mark.
        reviewList[currentQuestion] =
            if (userAnswerList[currentQuestion] == notAnswered) notAnswered else if (userAnswerList[currentQuestion] == markedReview) markedReview else answered

        moveQuestions(view)
    }

    /**
     * The previous button steps back and any other view steps forward. At either end a toast is
     * shown and nothing changes. Otherwise the index and progress bar move by one step.
     */
    fun moveQuestions(view: View) {

        var animation: Animation? = null
        var proceed = false
        if (view.id == R.id.online_exam_previous_btn) {
            if (currentQuestion == 0) {
                Toast.makeText(this, "You are at starting of the exam", Toast.LENGTH_SHORT).show()
            } else {
                --currentQuestion
                animation =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_right)
                pushProgressView(progressUnit, false)
                proceed = true
            }
        } else {

            if (currentQuestion + 1 >= questionList.size) {
                Toast.makeText(this, "You are at end of the exam", Toast.LENGTH_SHORT).show()
            } else {
                ++currentQuestion
                animation =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_in_left)
                pushProgressView(progressUnit, true)
                proceed = true
            }
        }

        // currentQuestion and the bar change at once, but the old question stays on screen for 750
        // ms before the flip animation starts and the new question is drawn.
        if (proceed) {

            findViewById<ConstraintLayout>(R.id.online_exam_layout_container).postDelayed({

                findViewById<ConstraintLayout>(R.id.online_exam_layout_container).startAnimation(
                    animation
                )
                setQuestion(currentQuestion)
            }, 750)

        }
    }

    /**
     * Runs on the UI thread because it is also called from the download callback.
     */
    fun pushProgressView(progress: Float, isAddProgress: Boolean) {
        runOnUiThread {
            if (isAddProgress)
                findViewById<ProgressFlowView>(R.id.online_exam_progress_view).addProgress(progress)
            else
                findViewById<ProgressFlowView>(R.id.online_exam_progress_view).removeProgress(
                    progress
                )
        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the exam screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).isDrawerOpen(Gravity.LEFT))
            findViewById<DrawerLayout>(R.id.online_exam_drawerLayout).closeDrawers()
        else
            super.onBackPressed()
    }


    /**
     * Row view for one question in the drawer: its number and a status circle. Both views are
     * looked up as nullable, so a row layout without them is left blank rather than failing.
     */
    class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val questionNoTxt: TextView? = rootView.findViewById(R.id.view_online_exam_question_txt)
        var reviewImage: ImageView? = rootView.findViewById(R.id.view_online_exam_question_img)

        /**
         * Shows the one-based question number and picks the circle for status 0, 1 or 5; any other
         * status leaves the image the recycled row already had.
         */
        fun setData(position: Int, reviewStatus: Int) {

            questionNoTxt?.text = (position + 1).toString()

            // 0: not answered, 1: answered, 5: marked for review
            when (reviewStatus) {
                0 -> reviewImage?.setImageResource(R.drawable.btn_not_answerd_circle)
                1 -> reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                5 -> reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
            }
        }
    }
}
