/*
 * Shows a list of expert question papers read from a locally stored JSON file, and asks the user
 * to download that file first when it is missing. When the file exists, onCreate asks the server
 * for a version number and builds the list; when it is absent, the download callback builds the
 * list. isPaused and isParsePending hold back a rebuild while the activity is in the background,
 * and onResume runs the held-back rebuild. parseJson stores the file's version, binds the rows,
 * and opens the exam screen with the chosen paper's id and title.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.models.QuestionPaperExpertData
import com.sylanix.apps.tamil.tnpsc.utils.HTTPManager
import com.sylanix.apps.tamil.tnpsc.views.ExpandableListView

class TNPSCQPLaunchActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    val app: TnpscApplication by lazy { application as TnpscApplication }

    var isPaused: Boolean = false
    /**
     * Set when a download finishes while the activity is paused; onResume clears it and calls
     * parseJson once, so the list shows the new file.
     */
    private var isParsePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tnpsc_qp_experts)
        setStatusBarColor(R.color.colorPrimaryDark)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "tnpsc_qp_experts")
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO)
        if (!app.adsRemoved) {
            val adBanner = findViewById<LinearLayout>(R.id.qp_experts_adBanner)
            showBanner(adBanner)
        }
        // The file under filesDir/tnpscQPExperts decides the path: when it is absent the user is
        // asked to download it; when it is present the list is shown at once and the server
        // version is checked.
        if (!app.hasLocalAssetFile( filesDir.absolutePath +"/tnpscQPExperts", "store_qp_experts.json")) {
            val title = "பதிவிறக்கம் செய்யவும்"
            val message = "TNPSC Question paper சம்பந்தமான தகவல்களை பதிவிறக்கம் செய்து உபயோகிக்கவும்."

            startDownload(title, message);

        } else {
            // The check in CheckVersion reads the version that parseJson stores, so it relies on
            // parseJson running before the HTTP response arrives.
            CheckVersion();
            parseJson();
        }
    }

    private fun startDownload(title: String, message: String) {
        // The download starts only after the user taps OK, and the second callback passed is
        // empty, so nothing is done for that case.
        informUser(title, message, "OK" to {
            downloadTNPSCQPExperts({
                // The callback can arrive after the activity is paused, so the list is rebuilt
                // only while it is in the foreground, or else when it resumes.
                if (!isPaused) {
                    parseJson()
                } else isParsePending = true
            }, {})
        })
    }


    /**
     * Can run several times (first load, after a download, on resume), and each run replaces the
     * adapter and the click listener with ones bound to a new list.
     */
    fun parseJson() {

        // The flag is saved through app, so this notice appears only until it has been shown once.
        if (!app.isExpertsTnpscDialogShown()) {
            showMessage("குறிப்பு", "இந்தப் பகுதியில் உள்ள TNPSC கேள்வி பதில்கள் அனைத்துமே மிகச் சிறந்த வல்லுநர் குழுவைக் கொண்டு உருவாக்கி உள்ளோம். இது நிச்சயம் மாணவர்களாகிய உங்களுக்கு பேருதவியாக இருக்கும் என்று தீர்க்கமாக நம்புகிறோம்.", {});
            app.setExpertsTnpscDialogShown();
        }

        val list = ArrayList<QuestionPaperExpertData>()
        app.loadTnpscExpertsQpIdsList()
        val json = app.loadJSONObject("tnpscQPExperts/store_qp_experts.json")
        // When loadJSONObject returns null, the list stays empty, no rows appear and the stored
        // version is not changed.
        json?.run {
            val examArray = getJSONArray("tnpscExpertQp");
            // Saving the version here means a later CheckVersion compares against the file now on
            // disk; for example, a stored 3 and a server value of 4 prompt a download.
            app.setQPExpertsVersionNo(getInt("version"));
            for (i in 0 until examArray.length()) {
                val qData = examArray.getJSONObject(i);
                list.add(QuestionPaperExpertData.parse(qData))
            }
        }
        findViewById<ExpandableListView>(R.id.qp_experts_list).adapter = object : BaseAdapter() {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val holder: ViewHolder;
                val view: View;
                // A recycled row already holds its ViewHolder in its tag, so the findViewById
                // lookups run only when a row is first inflated.
                if (convertView == null) {
                    holder = ViewHolder()
                    val inflater = layoutInflater
                    view = inflater.inflate(R.layout.view_tnpsc_qp_experts, parent, false)
                    holder.titleView = view.findViewById(R.id.view_tnpsc_qp_experts_title_txt)
                    holder.noOfQuestionsView = view.findViewById(R.id.view_tnpsc_qp_experts_no_of_questions_txt)
                    holder.durationView = view.findViewById(R.id.view_tnpsc_qp_experts_duration_txt)
                    holder.statusImg = view.findViewById(R.id.view_tnpsc_qp_experts_status_img);
                    view.tag = holder;
                } else {
                    holder = convertView.tag as ViewHolder;
                    view = convertView;
                }


                holder.titleView.text = list[position].title
                holder.noOfQuestionsView.text = "No Of Questions: ${list[position].noOfQuestions}"
                holder.durationView.text = "Duration: ${list[position].duration}"
                // Paper ids are compared as strings, because the written list holds text; a
                // matching id shows the status image.
                holder.statusImg.visibility = if (app.tnpscExamWrittenList.contains(list[position].id.toString())) View.VISIBLE else View.GONE;
                return view
            }

            // Returns the position, not the paper, so callers index list themselves, as the click
            // listener does.
            override fun getItem(position: Int): Int {
                return position
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getCount(): Int {
                return list.size
            }
        }


        findViewById<ExpandableListView>(R.id.qp_experts_list).setOnItemClickListener { _, _, pos, _ ->
            // The experts paper screen reads the paper from tnpscQPExperts/<id>.json, downloading
            // that set by id when it is missing.
            val intnt = Intent(this, TnpscExpertsQPExamActivity::class.java)
            intnt.putExtra("EXAM_ID", list[pos].id)
            intnt.putExtra("EXAM_TITLE", list[pos].title)
            startActivity(intnt)
        }
    }

    private fun CheckVersion() {
        if (app.isDeviceOnline()) {
            HTTPManager.getText(this, "https://content.example/tnpsc/questionbank/tnpsc_qp_experts_version_no.txt") { success, httpCode, resultData ->
                if (success && httpCode == 200 && resultData != null) {
                    // A response that arrives while the activity is paused is dropped, and it is
                    // not retried on resume.
                    if (!this.isPaused) {
                        // Text that is not a number gives null, so no update prompt is shown.
                        val newVersion = resultData.toIntOrNull()
                        newVersion?.let {
                            if (app.getQPExpertsVersionNo() < newVersion) {
                                startDownload("New Update Available", "New Question sets are updated. kindly download it")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches the four child views of a row, so a recycled row can be filled again without
     * searching its layout.
     */
    class ViewHolder {
        lateinit var titleView: TextView
        lateinit var noOfQuestionsView: TextView
        lateinit var durationView: TextView
        lateinit var statusImg: ImageView
    }

    override fun onPause() {
        super.onPause()
        this.isPaused = true;
    }

    override fun onResume() {
        super.onResume()
        this.isPaused = false;
        if (isParsePending) {
            isParsePending = false
            parseJson()
        }
    }

}
