/*
 * Shows the score summary of a finished online exam and drives what follows it: an optional
 * interstitial ad, review and re-exam launches, and a certificate flow. The page content is
 * revealed by displayPageContent, which runs directly when ads are removed, or from the ad load
 * and show callbacks. For live exams the certificate path is generateCertificateProcess, then a
 * successful postScore, then the result delay, then getOverallRank, which caches rank data in the
 * application object before showOverallRank and generateCertificate read it. Non-live exams skip
 * ranking and instead need a sign-in registration before generateCertificate.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.CertificateDialog
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dialog.RankDialog
import com.sylanix.apps.tamil.tnpsc.dialog.SignInUUIDDialog
import com.sylanix.apps.tamil.tnpsc.models.TopScorers
import com.sylanix.apps.tamil.tnpsc.views.ResultSummaryView
import java.text.DecimalFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads its whole result from the launching intent's extras and re-reads that intent later, when
 * building the review, re-exam and certificate intents.
 */
class OnlineExamResultActivity : AppCompatActivity() {
    /**
     * Holds a loaded interstitial between the load callback and the show call; it is set back to
     * null once shown or when loading or showing fails.
     */
    private var interstitialAdMob: InterstitialAd? = null
    private lateinit var preferences: SharedPreferences
    /**
     * True for a live exam, which adds the submit-score, wait and rank steps before a certificate
     * and delays re-exams.
     */
    var isLive = false
    var examId = ""
    lateinit var app: TnpscApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Defaults to 100 when the extra is absent, and is also the base for the wrong-answer count.
     */
    private var totalScore = 0
    /**
     * One-decimal text form of percentageScored, sent to both certificate screens.
     */
    private var percentage = ""
    /**
     * Raw percentage used for the 60-percent certificate threshold, so rounding in the text form
     * never affects eligibility.
     */
    private var percentageScored = 0F
    var markScored = 0
    /**
     * Rebuilt on every showOverallRank call and read by that call's list adapter.
     */
    private lateinit var topScorersList: ArrayList<TopScorers>

    // Delay after a live exam finishes before re-exam and results are available
    private val resultTime = 15 * 60 * 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_exam_result)

        app = application as TnpscApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setStatusBarColor(R.color.tnpsc_exam)
        // Applies to the whole app, not only this screen, so light mode stays in force after
        // leaving.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        if (!app.adsRemoved){
            showBanner(findViewById(R.id.online_exam_result_ad_banner))
        }

        // Without ads the content is shown at once; otherwise it stays hidden until an ad callback
        // or a failure path reaches displayPageContent.
        if (!app.adsRemoved){
            prepareAdMobInterstitial()
        } else {
            displayPageContent()
        }

        // Used only by startLiveCertificateActivity; assigning it after the ad load starts is
        // enough because ad callbacks arrive later.
        preferences = getSharedPreferences("sylanix",Context.MODE_PRIVATE)

        totalScore = intent.getIntExtra("totalScore", 100)
        markScored = intent.getIntExtra("userScore", 0)
        percentageScored = intent.getFloatExtra("userScorePercentage", 0F)
        isLive = intent.getBooleanExtra("isLive", false)
        // Calling toString on a missing string extra gives the text "null" rather than an empty
        // id.
        examId = intent.getStringExtra("examId").toString()

        // Keeps at most one fraction digit, e.g. 72.46 becomes "72.5" and 100.0 becomes "100".
        val df = DecimalFormat("##.#")
        percentage = df.format(percentageScored)

        val userArr = intent.getStringArrayExtra("USER_ANSWER_LIST")

        findViewById<TextView>(R.id.online_result_exam_title_txt).text = intent.getStringExtra("examTitle")
        findViewById<TextView>(R.id.online_result_total_marks_secured_txt).text = markScored.toString()
        findViewById<TextView>(R.id.online_result_total_marks_txt).text = totalScore.toString()
        findViewById<TextView>(R.id.online_result_total_question_txt).text = intent.getStringExtra("total_questions")
        findViewById<TextView>(R.id.online_result_no_of_right_answers_txt).text = markScored.toString()
        // Derived as totalScore minus markScored, e.g. 100 and 72 give 28.
        findViewById<TextView>(R.id.online_result_no_of_wrong_answers_txt).text = (totalScore - markScored).toString()
        findViewById<TextView>(R.id.online_result_total_percentage_txt).text = percentage
        findViewById<TextView>(R.id.online_result_total_duration_txt).text = getTotalDurationInString(intent.getIntExtra("duration", 10))
        setTimerText(intent.getLongExtra("examTimeTakeninMillis", 60000L))

        // Review reopens the exam as non-live with isReview true and the user's answers, so those
        // answers can be shown against the questions.
        findViewById<TextView>(R.id.online_result_review_btn).setOnClickListener {
            val intent = Intent(this, OnlineExamActivity::class.java)
            intent.putExtra("isLive", false)
            intent.putExtra("examId", examId)
            intent.putExtra("duration", this.intent.getIntExtra("duration", 10))
            intent.putExtra("examTitle", this.intent.getStringExtra("examTitle"))
            intent.putExtra("examSubTitle", this.intent.getStringExtra("examSubTitle"))
            intent.putExtra("isPostScore", this.intent.getBooleanExtra("isPostScore", false))
            intent.putExtra("userAnswerList", userArr)
            intent.putExtra("isReview", true)
            this.startActivity(intent)
        }

        findViewById<TextView>(R.id.online_result_re_exam_btn).setOnClickListener {
            val examFinishedTime = Date(intent.getLongExtra("examFinishedTime", 0L))
            val currentTime = Date(System.currentTimeMillis())

            // resultTime is 900,000 ms. A live exam finished at time T allows a re-exam only after
            // T plus 15 minutes, so a click at T plus 10 minutes shows the wait message. A
            // non-live exam always restarts.
            if (currentTime.time > examFinishedTime.time + resultTime && isLive) {
                startReExam()
            } else if (!isLive) {
                startReExam()
            } else {
                showMessage("Sorry!", "Please wait to finish the online live exam to rewrite the exam again."){ }
            }
        }

        if (isLive)
            findViewById<TextView>(R.id.online_result_re_exam_btn).visibility = View.VISIBLE

        // Unless review is hidden, the rounded percentage and title are stored as the last exam
        // shown elsewhere in the app.
        if (!intent.getBooleanExtra("isHideReview",false)){
            // Parses the formatted text, so the stored score is the one-decimal value the user
            // sees; the same DecimalFormat makes the round trip consistent.
            app.setLastExamScore(df.parse(percentage)!!.toFloat())
            val examTitle = intent.getStringExtra("examTitle")
            if (examTitle!= null)
                app.setLastExamTitle(examTitle)
        }

    }

    /**
     * Loading is asynchronous. A failure reveals the page, and a success immediately tries to show
     * the ad.
     */
    private fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAdMob = null
                    displayPageContent()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    interstitialAdMob = interstitialAd
                    showInterstitialAd()
                }
            })
    }

    /**
     * The callback must be attached before show so that dismissal or show failure can reveal the
     * page.
     */
    private fun showInterstitialAd() {
        if (interstitialAdMob != null) {
            setCallBack()
            interstitialAdMob?.show(this)
        } else {
            displayPageContent()
        }
    }

    /**
     * Dismissal or show failure reveals the page; a successful show only clears the reference, so
     * the page appears when the ad is dismissed.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { displayPageContent() }
            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                interstitialAdMob = null
                displayPageContent()
            }
            override fun onAdShowedFullScreenContent() { interstitialAdMob = null }
        }
    }

    /**
     * The single point where the loading layout is removed and the result scroll and banner become
     * visible.
     */
    private fun displayPageContent() {
        findViewById<RelativeLayout>(R.id.result_loading_Layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.online_exam_result_ad_banner).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.online_exam_result_scroll).visibility = View.VISIBLE
    }


    /**
     * Starts a fresh, non-live attempt marked isReExam, carrying over the exam identity, position
     * and question count but no previous answers.
     */
    private fun startReExam() {
        val intent = Intent(this, OnlineExamActivity::class.java)
        intent.putExtra("isLive", false)
        intent.putExtra("examId", examId)
        intent.putExtra("duration", this.intent.getIntExtra("duration", 2))
        intent.putExtra("examTitle", this.intent.getStringExtra("examTitle"))
        intent.putExtra("examSubTitle", this.intent.getStringExtra("examSubTitle"))
        intent.putExtra("isPostScore", this.intent.getBooleanExtra("isPostScore", false))
        intent.putExtra("isReview", false)
        intent.putExtra("isReExam", true)
        intent.putExtra("examPosition",this.intent.getIntExtra("examPosition", 1))
        intent.putExtra("total_questions", this.intent.getStringExtra("total_questions"))
        startActivity(intent)
        // Closes this result screen so Back does not return to the old result.
        finish()
    }

    /**
     * The input is whole minutes, so the seconds part is always zero, e.g. 30 gives "30:00".
     */
    private fun getTotalDurationInString(duration: Int): String {
        val timer_mili_secs = duration * 60 * 1000L
        val minutes = timer_mili_secs / 60000
        val seconds = (timer_mili_secs / 1000) % 60
        val sec = seconds.toString()
        return "$minutes:" + if (seconds < 10) "0$seconds" else sec
    }

    /**
     * Time taken is the full duration minus the time left.
     */
    private fun setTimerText(timeleft: Long) {
        val duration = intent.getIntExtra("duration", 10)
        // With duration 10 and timeleft 135000, this gives 600000 minus 135000, which is 465000
        // ms. That is 7 minutes and 45 seconds, shown as "7:45".
        var timer_mili_secs = duration * 1000 * 60 - timeleft
        val minutes = timer_mili_secs / 60000
        val seconds = (timer_mili_secs / 1000) % 60
        val sec = seconds.toString()
        findViewById<TextView>(R.id.online_result_time_taken_txt).text =
            "$minutes:" + if (seconds < 10) "0$seconds" else sec
    }

    /**
     * Sends the score nested under a "score" object. Only a 200 status with a parsed JSON object
     * records this exam as submitted, which generateCertificateProcess checks before ranking.
     */
    fun postScore() {
        val dialog = LoadingDialog(this)
        dialog.show()
        dialog.setDialog()
        val parent = JSONObject()
        val requestBody = JSONObject()
        try {
            requestBody.put("firebase_auth_id",app.getFireBaseUserId())
            requestBody.put("exam_id", examId)
            requestBody.put("score", markScored.toString())
            parent.put("score", requestBody)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The callback gives a parse flag, an HTTP-style status and an object or array body; every
        // branch dismisses the loading dialog before showing a message.
        httpPostJSON("https://api.tnpsc-exams.example/tnpsc/exams/post.score", parent) { isParsed, statusCode, jsonObject, jsonArray ->
          if (isParsed && statusCode == 200){
              if (jsonObject != null){
                  dialog.dismiss()
                  app.setScoreSubmittedOfExamId(examId)
                  showMessageDialog("Score Submission", "Your Score has been submitted successfully, Kindly get Certificate after 15 minutes.")
              } else {
                  dialog.dismiss()
                  showMessageDialog("Score Submission", "Oops, somethings went wrong, try to submit later again")
              }
          }else{
              dialog.dismiss()
              showMessageDialog("Score Submission", "Oops, somethings went wrong, try to submit later again")
          }
        }
    }

    /**
     * Takes an unused View so it fits the click-handler signature. It checks the 60-percent
     * threshold first, then takes the live or non-live path.
     */
    fun generateCertificateProcess(@Suppress("UNUSED_PARAMETER")view: View?){
        if (percentageScored >= 60){
            if (isLive){
                if (app.getScoreSubmittedOfExamId(examId)){
                    val examFinishedTime = Date(intent.getLongExtra("examFinishedTime", 0L))
                    val currentTime = Date(System.currentTimeMillis())
                    // A submitted live score still waits the same 900,000 ms after the exam's
                    // finish time before the ranks are requested.
                    if (currentTime.time > examFinishedTime.time + resultTime){
                        getOverallRank()
                    } else {
                        showMessageDialog("Result Pending !",
                            "Your answers will be evaluated shortly.")
                    }
                } else {
                    showPostScoreAlert()
                }
            } else {
                if (app.isSignin()){
                    generateCertificate()
                } else {
                    signInWithGoogle()
                }
            }

        } else {
            showMessageDialog("Certificate", "Certificate can be generated only if u scored 60 and above in percentage.")
        }
    }

    /**
     * When the rank is already cached for this exam, no request is made and the certificate dialog
     * opens directly.
     */
    private fun getOverallRank(){
        if (app.isRankStored(examId)){
            generateCertificate()
        } else {
            val dialog = LoadingDialog(this)
            dialog.show()
            dialog.setDialog()
            val requestBody = JSONObject()
            try {
                requestBody.put("firebase_auth_id",app.getFireBaseUserId())
                requestBody.put("exam_id",examId)
                // Unlike postScore and registration, this body is sent flat rather than nested.
                // The surrounding catch covers a JSONException from the put calls before the
                // request is sent.
                httpPostJSON("https://api.tnpsc-exams.example/tnpsc/exams/results", requestBody) { isParsed, statusCode, jsonObject, jsonArray ->
                    if (isParsed && statusCode == 200 && jsonObject != null){
                        dialog.dismiss()
                        try {
                            // The rank, total and top-scorer array are cached before display,
                            // because showOverallRank reads the top scorers back from the
                            // application object, not from this response.
                            val resultObj = jsonObject.getJSONObject("result")
                            app.setRankOfExamId(examId,resultObj.getInt("rank").toString())
                            app.setTotalAttendanceOfExam(examId,resultObj.getInt("total").toString())
                            app.setRankStored(examId)
                            app.setTopScorersOfExam(examId,resultObj.getJSONArray("top_scorers").toString())

                            showOverallRank(resultObj.getInt("total").toString(),
                                resultObj.getInt("rank").toString(),markScored.toString())
                        } catch (e: JSONException) {
                            dialog.dismiss()
                            showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
                        }

                    } else {
                        dialog.dismiss()
                        // 101 and 102 both mean sign-in is needed, 103 means an unknown exam and
                        // 105 means ranks are not declared yet. Any other status, including 200
                        // without a parsed object, gets the generic message.
                        when (statusCode) {
                            101 -> showMessageDialog("Sign in","Sign in is required to view the ranks")
                            102 -> showMessageDialog("Sign in","Sign in is required to view the ranks")
                            103 -> showMessageDialog("Exam not found!","Sorry, the exam you are requested is not found.")
                            105 -> showMessageDialog("Result Pending!","Ranks not yet declared, Kindly wait for the Results")
                            else -> showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
                        }
                    }
                }
            } catch (e: JSONException) {
                dialog.dismiss()
                showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
            }
        }
    }


    /**
     * Shows rank out of total and marks out of totalScore. Its confirm action opens the
     * certificate chooser and then dismisses the rank dialog.
     */
    fun showOverallRank(totalAttendance:String, rank:String, score:String){
        topScorersList = ArrayList()
        topScorersList.clear()
        // Fills topScorersList from the cached JSON, so the cache must be written before this
        // call.
        getTopScorersList(app.getTopScorersOfExam(examId))
        val dialog = RankDialog(this)
        dialog.show()
        dialog.findViewById<ResultSummaryView>(R.id.resultSummaryViewRank).setSummary("Rank",rank,
            totalAttendance,"Marks",score, totalScore.toString())
        dialog.findViewById<ResultSummaryView>(R.id.resultSummaryViewRank).setTitle("Live Exam - Results")
        dialog.findViewById<ResultSummaryView>(R.id.resultSummaryViewRank).invalidate()
        // With no top scorers no adapter is set, so the list shows nothing.
        if (topScorersList.size>0){
            dialog.findViewById<ListView>(R.id.topScorersListView).adapter = object : BaseAdapter(){
                override fun getCount(): Int {
                    return topScorersList.size
                }

                override fun getItem(position: Int): TopScorers {
                    return topScorersList[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                // Reuses a recycled row and its tagged ViewHolder when one is given, and inflates
                // and tags a new row only when convertView is null.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val scorers = topScorersList[position]
                    val holder: ViewHolder
                    var row = convertView
                    if (row == null) {
                        val inflater = dialog.layoutInflater
                        row = inflater.inflate(R.layout.fragment_show_rank_users, null)
                        holder = ViewHolder()
                        holder.txtName = row.findViewById(R.id.topScorerName)
                        holder.txtLocation = row.findViewById(R.id.topScorerLocation)
                        holder.txtScore = row.findViewById(R.id.topScorerScore)
                        row.tag = holder
                    } else {
                        holder = row.tag as ViewHolder
                    }

                    holder.txtName.text = scorers.topScorerName
                    holder.txtLocation.text = scorers.topScorerLocation
                    holder.txtScore.text = scorers.topScorerScore
                    return row!!
                }


            }

        }
        dialog.setDialog {
            generateCertificate()
            dialog.dismiss()

        }
    }

    /**
     * Needs a non-null string, because the non-null assertion throws on null. An empty string adds
     * nothing.
     */
    private fun getTopScorersList(topScorers:String?){
        if (topScorers!!.isNotEmpty()){
            try {
                val arr = JSONArray(topScorers)
                // Each entry needs name, location and score. A JSONException at any entry stops
                // parsing there, and earlier entries stay in the list.
                for (i in 0 until arr.length()){
                    val obj = arr.getJSONObject(i)
                    val name=obj.getString("name")
                    val location=obj.getString("location")
                    val score=obj.getString("score")
                    topScorersList.add(TopScorers(name,location,score))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Caches the three row views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var txtName: TextView
        lateinit var txtLocation: TextView
        lateinit var txtScore: TextView
    }


    /**
     * Non-live certificate: only the title, percentage text, user name, location and language flag
     * are sent, with no rank.
     */
    fun startCertificateActivity(isTamil: Boolean){
        val intent = Intent(this, CertificateActivity::class.java)
        intent.putExtra("examTitle", this.intent.getStringExtra("examTitle"))
        intent.putExtra("examSubTitle", this.intent.getStringExtra("examSubTitle"))
        intent.putExtra("PERCENTAGE", percentage)
        intent.putExtra("PERSONE_NAME", app.getUserName())
        intent.putExtra("CITY_NAME", app.getUserLocation())
        intent.putExtra("CERTIFICATE_LANGUAGE", isTamil)
        startActivity(intent)
    }

    /**
     * Does nothing when already signed in. Otherwise the dialog collects a name and city and
     * passes them to the registration request.
     */
    private fun signInWithGoogle(){
        if (!app.isSignin()){
            val signInUUIDDialog = SignInUUIDDialog(this)
            signInUUIDDialog.show()
            signInUUIDDialog.setDialog { userName, city ->
                signInUUIDDialog.dismiss()
                firebaseAuthWithGoogle(userName,city)
            }
        }

    }

    /**
     * Registers the candidate under the stored user id. On success it marks sign-in, copies the
     * stored id into the id used by later score and rank requests, saves the name and location,
     * then opens the certificate chooser.
     */
    fun firebaseAuthWithGoogle(userName:String, userLocation:String) {
        val dialog = LoadingDialog(this)
        dialog.show()
        dialog.setDialog()

        val requestBody = JSONObject()
        val parent = JSONObject()
        try {
            requestBody.put("firebase_auth_id",app.getStoredUserId())
            requestBody.put("full_name", userName)
            requestBody.put("location", userLocation)
            parent.put("candidate", requestBody)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        httpPostJSON("https://api.tnpsc-exams.example/tnpsc/candidate/register", parent) { isParsed, statusCode, jsonObject, jsonArray ->
            if (isParsed && statusCode == 200 && jsonObject != null){
                app.setSignIn(true)
                app.setFireBaseUserId(app.getStoredUserId().toString())
                app.setUserName(userName)
                app.setUserLocation(userLocation)
                dialog.dismiss()
                generateCertificate()

            } else {
                dialog.dismiss()
                showMessageDialog("Try later", "Oops! something went wrong kindly try after some time")
            }
        }
    }



    /**
     * Repeats the 60-percent check because it is also reached from showOverallRank and
     * registration.
     */
    private fun generateCertificate(){
        if (percentageScored >= 60){
            val certificateDialog = CertificateDialog(this)
            certificateDialog.show()
            // The first action passes false and the second passes true as the language flag; each
            // picks the live or non-live certificate screen by isLive.
            certificateDialog.setDialog({
                certificateDialog.dismiss()
                if (isLive){
                    startLiveCertificateActivity(false)
                } else {
                    startCertificateActivity(false)
                }

            }, {
                    if (isLive){
                        startLiveCertificateActivity(true)
                    } else {
                        startCertificateActivity(true)
                    }
                certificateDialog.dismiss()
            })

        } else {
            showMessageDialog("Certificate", "Certificate can be generated only if u scored 60 and above in percentage.")
        }

    }



    /**
     * Live certificate adds the rank and the total attendance to the fields sent for a non-live
     * certificate.
     */
    fun startLiveCertificateActivity(isTamil:Boolean){
        val intent = Intent(this, LiveCertificateActivity::class.java)
        intent.putExtra("examTitle", this.intent.getStringExtra("examTitle"))
        intent.putExtra("examSubTitle", this.intent.getStringExtra("examSubTitle"))
        intent.putExtra("PERCENTAGE", percentage)
        // Read from the "sylanix" preferences under keys built by appending a suffix to examId. An
        // empty string is sent when a key is absent.
        intent.putExtra("RANK", preferences.getString(examId+"rank",""))
        intent.putExtra("RANKOF", preferences.getString(examId+"totalAttendencies",""))
        intent.putExtra("PERSONE_NAME", app.getUserName())
        intent.putExtra("CITY_NAME", app.getUserLocation())
        intent.putExtra("CERTIFICATE_LANGUAGE", isTamil)
        startActivity(intent)
    }



    /**
     * Offers a choice of submitting the score or cancelling. Each label is paired with its action,
     * and both actions dismiss the dialog first.
     */
    private fun showPostScoreAlert(){
        val dialog = CustomDialog(this)

        dialog.show()
        dialog.setDialog("Live Exam Certificate","You need to submit your score, to get Certificate in Live Exams.",
            "Submit Score" to {dialog.dismiss(); postScore()},"Cancel" to {dialog.dismiss()})

    }


    /**
     * Takes an unused View to fit the click-handler signature. Both branches end in a network
     * request: with a cached rank it re-fetches and overwrites the cache, and without one
     * getOverallRank fetches it.
     */
    fun displayOverAllRank(@Suppress("UNUSED_PARAMETER")view: View) {
        if (app.isRankStored(examId)){
            val dialog = LoadingDialog(this)
            dialog.show()
            dialog.setDialog()
            val requestBody = JSONObject()
            try {
                requestBody.put("firebase_auth_id",app.getFireBaseUserId())
                requestBody.put("exam_id",examId)
                // Same request, body and status handling as getOverallRank, so the cached rank,
                // total and top scorers are refreshed before showOverallRank reads them.
                httpPostJSON("https://api.tnpsc-exams.example/tnpsc/exams/results", requestBody) { isParsed, statusCode, jsonObject, jsonArray ->
                    if (isParsed && statusCode == 200 && jsonObject != null){
                        dialog.dismiss()
                        try {
                            Log.e("WHILOGS",jsonObject.toString())
                            val resultObj = jsonObject.getJSONObject("result")
                            app.setRankOfExamId(examId,resultObj.getInt("rank").toString())
                            app.setTotalAttendanceOfExam(examId,resultObj.getInt("total").toString())
                            app.setRankStored(examId)
                            app.setTopScorersOfExam(examId,resultObj.getJSONArray("top_scorers").toString())

                            showOverallRank(resultObj.getInt("total").toString(),
                                resultObj.getInt("rank").toString(),markScored.toString())
                        } catch (e: JSONException) {
                            dialog.dismiss()
                            showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
                        }

                    } else {
                        dialog.dismiss()
                        when (statusCode) {
                            101 -> showMessageDialog("Sign in","Sign in is required to view the ranks")
                            102 -> showMessageDialog("Sign in","Sign in is required to view the ranks")
                            103 -> showMessageDialog("Exam not found!","Sorry, the exam you are requested is not found.")
                            105 -> showMessageDialog("Result Pending!","Ranks not yet declared, Kindly wait for the Results")
                            else -> showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
                        }
                    }
                }
            } catch (e: JSONException) {
                dialog.dismiss()
                showMessageDialog("Oops!", "Something went wrong, please try after sometime.")
            }
        } else {
            // Nothing is cached here, so getOverallRank goes straight to its request.
            getOverallRank()
        }
    }
}
