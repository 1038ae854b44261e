/*
 * Lists the online and live exam records the application has stored as attended, each shown with
 * its title, subtitle and score, and reports a tapped record to the hosting activity. onStart does
 * the work each time the fragment becomes visible. It first rebuilds attendedExamList from the
 * application's counters, then sets a recycling adapter over that list. It then attaches a click
 * handler that plays a short animation before calling the delegate. The delegate is taken from the
 * activity in onCreate, so the activity must implement OnlineAttendedExamsDelegate.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.delegates.OnlineAttendedExamsDelegate
import org.json.JSONException
import org.json.JSONObject

class ExamAttendedFragment : Fragment() {

    private lateinit var app: TnpscApplication
    /**
     * Holds the raw JSON text of each attended record, with online records first and live records
     * after them. It is replaced on every onStart and is read by the adapter and the click
     * handler, so it must not be accessed before the first onStart.
     */
    lateinit var attendedExamList: ArrayList<String>
    var onlineAttendedExamsDelegate: OnlineAttendedExamsDelegate?=null

    companion object {
        fun newInstance(): ExamAttendedFragment {
            return ExamAttendedFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the hosting activity does not implement OnlineAttendedExamsDelegate.
        onlineAttendedExamsDelegate = activity as OnlineAttendedExamsDelegate
    }

    override fun onStart() {
        super.onStart()

        val activity = activity
        if (activity != null) {
            app = activity.application as TnpscApplication
            // This must run before the adapter is created, because getCount and getView read
            // attendedExamList.
            getExamPreferences()

            val listViewOnline = requireView().findViewById<ListView>(R.id.listViewOnlineExam)
            listViewOnline.adapter = object : BaseAdapter() {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

                    var row: View? = convertView
                    val holder: ViewHolder

                    // A recycled row already carries its ViewHolder in its tag, so the three
                    // findViewById lookups happen only once per inflated row.
                    if (row == null) {
                        val inflater = layoutInflater
                        row = inflater.inflate(R.layout.layout_exam_attended_list_view, null)
                        holder = ViewHolder()
                        holder.txtTitle = row.findViewById(R.id.txtAttendedExamTitle)
                        holder.txtSubTitle = row.findViewById(R.id.txtAttendedExamSubtitle)
                        holder.txtUserScore = row.findViewById(R.id.txtAttendedExamScore)
                        row.tag = holder
                    } else {
                        holder = row.tag as ViewHolder
                    }

                    // If a record does not parse or lacks one of the keys, the stack trace is
                    // printed. The text views set before the failure keep their new values and the
                    // rest keep whatever the reused row last showed.
                    try {
                        val examAttendedDetails = JSONObject(attendedExamList[position])
                        holder.txtTitle.text = examAttendedDetails.getString("examTitle")
                        holder.txtSubTitle.text = examAttendedDetails.getString("examSubTitle")
                        // The score shows as "userScore / totalScore", for example "7 / 10".
                        holder.txtUserScore.text = examAttendedDetails.getString("userScore") + " / " + examAttendedDetails.getString("totalScore")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    return row!!
                }

                override fun getItem(position: Int): String {
                    return attendedExamList[position]
                }

                override fun getCount(): Int {
                    return attendedExamList.size
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }
            }


            // position indexes the combined list. With 2 online and 1 live record, position 2 is
            // the live record. The record is parsed again from its stored string at click time.
            requireView().findViewById<ListView>(R.id.listViewOnlineExam).setOnItemClickListener { _, view, position, _ ->

                val examAttendedDetails = JSONObject(attendedExamList[position])

                val anim = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(p0: Animation?) {
                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        // Runs only after the click animation ends, so the row finishes its
                        // animation before the activity reacts.
                        onlineAttendedExamsDelegate?.onlineAttendedExamClicked(examAttendedDetails, isLive = false, isPostScore = false, position = position)
                    }

                    override fun onAnimationRepeat(p0: Animation?) {
                    }

                })

                view.startAnimation(anim)
            }
        }
    }

    /**
     * Inflates the same fragment_exam_online layout that ExamOnlineFragment uses, which is why the
     * list id is listViewOnlineExam.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exam_online, container, false)
    }

    /**
     * Stored records are read with 1-based indices, so counts of 2 online and 1 live give the list
     * [online 1, online 2, live 1]. A count of 0 leaves that part of the list empty.
     */
    private fun getExamPreferences() {
        val onlineExamsLength = app.getNoOfAttendedOnlineExams()
        val liveExamsLength = app.getNoOfAttendedLiveExams()
        attendedExamList = ArrayList<String>()
        for (i in 1..onlineExamsLength) {
            attendedExamList.add(app.getStoreAttendedOnlineExams(i).toString())
        }
        for (i in 1..liveExamsLength) {
            attendedExamList.add(app.getStoreAttendedLiveExams(i).toString())
        }
    }

    /**
     * Caches a row's three text views in the row's tag.
     */
    private class ViewHolder {
        lateinit var txtTitle: TextView
        lateinit var txtSubTitle: TextView
        lateinit var txtUserScore: TextView

    }
}
