// Stands in for the retired Kotlin Android Extensions (kotlinx.android.synthetic): the views of
// activity_tnpsc_experts_qp_exam that QuestionPaperActivity and TnpscExpertsQPExamActivity use,
// looked up by id.
package kotlinx.android.synthetic.main.activity_tnpsc_experts_qp_exam

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView

/**
 * Each property here repeats the id lookup on every access. Kotlin Android Extensions instead
 * cached each found view per activity, so code that reads these often does more work than it did
 * with the plugin.
 */
val Activity.question_paper_exam_drawerLayout: DrawerLayout get() = findViewById(R.id.question_paper_exam_drawerLayout)
val Activity.qp_experts_exam_toolbar: Toolbar get() = findViewById(R.id.qp_experts_exam_toolbar)
val Activity.qp_experts_exam__nav_drawer_List: RecyclerView get() = findViewById(R.id.qp_experts_exam__nav_drawer_List)
val Activity.qp_experts_exam__nav_drawer: View get() = findViewById(R.id.qp_experts_exam__nav_drawer)
val Activity.question_paper_exam_root_layout: View get() = findViewById(R.id.question_paper_exam_root_layout)
val Activity.question_paper_exam_loading_layout: View get() = findViewById(R.id.question_paper_exam_loading_layout)
val Activity.qp_experts_exam_review_btn: ImageView get() = findViewById(R.id.qp_experts_exam_review_btn)
val Activity.qp_experts_exam_review_mark_btn: ImageView get() = findViewById(R.id.qp_experts_exam_review_mark_btn)
val Activity.qp_experts_exam_font_resize_btn: ImageView get() = findViewById(R.id.qp_experts_exam_font_resize_btn)
val Activity.qp_experts_exam_orientation_btn: ImageView get() = findViewById(R.id.qp_experts_exam_orientation_btn)
val Activity.question_paper_exam_submit_btn: TextView get() = findViewById(R.id.question_paper_exam_submit_btn)
val Activity.qp_experts_exam_option1_txt: RadioButton get() = findViewById(R.id.qp_experts_exam_option1_txt)
val Activity.qp_experts_exam_option2_txt: RadioButton get() = findViewById(R.id.qp_experts_exam_option2_txt)
val Activity.qp_experts_exam_option3_txt: RadioButton get() = findViewById(R.id.qp_experts_exam_option3_txt)
val Activity.qp_experts_exam_option4_txt: RadioButton get() = findViewById(R.id.qp_experts_exam_option4_txt)
val Activity.qp_experts_exam_question_txt: TextView get() = findViewById(R.id.qp_experts_exam_question_txt)
val Activity.qp_experts_exam_answer_txt: TextView get() = findViewById(R.id.qp_experts_exam_answer_txt)
val Activity.qp_experts_exam__user_answer_txt: TextView get() = findViewById(R.id.qp_experts_exam__user_answer_txt)
val Activity.qp_experts_exam_explanation_txt: TextView get() = findViewById(R.id.qp_experts_exam_explanation_txt)
val Activity.qp_exam_question_flow_txt: TextView get() = findViewById(R.id.qp_exam_question_flow_txt)
val Activity.qp_experts_exam_progress_txt: TextView get() = findViewById(R.id.qp_experts_exam_progress_txt)
val Activity.question_paper_exam_timer_txt: TextView get() = findViewById(R.id.question_paper_exam_timer_txt)
val Activity.qp_experts_exam_progress_view: ProgressFlowView get() = findViewById(R.id.qp_experts_exam_progress_view)
val Activity.qp_experts_exam_layout_container: View get() = findViewById(R.id.qp_experts_exam_layout_container)
