/*
 * Shows one banner page whose text, image and click target come from values given to newInstance,
 * which are kept both in fields and in the arguments Bundle so that onCreate can restore them when
 * the page is re-created. onCreateView wires a click on the whole page to the delegate's
 * widgetPressed. onStart fills the view. For Type12 on an online device it fetches the exam list,
 * keeps the live entries, drops those the app has stored as attended through
 * checkForAttendedExams, and shows the first one left. Every other type shows the passed title,
 * description and image, with button text chosen by type.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.LaunchBannerType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.delegates.HomeWidgetDelegate
import com.sylanix.apps.tamil.tnpsc.httpGetJSON
import com.sylanix.apps.tamil.tnpsc.showImage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LaunchBannerExamFragment : Fragment() {

    /**
     * Set only in onStart, so checkForAttendedExams depends on onStart having run with a host
     * activity; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var app: TnpscApplication

    private var delegate: HomeWidgetDelegate? = null
    private var title = ""
    private var description = ""
    private var webViewUrl = ""
    private var imgUrl = ""
    /**
     * The -1 defaults stand until newInstance or onCreate sets these fields.
     */
    private var type = -1
    private var position = -1
    private var activityId = -1

    companion object {
        fun newInstance(
            type: Int,
            activityId: Int,
            title: String,
            description: String,
            webViewUrl: String,
            imgUrl: String,
            delegate: HomeWidgetDelegate?,
            position: Int
        ): LaunchBannerExamFragment {
            // The fields are set directly so the new instance works at once, and the same values
            // go into the Bundle because a re-created fragment is built through the no-argument
            // constructor and gets only its arguments back; the delegate stays out of the Bundle.
            val fragment = LaunchBannerExamFragment()
            fragment.title = title
            fragment.description = description
            fragment.webViewUrl = webViewUrl
            fragment.type = type
            fragment.position = position
            fragment.activityId = activityId
            fragment.imgUrl = imgUrl
            fragment.delegate = delegate

            val args = Bundle()
            args.putString("TITLE", title)
            args.putString("DESCRIPTION", description)
            args.putString("WEBVIEW_URL", webViewUrl)
            args.putString("IMG_URL", imgUrl)
            args.putInt("TYPE", type)
            args.putInt("POSITION", position)
            args.putInt("ACTIVITY_ID", activityId)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing string keys fall back to "", but getInt returns 0 for a missing key, so an
        // absent number becomes 0 rather than -1.
        arguments?.let { args ->
            title = args.getString("TITLE") ?: ""
            description = args.getString("DESCRIPTION") ?: ""
            webViewUrl = args.getString("WEBVIEW_URL") ?: ""
            imgUrl = args.getString("IMG_URL") ?: ""
            type = args.getInt("TYPE")
            position = args.getInt("POSITION")
            activityId = args.getInt("ACTIVITY_ID")
        }
        // A Bundle can't hold the delegate: a page re-created with its screen takes the host again.
        if (delegate == null) delegate = activity as? HomeWidgetDelegate
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_launch_banner_online_exam, container, false)
        // With no delegate the click does nothing; otherwise it passes the current type, position,
        // activityId and webViewUrl.
        view.setOnClickListener {
            delegate?.widgetPressed(type, position, activityId, webViewUrl)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Without a host activity nothing is filled in.
        activity?.let { hostActivity ->
            app = hostActivity.application as TnpscApplication
            if (type == LaunchBannerType.Type12.value) { // Online Exams
                if(app.isDeviceOnline()) {
                    var exams = arrayListOf<JSONObject>()
                    // Set before the request so the button has this text while waiting and keeps
                    // it if the request fails.
                    requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).text =
                        "Click here to register"
                    hostActivity.httpGetJSON("https://api.examprep.example/tnpsc/exams/get") { success, statusCode, body, error ->
                        // The page may be gone by the time the answer arrives.
                        view ?: return@httpGetJSON
                        // A failed request or any status other than 200 leaves the view as set
                        // above.
                        if (success && statusCode == 200) {
                            body?.let { bdy ->
                                val examsArr = JSONArray(bdy.getString("exams"))
                                val size = examsArr.length()
                                var i = 0
                                // Keeps entries whose is_live is true, in server order; for
                                // example, three entries with true, false, true give a list of
                                // two.
                                while (i < size) {
                                    if (examsArr.getJSONObject(i).getBoolean("is_live")) {
                                        val obj = examsArr.getJSONObject(i)
                                        exams.add(obj)
                                    }
                                    i++
                                }
                                // There are three outcomes: the first live, unattended exam is
                                // shown; if every live exam is attended the button is hidden; if
                                // none is live the image is hidden and a no-exams title is shown.
                                if (exams.size > 0) {
                                    var filteredExams = checkForAttendedExams(exams)
                                    if (filteredExams.isNotEmpty()) {
                                        requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).visibility =
                                            View.VISIBLE
                                        // Only the first remaining entry, in server order, is
                                        // shown.
                                        requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_title_txt).text =
                                            filteredExams[0].getString("title")
                                        requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_description_txt).text =
                                            filteredExams[0].getString("subtitle")
                                        requireView().findViewById<ImageView>(R.id.view_launch_banner_online_exam_img)
                                            .setBackgroundResource(R.drawable.exam)
                                    } else {
                                        requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).text =
                                            "Click here to see live exams"
                                        requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).visibility =
                                            View.GONE
                                    }
                                } else {
                                    requireView().findViewById<ImageView>(R.id.view_launch_banner_online_exam_img).visibility =
                                        View.GONE
                                    requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_title_txt).text =
                                        "NO LIVE EXAMS"
                                    requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).text =
                                        "Click here to see online exams"
                                }
                            }
                        }
                    }
                } else {
                    // Offline, no request is made and the title is cleared.
                    requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_title_txt).text =
                        ""
                }
            } else {
                requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_title_txt).text = title
                requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_description_txt).text = description
                hostActivity.showImage(imgUrl, requireView().findViewById<ImageView>(R.id.view_launch_banner_online_exam_img))
                // Only Type1, Type3 and Type4 get button text; any other type gets an empty button
                // label.
                requireView().findViewById<TextView>(R.id.view_launch_banner_online_exam_btn).text = when(type) {
                    LaunchBannerType.Type1.value -> "Click here to see the details"
                    LaunchBannerType.Type3.value -> "Click here to register"
                    LaunchBannerType.Type4.value -> "Click here to open"
                    else -> ""
                }
            }
        }
    }

    /**
     * Reads the stored attended count from the app, then stored records 1 to that count, and gets
     * each record's id through getExamId. It matches that id against each exam's integer _id
     * turned into a string and returns the exams with the matches removed. For example, live ids
     * 5, 7 and 9 with stored ids "7" and "7" give a result of 5 and 9. A count of 0 makes the
     * range 1..0 empty, so all exams come back.
     */
    fun checkForAttendedExams(exams: List<JSONObject>): MutableList<JSONObject> {
        var totalAttendedLiveExams = app.getNoOfAttendedLiveExams()
        val attendedExams = arrayListOf<JSONObject>()
        attendedExams.clear()
        for (i in 1..totalAttendedLiveExams) {
            val attendedExam = app.getStoreAttendedLiveExams(i)
            val attendedExamId = getExamId(attendedExam.toString())
            for (j in exams.indices) {
                // An empty id never matches, so records getExamId could not read drop nothing, and
                // the contains check adds each matched exam only once.
                if (attendedExamId.isNotEmpty() && attendedExamId == exams[j].getInt("_id").toString() && !attendedExams.contains(exams[j])) {
                    attendedExams.add(exams[j])
                }
            }
        }
        // Removal goes by equality, and attendedExams holds the very objects taken from exams, so
        // each matched entry is removed.
        return exams.minus(attendedExams) as MutableList<JSONObject>
    }

    /**
     * Returns examId when present. If the string parses but has no examId, it falls back to _id.
     * If the string is not JSON, obj stays null and the result is "". For example, {"_id":12}
     * gives "12", because getString turns the number into a string.
     */
    private fun getExamId(tempExam: String): String {
        var obj: JSONObject? = null
        return try {
            obj = JSONObject(tempExam)
            obj.getString("examId")
        } catch (e: JSONException) {
            when (obj) {
                null -> ""
                else -> try {
                    obj.getString("_id")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
            }
        }
    }
}
