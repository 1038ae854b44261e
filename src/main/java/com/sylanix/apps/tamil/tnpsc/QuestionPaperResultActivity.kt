/*
 * Shows the score of a finished exam from the incoming intent extras, saves the percentage and
 * title on the application, and offers two ways out. The review button reopens the exam activity
 * that produced the result, in review mode with the answer lists, and callLevelActivity goes back
 * to a listing screen. The isTnpscOldQP extra picks both targets: the old question paper screens
 * or the experts' exam screens.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DecimalFormat

class QuestionPaperResultActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var category: Int = 0
    private var markScored: Int = 0
    private var totalScore: Int = 0
    private var percentageScored = 0f
    /**
     * Chooses between the old question paper flow and the experts' exam flow; it stays true when
     * the extra is missing.
     */
    private var isTnpscOldQP = true

    private lateinit var app: TnpscApplication
    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_paper_result)
        app = (application as TnpscApplication)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        if (!(application as TnpscApplication).adsRemoved) {
            val bannerLayout = findViewById<LinearLayout>(R.id.online_exam_result_ad_banner)
            showBanner(bannerLayout)
        }

        // Fallbacks when extras are absent: category -1, total 100, marks 0 and percentage 0.
        category = intent.getIntExtra("CATEGORY", -1)
        percentageScored = intent.getFloatExtra("USER_SCORE_IN_PERCENT", 0f)
        totalScore = intent.getIntExtra("TOTAL_SCORE", 100)
        markScored = intent.getIntExtra("MARK_OBTAINED", 0)
        isTnpscOldQP = intent.getBooleanExtra("isTnpscOldQP", true)

        // The percentage is saved every time this screen is created; the title is saved only when
        // an EXAM_TITLE extra exists.
        app.setLastExamScore(percentageScored)
        intent.getStringExtra("EXAM_TITLE")?.also {
            app.setLastExamTitle(it)
        }

        findViewById<TextView>(R.id.online_result_total_marks_txt).text = totalScore.toString()
        findViewById<TextView>(R.id.online_result_no_of_right_answers_txt).text = markScored.toString()
        // Wrong answers are the total minus the marks, e.g. 100 and 62 give 38, so any question
        // that scored nothing counts here.
        findViewById<TextView>(R.id.online_result_no_of_wrong_answers_txt).text = (totalScore - markScored).toString()
        findViewById<TextView>(R.id.online_result_total_question_txt).text = totalScore.toString()
        findViewById<TextView>(R.id.txtOfflineResultScore).text = markScored.toString()
        // "##.#" keeps at most one decimal, e.g. 66.666 shows as "66.7%" and 50.0 as "50%".
        findViewById<TextView>(R.id.online_result_total_percentage_txt).text = DecimalFormat("##.#").format(percentageScored) + "%"
        findViewById<TextView>(R.id.online_result_review_btn).setOnClickListener {
            // This local intent hides the activity's own, so the incoming extras below are read
            // through getIntent().
            val intent = Intent(this, if(isTnpscOldQP)QuestionPaperActivity::class.java else TnpscExpertsQPExamActivity::class.java)
            if(isTnpscOldQP) {
                intent.putExtra("CATEGORY", getIntent().getStringExtra("CATEGORY").toString())
                intent.putExtra("QUESTION_YEAR", getIntent().getStringExtra("QUESTION_YEAR"))
            }else{
                intent.putExtra("EXAM_ID", getIntent().getIntExtra("EXAM_ID", 1))
                intent.putExtra("EXAM_TITLE", getIntent().getStringExtra("EXAM_TITLE"))
            }
            // The review intent copies the position, topic, both answer arrays and the review list
            // from the incoming intent unchanged.
            intent.putExtra("isReview", true)
            intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", 0))
            intent.putExtra("TOPIC", getIntent().getStringExtra("TOPIC"))
            intent.putExtra("USER_ANSWER_LIST", getIntent().getStringArrayExtra("USER_ANSWER_LIST"))
            intent.putExtra("ACTUAL_ANSWER_LIST", getIntent().getStringArrayExtra("ACTUAL_ANSWER_LIST"))
            intent.putExtra("REVIEW_LIST", getIntent().getIntegerArrayListExtra("REVIEW_LIST"))
            startActivity(intent)
        }
    }

    /**
     * Takes a View so a layout click can call it; CLEAR_TOP closes whatever sits above an existing
     * instance of the target, and CATEGORY is set to CATEGORY_TNPSC_QP in both branches.
     */
    fun callLevelActivity(view: View) {

        val intent = Intent(
            this,
            if (isTnpscOldQP) CategoriesActivity::class.java else TNPSCQPLaunchActivity::class.java
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("CATEGORY", Menus.CATEGORY_TNPSC_QP.value)
        startActivity(intent)
    }
}
