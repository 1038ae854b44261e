/*
 * Shows the live exams this user has not yet attended in a list, and when one is tapped, takes the
 * candidate through sign-in and a server-time check before passing the exam to the host activity.
 * newInstance stores the exam list, onStart assigns app and binds the filtered list, and a click
 * records selectedExam against the full list before signinUUID runs. Users who are not signed in
 * register through a POST that saves their details on the application. Both paths then meet in
 * getServerTime, which uses the server clock to decide whether the exam can start and hands it on
 * through the OnlineexamDelegate.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.convertISOtoLocal
import com.sylanix.apps.tamil.tnpsc.delegates.OnlineexamDelegate
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dialog.SignInUUIDDialog
import com.sylanix.apps.tamil.tnpsc.httpGetJSON
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.showMessageDialog

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

class ExamLiveFragment : Fragment() {
    /**
     * Host activity, cast in onCreate; receives the chosen exam in startExamActivity.
     */
    private var onlineExamDelegate: OnlineexamDelegate? = null
    private lateinit var app: TnpscApplication
    /**
     * Index into examLiveList, not into the filtered list the user sees; set on click and read by
     * getServerTime.
     */
    var selectedExam = 0
    /**
     * Full list given to newInstance, including exams already attended.
     */
    private var examLiveList: List<JSONObject> = ArrayList()

    companion object {
        fun newInstance(examLivelist: List<JSONObject>): ExamLiveFragment {
            val examLiveFragment = ExamLiveFragment()

            examLiveFragment.examLiveList = examLivelist
            return examLiveFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_exam_online, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement OnlineexamDelegate, otherwise this cast throws.
        onlineExamDelegate = activity as OnlineexamDelegate
    }

    override fun onStart() {
        super.onStart()
        val activity = activity
        if (activity != null) {
            // app is assigned here, before setLiveExams, because checkForAttendedExams and the
            // click path both read it.
            app = activity.application as TnpscApplication
            setLiveExams(examLiveList, activity)
        }
    }

    private fun setLiveExams(examLiveArray: List<JSONObject>, activity: FragmentActivity) {
        // Only an empty input shows the empty-state text; a list whose exams are all attended
        // still takes this branch and binds an adapter with no rows.
        if (examLiveArray.isNotEmpty()) {
            val exams = checkForAttendedExams(examLiveArray)
            requireView().findViewById<ListView>(R.id.listViewOnlineExam).adapter =
                object : BaseAdapter() {
                    override fun getView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup?
                    ): View {
                        val view: View
                        val holder: ViewHolder
                        // Reuses a recycled row and its cached ViewHolder when the ListView
                        // supplies one, so the findViewById lookups run once per inflated row.
                        if (convertView == null) {
                            view =
                                layoutInflater.inflate(
                                    R.layout.layout_exam_live_list_view, null
                                )
                            holder = ViewHolder()
                            holder.txtTitle = view.findViewById(R.id.txtListViewExamLiveTitle)
                            holder.txtSubTitle =
                                view.findViewById(R.id.txtListViewExamLiveSubTitle)
                            holder.txtTotalQuestions =
                                view.findViewById(R.id.txtListViewExamLiveTotalQuestions)
                            holder.txtExamTime =
                                view.findViewById(R.id.txtListViewExamLiveDuration)
                            holder.txtDueTime =
                                view.findViewById(R.id.txtListViewExamLiveDueTime)
                            view.tag = holder
                        } else {
                            view = convertView
                            holder = view.tag as ViewHolder
                        }
                        // Each exam object must carry title, subtitle, total_questions, duration
                        // and due_date; getString throws JSONException if one is missing.
                        holder.txtTitle.text = exams[position].getString("title")
                        holder.txtSubTitle.text = exams[position].getString("subtitle")
                        holder.txtTotalQuestions.text =
                            "Questions: " + exams[position].getString("total_questions")
                        holder.txtExamTime.text =
                            "Duration: " + exams[position].getString("duration") + " minutes"
                        holder.txtDueTime.text =
                            "Exam Starting Time: " + this@ExamLiveFragment.convertISOtoLocal(
                                exams[position].getString("due_date")
                            )

                        return view
                    }

                    override fun getItem(position: Int): Any {
                        return exams[position]
                    }

                    override fun getItemId(position: Int): Long {
                        return position.toLong()
                    }

                    override fun getCount(): Int {
                        return exams.size
                    }
                }

            // Clicks arrive as positions in exams, the filtered list; indexOf still finds the
            // right entry in examLiveList because both lists hold the same JSONObject instances.
            requireView().findViewById<ListView>(R.id.listViewOnlineExam)
                .setOnItemClickListener { _, _, position, _ ->
                    // the list shows only the exams not attended yet, so map back to the full list
                    selectedExam = examLiveList.indexOf(exams[position])
                    signinUUID(activity)
                }
        } else {
            requireView().findViewById<TextView>(R.id.txtNoOnlineExam).visibility = View.VISIBLE
        }
    }

    private fun signinUUID(activity: FragmentActivity) {
        // Signed-in users go straight to the time check; others first enter a name and location,
        // which firebaseAuthWithGoogle registers.
        if (!app.isSignin()) {
            val dialog = SignInUUIDDialog(activity)
            dialog.show()
            dialog.setDialog { userName, location ->
                dialog.dismiss()

                firebaseAuthWithGoogle(userName, location, activity)
            }
        } else {
            // This loading dialog is passed down to getServerTime, which dismisses it once it
            // shows a message or the exam is started.
            val loadingDialog = LoadingDialog(activity)
            loadingDialog.show()
            loadingDialog.setDialog()
            getServerTime(loadingDialog, activity)
        }
    }

    /**
     * Registers the candidate under the stored user id with the given name and location, then
     * continues to the time check with the same loading dialog.
     */
    fun firebaseAuthWithGoogle(userName: String, userLocation: String, activity: FragmentActivity) {
        val loadingDialog = LoadingDialog(activity)
        loadingDialog.show()
        loadingDialog.setDialog()
        val candidate = JSONObject()
        val requestBody = JSONObject()
        try {
            candidate.put("firebase_auth_id", app.getStoredUserId().toString())
            candidate.put("full_name", userName)
            candidate.put("location", userLocation)
            requestBody.put("candidate", candidate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        activity.httpPostJSON("https://api.exam-host.example/tnpsc/candidate/register", requestBody) { success, statusCode, json, jsonArray ->
            if (success && statusCode == 200 && json != null) {
                app.setSignIn(true)
                app.setFireBaseUserId(app.getStoredUserId().toString())
                app.setUserName(userName)
                app.setUserLocation(userLocation)
                getServerTime(loadingDialog, activity)
            } else {
                loadingDialog.dismiss()
                showMessageDialog("Sorry!", "Please Try Again!")
            }
        }

    }

    /**
     * Checks the server time and allows the candidate to take the exam only within the time
     */
    private fun getServerTime(loadingDialog: LoadingDialog, activity: FragmentActivity) {
        activity.httpGetJSON("https://api.exam-host.example/tnpsc/exams/time") { success, statusCode, json, jsonArray ->
            if (success && statusCode == 200 && json != null) {
                try {
                    if (selectedExam < examLiveList.size) {
                        Log.e("WHILOGS_SERVER_TIME", json.getLong("dateTime").toString())
                        // The server's dateTime, in milliseconds, is shifted forward by 540000 ms
                        // before it is compared with the exam start.
                        val date = Date(json.getLong("dateTime") + 540000)
                        val examDetails = examLiveList[selectedExam]
                        val inputFormat: DateFormat =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                        inputFormat.timeZone = TimeZone.getTimeZone("GMT")
                        // due_date is read with the pattern above as a GMT time, so the comparison
                        // below is done in absolute milliseconds.
                        val examDate = inputFormat.parse(examDetails.getString("due_date"))!!
                        val outputFormat: DateFormat =
                            SimpleDateFormat("dd.MM.yyyy, HH.mm")
                        outputFormat.timeZone = TimeZone.getTimeZone("GMT+05:30")

                        // Whole minutes between the exam start and the shifted server time;
                        // integer division truncates, so 10 minutes 59 seconds gives 10.
                        val diffInMins = (date.time - examDate.time) / (1000 * 60)

                        Log.e("WHILOGS", "$date\n$examDate")

                        // Example with the exam starting at 10:00:00: server time 09:55:00 shifts
                        // to 10:04:00, diff 4, so the disclaimer shows; 10:03:00 shifts to
                        // 10:12:00, diff 12, so entry is refused; 09:50:00 shifts to 09:59:00,
                        // before the start, so the start time is shown.
                        if (date.time >= examDate.time) {
                            if (diffInMins <= 10) {
                                val dialog = CustomDialog(activity)
                                dialog.show()
                                // Both buttons start the exam; Ok passes isPostScore as true and
                                // Cancel passes false.
                                dialog.setDialog(
                                    getString(R.string.disclaimer),
                                    getString(R.string.disclaimer_message),
                                    Pair("Ok") {
                                        startExamActivity(activity, true, examDetails)
                                        loadingDialog.dismiss()
                                    },
                                    Pair("Cancel") {
                                        startExamActivity(activity, false, examDetails)
                                        loadingDialog.dismiss()
                                    }
                                )
                            } else {
                                loadingDialog.dismiss()
                                showMessageDialog(
                                    "Live Exam Started !",
                                    "Since the Live Exam has started already,you cannot participate in this exam"
                                )
                            }
                        } else {
                            loadingDialog.dismiss()
                            showMessageDialog(
                                "Live Exams",
                                "The exam will start by " + convertISOtoLocal(
                                    examDetails.getString("due_date")
                                )
                            )
                        }
                    }
                } catch (e2: JSONException) {
                    e2.printStackTrace()
                }
            } else {
                loadingDialog.dismiss()
                showMessageDialog("Sorry!", "Please Try Again!")
            }
        }
    }

    fun startExamActivity(
        activity: FragmentActivity,
        isPostScore: Boolean,
        examDetails: JSONObject
    ) {
        // The delegate always receives true as the second argument; only isPostScore varies
        // between the two disclaimer buttons.
        if (onlineExamDelegate != null) onlineExamDelegate!!.onlineExamClicked(
            examDetails,
            true,
            isPostScore
        )
    }

    // Checking here if the candidate has already taken the exam
    private fun checkForAttendedExams(exams: List<JSONObject>): List<JSONObject> {
        // Attended exams are stored on the application under indexes 1 through this count; a count
        // of zero or less leaves the range empty, so every exam stays in the list.
        val noOfAttendedLiveExams = app.getNoOfAttendedLiveExams()
        val examsAttended = ArrayList<JSONObject>()

        examsAttended.clear()
        for (i in 1..noOfAttendedLiveExams) {
            val storedExamId = getExamId(app.getStoreAttendedLiveExams(i).toString())
            for (i in exams.indices) {
                // An empty id from getExamId never matches; otherwise the stored id string is
                // compared with each exam's integer _id as text, and contains keeps one copy per
                // exam.
                if (storedExamId.isNotEmpty() && storedExamId == exams[i].getInt("_id").toString()) {
                    if (!examsAttended.contains(exams[i])) examsAttended.add(exams[i])
                }
            }
        }

        // minus drops every element found in examsAttended; JSONObject does not override equals,
        // so removal is by identity, which works because examsAttended holds the same instances.
        return exams - examsAttended
    }

    /**
     * Reads examId from a stored exam JSON string, falling back to _id when examId is absent;
     * returns an empty string if the text is not valid JSON or has neither key.
     */
    private fun getExamId(storedExam: String): String {
        var storedExamJSON: JSONObject? = null
        var examId: String

        try {
            storedExamJSON = JSONObject(storedExam)

            return storedExamJSON.getString("examId")
        } catch (e: JSONException) {
            if (storedExamJSON != null) {
                try {
                    examId = storedExamJSON.getString("_id")
                } catch (e2: JSONException) {
                    e2.printStackTrace()
                    return ""
                }
                return examId
            }
        }
        return ""
    }

    /**
     * Caches a row's five TextViews in the row's tag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        lateinit var txtTitle: TextView
        lateinit var txtSubTitle: TextView
        lateinit var txtTotalQuestions: TextView
        lateinit var txtExamTime: TextView
        lateinit var txtDueTime: TextView
    }
}
