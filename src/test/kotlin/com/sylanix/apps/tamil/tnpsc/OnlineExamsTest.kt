package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.tnpsc.dialog.CertificateDialog
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.RankDialog
import com.sylanix.apps.tamil.tnpsc.dialog.SignInUUIDDialog
import com.sylanix.apps.tamil.tnpsc.fragment.ExamAttendedFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamLiveFragment
import com.sylanix.apps.tamil.tnpsc.fragment.ExamOnlineFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnlineExamsTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication
    private val options = listOf(R.id.online_exam_option1_txt, R.id.online_exam_option2_txt,
        R.id.online_exam_option3_txt, R.id.online_exam_option4_txt)

    @Before
    fun start() {
        server.ContentServer.start()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Fragment> tab(detail: OnlineExamDetailActivity, index: Int, cls: Class<T>): ListView {
        detail.findViewById<ViewPager2>(R.id.exam_detail_pager).setCurrentItem(index, false)
        waitFor { detail.supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        val fragment = detail.supportFragmentManager.fragments.last { cls.isInstance(it) && it.view != null }
        return fragment.requireView().findViewById(R.id.listViewOnlineExam)
    }

    private fun rowTexts(list: ListView, position: Int): String {
        val row = list.adapter.getView(position, null, list) as android.view.ViewGroup
        return (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text.toString() }
    }

    /** Takes the exam the intent names, answering the first questions with [answers] (1-4), and submits it. */
    private fun takeExam(intent: Intent, answers: List<Int>, markLast: Boolean = false): OnlineExamActivity {
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup().get()
        waitFor { exam.questionList.isNotEmpty() }
        for (answer in answers) {
            exam.findViewById<RadioButton>(options[answer - 1]).performClick()
            idle(800)
        }
        if (markLast) exam.findViewById<View>(R.id.online_exam_review_mark_btn).performClick()
        exam.findViewById<View>(R.id.online_exam_submit_btn).performClick()
        val confirm = ShadowDialog.getLatestDialog() as CustomDialog
        if (markLast) assertTrue(confirm.findViewById<TextView>(R.id.descDialogTxt).text.contains("marked some questions"))
        confirm.findViewById<Button>(R.id.btn_dialog_ok).performClick()
        return exam
    }

    @Test
    fun examsListShowsOnlineLiveAndLeavesOutTakenExams() {
        app.setStoreAttendedOnlineExams(1, JSONObject().put("examId", "101").put("examTitle", "t").put("examSubTitle", "s")
            .put("userScore", 1).put("totalScore", 6).toString())
        app.setNoOfAttendedOnlineExams(1)
        val detail = Robolectric.buildActivity(OnlineExamDetailActivity::class.java, Intent()).setup().get()
        waitFor { detail.examOnlineList.size == 3 && detail.examLiveList.size == 3 }
        val tabs = detail.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Online", "Live", "Attended"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val online = tab(detail, 0, ExamOnlineFragment::class.java)
        waitFor { online.adapter != null }
        assertEquals(2, online.adapter.count)
        assertEquals("General English Mock 1 | General English - Group 2 | Questions: 6 | Duration: 10", rowTexts(online, 0))
        val live = tab(detail, 1, ExamLiveFragment::class.java)
        waitFor { live.adapter != null }
        assertEquals(3, live.adapter.count)
        assertTrue(rowTexts(live, 0).contains("Exam Starting Time: "))
    }

    @Test
    fun onlineExamIsTakenScoredStoredAndTheResultOpens() {
        val intent = Intent(app, OnlineExamActivity::class.java).putExtra("duration", 10).putExtra("isLive", false)
            .putExtra("isPostScore", false).putExtra("examId", "102").putExtra("examTitle", "General English Mock 1")
            .putExtra("examSubTitle", "General English - Group 2").putExtra("total_questions", "6")
        val before = app.getExamFontSize()
        val exam = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup().get()
        waitFor { exam.questionList.size == 6 }
        assertEquals("1/6", exam.findViewById<TextView>(R.id.online_exam_question_flow_txt).text.toString())
        assertEquals(6, exam.findViewById<RecyclerView>(R.id.online_exam_nav_drawer_List).adapter!!.itemCount)
        assertTrue(exam.findViewById<TextView>(R.id.online_exam_timer_txt).text.matches(Regex("\\d+:\\d\\d")))
        exam.findViewById<View>(R.id.online_exam_font_resize_btn).performClick()
        assertEquals(before + 2f, app.getExamFontSize())
        exam.finish()

        // answers 3,2,4,1,2,3: five right, the last left unanswered and marked for review
        val taken = takeExam(intent, listOf(3, 2, 4, 1, 2), markLast = true)
        val result = shadowOf(taken).nextStartedActivity
        assertEquals(OnlineExamResultActivity::class.java.name, result.component!!.className)
        assertEquals(5, result.getIntExtra("userScore", -1))
        assertEquals(500f / 6, result.getFloatExtra("userScorePercentage", 0f), 0.01f)
        val record = JSONObject(app.getStoreAttendedOnlineExams(app.getNoOfAttendedOnlineExams())!!)
        assertEquals("102", record.getString("examId"))
        assertEquals(5, record.getInt("userScore"))
        assertEquals("83.3", record.getString("userScorePercentage"))
    }
}
