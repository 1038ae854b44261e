/*
 * Shows online exams in three swipeable tabs and opens either an exam or a past result when a list
 * item is tapped. fetchExams downloads the exam list and splits its entries into a live list and a
 * non-live list. refreshViewPager then builds a fresh ExamPagerAdapter that hands those lists to
 * the tab fragments. The activity also handles clicks for those fragments, copying JSON fields
 * into Intent extras for OnlineExamActivity or OnlineExamResultActivity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.delegates.OnlineAttendedExamsDelegate
import com.sylanix.apps.tamil.tnpsc.delegates.OnlineexamDelegate
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.fragment.ExamAttendedFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamLiveFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamOnlineFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnlineExamDetailActivity : AppCompatActivity(),
        OnlineexamDelegate,
        OnlineAttendedExamsDelegate {

    private val app by lazy { application as TnpscApplication }
    /**
     * Sent as the result code (1001) when the user backs out, so the calling screen can react to
     * it.
     */
    private val loadInterstitialAd = 1001

    /**
     * fetchExams fills this list with entries whose is_live is false, and the adapter reads it for
     * tab 0. examLiveList holds the is_live true entries for tab 1.
     */
    val examOnlineList: MutableList<JSONObject> = mutableListOf()
    val examLiveList: MutableList<JSONObject> = mutableListOf()

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_detail)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // This switches the whole app to the light theme, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setStatusBarColor(R.color.tnpsc_exam)

        if(!app.adsRemoved) showBanner(findViewById<LinearLayout>(R.id.level_adBanner))
        fetchExams()
    }

    override fun onBackPressed() {
        val returnIntent = Intent()
        // The result is set before finish so that it reaches the caller with code 1001.
        setResult(loadInterstitialAd, returnIntent)
        finish()
        super.onBackPressed()
    }

    internal fun refreshViewPager() {
        // A new adapter on each call makes ViewPager2 build fresh fragments from the current lists
        // instead of reusing fragments made from older data.
        val adapter = ExamPagerAdapter()
        findViewById<ViewPager2>(R.id.exam_detail_pager).adapter = adapter
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout),
                          findViewById<ViewPager2>(R.id.exam_detail_pager)) { tab, position ->
            val shortNamesArray = resources.getStringArray(R.array.exam_tab_names)
            // Tab titles come from exam_tab_names by position, so that array needs at least 3
            // entries to match getItemCount.
            tab.text = shortNamesArray[position]
        }.attach()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, including right after onCreate, so the tabs are
        // reloaded from the server each time.
        fetchExams()
    }

    private fun fetchExams() {
        // When offline, no request is made and the pager is not rebuilt; only the message dialog
        // appears.
        if (app.isDeviceOnline()) {
            val loading = LoadingDialog(this)
            loading.show()
            loading.setDialog()
            httpGetJSON(
                    "https://api.exam-portal.example/tnpsc/exams/get") { isSuccess, statusCode, responseJSON, responseArray ->

                loading.dismiss()
                // The lists are cleared only after a 200 response with a JSON body. On any other
                // result the old entries stay and refreshViewPager shows them again.
                if (isSuccess && statusCode == 200) {
                    if (responseJSON != null) {
                        examOnlineList.clear()
                        examLiveList.clear()
                        try {
                            // The exams value is read as a string and parsed again, so both a JSON
                            // array and its text form end up as a JSONArray.
                            val examsArray = JSONArray(responseJSON.getString("exams"))
                            for (i in 0 until examsArray.length()) {
                                val examJSON = examsArray.getJSONObject(i)
                                // Example: [{is_live:true},{is_live:false}] puts the first entry
                                // in examLiveList and the second in examOnlineList. A missing
                                // is_live throws and ends the loop, keeping the entries already
                                // added.
                                if (examsArray.getJSONObject(i).getBoolean("is_live")) {
                                    examLiveList.add(examJSON)
                                } else {
                                    examOnlineList.add(examJSON)
                                }
                            }
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }
                }
                // This runs after every completed request, successful or not, so the tabs always
                // show the lists' current contents.
                refreshViewPager()
            }
        } else {
            runOnUiThread {
                showMessageDialog(
                        "Internet Issue!",
                        "Please check your connectivity and try again.")
            }
        }
    }

    /**
     * Each field is read with a get call, so a missing key throws a JSONException that is not
     * caught here. total_questions is passed on as a String.
     */
    override fun onlineExamClicked(examDetails: JSONObject, isLive: Boolean, isPostScore: Boolean) {
        val newIntent = Intent(this@OnlineExamDetailActivity,
                               OnlineExamActivity::class.java)

        newIntent.putExtra("duration", examDetails.getInt("duration"))
        newIntent.putExtra("isLive", isLive)
        newIntent.putExtra("isPostScore", isPostScore)
        newIntent.putExtra("examId", examDetails.getString("_id"))
        newIntent.putExtra("examTitle", examDetails.getString("title"))
        newIntent.putExtra("examSubTitle", examDetails.getString("subtitle"))
        newIntent.putExtra("total_questions", examDetails.getString("total_questions"))
        startActivity(newIntent)
    }

    override fun onlineAttendedExamClicked(examAttendedDetails: JSONObject,
                                           isLive: Boolean,
                                           isPostScore: Boolean,
                                           position: Int) {
        log(position.toString())
        val newIntent = Intent(this@OnlineExamDetailActivity,
                               OnlineExamResultActivity::class.java)
        // If a field is missing, the catch only logs it. The intent is still started, carrying the
        // extras added before the failing line.
        try {
            // isLive is taken from the stored result JSON, not from the isLive argument.
            newIntent.putExtra("isLive", examAttendedDetails.getBoolean("isLive"))
            newIntent.putExtra("examTitle", examAttendedDetails.getString("examTitle"))
            newIntent.putExtra("examSubTitle", examAttendedDetails.getString("examSubTitle"))
            newIntent.putExtra("examFinishedTime", examAttendedDetails.getLong("examFinishedTime"))
            newIntent.putExtra("totalScore", examAttendedDetails.getInt("totalScore"))
            newIntent.putExtra("userScore", examAttendedDetails.getInt("userScore"))
            newIntent.putExtra("userScorePercentage",
                               examAttendedDetails.getString("userScorePercentage").toFloat())
            newIntent.putExtra("examId", examAttendedDetails.getString("examId"))
            newIntent.putExtra("isHideReview", true)
            newIntent.putExtra("isReview", true)
            newIntent.putExtra("duration", examAttendedDetails.getInt("duration"))
            newIntent.putExtra("total_questions", examAttendedDetails.getString("total_questions"))
            newIntent.putExtra("examTimeTakeninMillis", examAttendedDetails.getLong("examTimeTakeninMillis"))
            newIntent.putExtra("examPosition", position)
            val userAnswers = examAttendedDetails.getJSONArray("userAnswerList")
            // The JSON answer array is copied into a String array so it can travel as an Intent
            // extra.
            newIntent.putExtra("USER_ANSWER_LIST", Array(userAnswers.length()) { userAnswers.getString(it) })
        } catch (exception: JSONException) {
            Log.d("WHILOGS", "JSON ERROR")
        }
        startActivity(newIntent)
    }

    private inner class ExamPagerAdapter : FragmentStateAdapter(this@OnlineExamDetailActivity) {
        override fun getItemCount(): Int {
            return 3
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                // Tabs 0 and 1 receive the lists as they stand when the fragment is created; the
                // attended tab gets no list.
                0 -> ExamOnlineFragment.newInstance(examOnlineList)
                1 -> ExamLiveFragment.newInstance(examLiveList)
                else -> ExamAttendedFragment.newInstance()
            }
        }
    }
}
