/*
 * Shows the result screen for a finished offline exam, using figures passed in the launching
 * Intent to fill the score fields and record the latest score on the application object. The
 * category extra picks one colour theme for the buttons, labels and status bar. Two exits lead
 * back to OfflineExam1Activity. The review button copies the answer and question lists from the
 * incoming Intent and sets isReview, so the exam screen can replay this attempt. callLevelActivity
 * sends only category, topic, file and question count, which starts a fresh attempt.
 */
package com.sylanix.apps.tamil.tnpsc

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DecimalFormat

class OfflineResult1Activity : AppCompatActivity() {
    /**
     * Category id from the "CATEGORY" extra; it stays 0 until onCreate reads it, and both outgoing
     * Intents reuse it.
     */
    private var category = 0
    private var level = 0
    private var percentageScored = 0f
    private var totalScore = 0
    private var markScored = 0
    private lateinit var preferences: SharedPreferences
    private lateinit var app: TnpscApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * SetTextI18n is suppressed because literal text and concatenated strings are put straight
     * into TextViews below.
     */
    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_result)
        //Setting Firebase Analytics
        app = this.application as TnpscApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //Enabling light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The banner container is handed to showBanner only while app.adsRemoved is false;
        // otherwise it is left untouched.
        if (!app.adsRemoved) {
            val page_as_banner_ad = findViewById<LinearLayout>(R.id.online_exam_result_ad_banner)
            showBanner(page_as_banner_ad)
        }
        // A missing extra gives -1; when that matches none of the four category values checked
        // below, no branch runs and the layout's own colours and backgrounds stay.
        category = intent.getIntExtra("CATEGORY", -1)
        val context: Context = this
        level = intent.getIntExtra("LEVEL", 0)
        percentageScored = intent.getFloatExtra("USER_SCORE_IN_PERCENT", 0.0f)
        // Without the extras, totalScore falls back to 100 and markScored to 0, so the screen
        // would show 100 wrong answers.
        totalScore = intent.getIntExtra("TOTAL_SCORE", 100)
        markScored = intent.getIntExtra("MARK_OBTAINED", 0)
        // Each branch sets the same two button backgrounds, the same seven label colours and the
        // status bar. Only the drawable and colour resource differ, so a new label must be added
        // to every branch.
        if (category == Menus.CATEGORY_TAMIL_GK.value) {
            findViewById<TextView>(R.id.btnOfflineResultSubmit).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_general_knowledge, null)
            findViewById<TextView>(R.id.online_result_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_general_knowledge, null)
            findViewById<TextView>(R.id.online_result_title_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_mark_secured_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_total_marks_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_total_questions_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_total_right_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_total_wrong_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            findViewById<TextView>(R.id.result_percentage_txt).setTextColor(ContextCompat.getColor(context, R.color.generalKnowledgeDark))
            setStatusBarColor(R.color.generalKnowledgeDark)
        } else if (category == Menus.CATEGORY_VAO.value) {
            findViewById<TextView>(R.id.btnOfflineResultSubmit).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_vao, null)
            findViewById<TextView>(R.id.online_result_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_vao, null)
            findViewById<TextView>(R.id.online_result_title_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_mark_secured_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_total_marks_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_total_questions_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_total_right_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_total_wrong_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            findViewById<TextView>(R.id.result_percentage_txt).setTextColor(ContextCompat.getColor(context, R.color.vaoDark))
            setStatusBarColor(R.color.vaoDark)
        } else if (category == Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value) {
             findViewById<TextView>(R.id.btnOfflineResultSubmit).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_kattaya_tamil, null)
            findViewById<TextView>(R.id.online_result_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_kattaya_tamil, null)
            findViewById<TextView>(R.id.online_result_title_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_mark_secured_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_total_marks_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_total_questions_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_total_right_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_total_wrong_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            findViewById<TextView>(R.id.result_percentage_txt).setTextColor(ContextCompat.getColor(context, R.color.kattaya_tamil_dark))
            setStatusBarColor(R.color.kattaya_tamil_dark)
        } else if (category == Menus.CATEGORY_EXPERTS_QP.value) {
            findViewById<TextView>(R.id.btnOfflineResultSubmit).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_qp, null)
            findViewById<TextView>(R.id.online_result_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_qp, null)
            findViewById<TextView>(R.id.online_result_title_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_mark_secured_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_total_marks_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_total_questions_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_total_right_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_total_wrong_answers_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            findViewById<TextView>(R.id.result_percentage_txt).setTextColor(ContextCompat.getColor(context, R.color.tnpsc_question_paper_dark))
            setStatusBarColor(R.color.tnpsc_question_paper_dark)
        }
        // examList is read from R.array.file_path here, and the preferences editor is opened.
        preferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val preferencesEditor = preferences.edit()
        val examList = resources.getStringArray(R.array.file_path)
        // This text is set in code for every category, after the theme branches.
        findViewById<TextView>(R.id.btnOfflineResultSubmit).text = "Try Again!"
        // The score is stored on every visit. The title is stored only when the extra is present,
        // so a missing title leaves whatever the application held before.
        app.setLastExamScore(percentageScored)
        val title = intent.getStringExtra("EXAM_TITLE")
        if (title != null) {
            app.setLastExamTitle(title)
        }
        // Total marks and total questions both show totalScore.
        findViewById<TextView>(R.id.online_result_total_marks_txt).text = totalScore.toString()
        findViewById<TextView>(R.id.online_result_no_of_right_answers_txt).text = markScored.toString()
        // Wrong answers are derived rather than passed in. For example, totalScore 25 and
        // markScored 18 display 7.
        findViewById<TextView>(R.id.online_result_no_of_wrong_answers_txt).text = (totalScore - markScored).toString()
        findViewById<TextView>(R.id.online_result_total_question_txt).text = totalScore.toString()
        findViewById<TextView>(R.id.txtOfflineResultScore).text = markScored.toString()
        // The "##.#" pattern keeps at most one decimal and drops a trailing zero: 72.0 shows
        // "72%", 66.666 shows "66.7%", and 100.0 shows "100%", because the integer part is not cut
        // to two digits.
        findViewById<TextView>(R.id.online_result_total_percentage_txt).text = DecimalFormat("##.#").format(percentageScored.toDouble()) + "%"
        // Inside this listener the local val intent shadows the activity's own intent, so the
        // incoming extras have to be read through getIntent().
        findViewById<TextView>(R.id.online_result_review_btn).setOnClickListener {
            val intent = Intent(this@OfflineResult1Activity, OfflineExam1Activity::class.java)
            intent.putExtra("CATEGORY", category)
            intent.putExtra("LEVEL", level)
            // isReview, together with the forwarded answer, question and review lists, lets the
            // exam screen show this same attempt instead of starting a new one. Any list missing
            // from the incoming Intent is forwarded as null.
            intent.putExtra("isReview", true)
            intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0))
            intent.putExtra("TOPIC", getIntent().getStringExtra("TOPIC"))
            intent.putExtra("USER_ANSWER_LIST", getIntent().getStringArrayExtra("USER_ANSWER_LIST"))
            intent.putExtra("RANDOM_QUESTION_NUMBER_LIST", getIntent().getIntegerArrayListExtra("RANDOM_QUESTION_NUMBER_LIST"))
            intent.putExtra("RANDOM_QUESTION_LIST", getIntent().getStringArrayListExtra("RANDOM_QUESTION_LIST"))
            intent.putExtra("REVIEW_LIST", getIntent().getIntegerArrayListExtra("REVIEW_LIST"))
            intent.putExtra("FILENAME", getIntent().getStringExtra("FILENAME"))
            intent.putExtra("CLASS_INDEX", getIntent().getIntExtra("CLASS_INDEX", 0))
            // The question count falls back to 25 when the incoming Intent lacks it;
            // callLevelActivity uses the same default.
            intent.putExtra("TOTAL_QUESTION", getIntent().getIntExtra("TOTAL_QUESTION", 25))
            startActivity(intent)
        }
    }

    /**
     * Starts a new attempt of the same file and topic. LEVEL, isReview and the answer lists are
     * left out, and the View argument is unused. Neither this method nor the review button calls
     * finish, so this result screen stays on the back stack beneath the exam.
     */
    fun callLevelActivity(view: View) {
        val intent = Intent(this, OfflineExam1Activity::class.java)
        intent.putExtra("CATEGORY", category)
        intent.putExtra("TOPIC", getIntent().getStringExtra("TOPIC"))
        intent.putExtra("FILENAME", getIntent().getStringExtra("FILENAME"))
        intent.putExtra("CLASS_INDEX", getIntent().getIntExtra("CLASS_INDEX", 0))
        intent.putExtra("TOTAL_QUESTION", getIntent().getIntExtra("TOTAL_QUESTION", 25))
        startActivity(intent)
    }
}
