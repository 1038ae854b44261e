/*
 * Shows the online exams passed to newInstance, leaving out the ones whose id matches an attended
 * record stored by the application, and reports a tapped exam to the hosting activity. On every
 * onStart, setOnlineExams filters the list through checkForAttendedExams. It then either sets a
 * recycling adapter with an animated click handler or, when nothing remains, clears the list and
 * shows the empty message. checkForAttendedExams reads stored records through app, so app must be
 * assigned before it runs. getExamId extracts the id each stored record is compared by.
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
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.delegates.OnlineexamDelegate
import org.json.JSONException
import org.json.JSONObject

class ExamOnlineFragment : Fragment() {
    /**
     * Set only through newInstance. If left at its default, the list is empty and onStart shows
     * the empty message.
     */
    private var onlineExamList: List<JSONObject> = ArrayList()
    private lateinit var app: TnpscApplication
    var onlineExamDelegate: OnlineexamDelegate? = null

    companion object {
        /**
         * Keeps the given list object as is, and the exams are shown in its order minus the
         * attended ones.
         */
        fun newInstance(examOnlineList: List<JSONObject>): ExamOnlineFragment {
            val examOnlineFragment = ExamOnlineFragment()
            examOnlineFragment.onlineExamList = examOnlineList
            return examOnlineFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exam_online, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the hosting activity does not implement OnlineexamDelegate.
        onlineExamDelegate = activity as OnlineexamDelegate
    }


    override fun onStart() {
        super.onStart()

        val activity = activity
        if (activity != null) {
            app = activity.application as TnpscApplication
            // app is assigned first because setOnlineExams filters through checkForAttendedExams,
            // which reads the stored attended records from it.
            setOnlineExams(onlineExamList, activity)
        }

    }

    private fun setOnlineExams(examOnlineArray: List<JSONObject>, activity: FragmentActivity) {

        // The filtering runs again on each onStart, so an exam recorded as attended since the last
        // start disappears from the list.
        val onlineExams = checkForAttendedExams(examOnlineArray)
        // If every exam has been attended, or none were given, the adapter is removed and only the
        // empty message is shown.
        if (onlineExams.size > 0) {
            val listViewOnline = requireView().findViewById<ListView>(R.id.listViewOnlineExam)
            listViewOnline.adapter = object : BaseAdapter() {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

                    var row: View? = convertView
                    val holder: ViewHolder

                    // A recycled row already carries its ViewHolder in its tag, so the view
                    // lookups happen only when a row is first inflated.
                    if (row == null) {
                        val inflater = layoutInflater
                        row = inflater.inflate(R.layout.layout_exam_list_view, null)
                        holder = ViewHolder()
                        holder.txtTitle = row.findViewById(R.id.txtListViewExamTitle)
                        holder.txtSubTitle = row.findViewById(R.id.txtListViewExamSubTitle)
                        holder.txtTotalQuestions = row.findViewById(R.id.txtListViewExamTotalQuestions)
                        holder.txtExamTime = row.findViewById(R.id.txtListViewExamTime)
                        row.tag = holder
                    } else {
                        holder = row.tag as ViewHolder
                    }

                    holder.txtTitle.text = onlineExams[position].getString("title")
                    holder.txtSubTitle.text = onlineExams[position].getString("subtitle")
                    // The JSON values are shown as they are, for example "Questions: 50" and
                    // "Duration: " followed by the stored duration text.
                    holder.txtTotalQuestions.text = "Questions: " + onlineExams[position].getString("total_questions");
                    holder.txtExamTime.text = "Duration: " + onlineExams[position].getString("duration");

                    return row!!
                }

                override fun getItem(position: Int): Any {
                    return onlineExams[position]
                }

                override fun getCount(): Int {
                    return onlineExams.size
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }
            }


            // position indexes the filtered onlineExams, not the list given to newInstance. With
            // ids 5, 7 and 9 and 7 attended, position 1 is the exam with id 9.
            requireView().findViewById<ListView>(R.id.listViewOnlineExam).setOnItemClickListener { _, view, position, _ ->

                val examDetails = onlineExams[position]

                val anim = AnimationUtils.loadAnimation(activity, R.anim.button_click)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(p0: Animation?) {
                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        // The delegate is called only after the click animation ends.
                        onlineExamDelegate?.onlineExamClicked(examDetails, isLive = false, isPostScore = false)
                    }

                    override fun onAnimationRepeat(p0: Animation?) {
                    }

                })

                view.startAnimation(anim)
            }
        } else {
            // Clearing the adapter removes rows left from an earlier onStart when every exam has
            // since been attended.
            requireView().findViewById<ListView>(R.id.listViewOnlineExam).adapter = null
            requireView().findViewById<TextView>(R.id.txtNoOnlineExam).visibility = View.VISIBLE
        }
    }

    /**
     * Returns the online exams whose "_id" matches no stored attended record, in their original
     * order. With online ids 5, 7 and 9 and stored ids 7 and 12, it returns the exams with ids 5
     * and 9. attendedExams collects the attended matches.
     */
    private fun checkForAttendedExams(examOnlineArray: List<JSONObject>): List<JSONObject> {
        // Stored records are read with 1-based indices. A count of 0 makes the loop empty, so the
        // full input list is returned.
        val storedExamLength = app.getNoOfAttendedOnlineExams()
        val attendedExams = ArrayList<JSONObject>()
        attendedExams.clear()

        for (i in 1..storedExamLength) {
            val storedExamId =
                getExamId(app.getStoreAttendedOnlineExams(i).toString())
            val size = examOnlineArray.size
            for (j in 0 until size) {
                // An empty id from getExamId never matches. The numeric "_id" is compared as text,
                // so 7 is compared as "7". The contains check keeps an exam from being added twice
                // when two stored records carry the same id.
                if (storedExamId != "" && storedExamId == examOnlineArray[j].getInt("_id")
                        .toString() && !attendedExams.contains(examOnlineArray[j])
                ) {
                    attendedExams.add(examOnlineArray[j])
                }
            }
        }
        // The matched objects are the very elements taken from examOnlineArray, so subtracting
        // them removes exactly those exams and keeps the rest in order.
        return examOnlineArray - attendedExams
    }

    /**
     * Returns the record's "examId", or its "_id" when "examId" is missing. For {"_id": 7} it
     * returns "7". It returns an empty string when the text is not a JSON object or has neither
     * key.
     */
    private fun getExamId(storedExam: String): String {
        var examDetails: JSONObject? = null
        try {
            examDetails = JSONObject(storedExam)
            return examDetails.getString("examId")
        } catch (e: JSONException) {
            if (examDetails != null) {
                return try {
                    examDetails.getString("_id")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
            }
            return ""
        }
    }

    /**
     * Caches the four text views of an exam row in the row's tag.
     */
    private class ViewHolder {
        lateinit var txtTitle: TextView
        lateinit var txtSubTitle: TextView
        lateinit var txtTotalQuestions: TextView
        lateinit var txtExamTime: TextView
    }

}
