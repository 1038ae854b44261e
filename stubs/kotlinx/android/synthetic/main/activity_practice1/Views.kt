// Stands in for the retired Kotlin Android Extensions (kotlinx.android.synthetic) views of activity_practice1.
package kotlinx.android.synthetic.main.activity_practice1

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView

/**
 * Each property calls findViewById again on every read. The Kotlin Android Extensions properties
 * these replace kept found views in a cache on the activity, so repeated reads cost only one
 * lookup.
 */
val Activity.practice_exam_drawerLayout: DrawerLayout get() = findViewById(R.id.practice_exam_drawerLayout)
val Activity.practice_exam_toolbar: Toolbar get() = findViewById(R.id.practice_exam_toolbar)
val Activity.practice_exam_title_txt: TextView get() = findViewById(R.id.practice_exam_title_txt)
val Activity.practice_exam_question_txt: TextView get() = findViewById(R.id.practice_exam_question_txt)
val Activity.practice_exam_question_flow_txt: TextView get() = findViewById(R.id.practice_exam_question_flow_txt)
val Activity.practice_exam_progress_txt: TextView get() = findViewById(R.id.practice_exam_progress_txt)
val Activity.practice_exam_answer_txt: TextView get() = findViewById(R.id.practice_exam_answer_txt)
val Activity.practice_exam_explanation_txt: TextView get() = findViewById(R.id.practice_exam_explanation_txt)
val Activity.practice_exam_class_txt: TextView get() = findViewById(R.id.practice_exam_class_txt)
val Activity.practice_exam_lesson_txt: TextView get() = findViewById(R.id.practice_exam_lesson_txt)
val Activity.practice_exam_subject_txt: TextView get() = findViewById(R.id.practice_exam_subject_txt)
val Activity.practice_exam_option1_txt: RadioButton get() = findViewById(R.id.practice_exam_option1_txt)
val Activity.practice_exam_option2_txt: RadioButton get() = findViewById(R.id.practice_exam_option2_txt)
val Activity.practice_exam_option3_txt: RadioButton get() = findViewById(R.id.practice_exam_option3_txt)
val Activity.practice_exam_option4_txt: RadioButton get() = findViewById(R.id.practice_exam_option4_txt)
val Activity.practice_exam_review_btn: ImageView get() = findViewById(R.id.practice_exam_review_btn)
val Activity.practice_exam_review_mark_btn: ImageView get() = findViewById(R.id.practice_exam_review_mark_btn)
val Activity.practice_exam_font_resize_btn: ImageView get() = findViewById(R.id.practice_exam_font_resize_btn)
val Activity.practice_exam_orientation_btn: ImageView get() = findViewById(R.id.practice_exam_orientation_btn)
val Activity.practice_exam_previous_btn: TextView get() = findViewById(R.id.practice_exam_previous_btn)
val Activity.practice_exam_next_btn: TextView get() = findViewById(R.id.practice_exam_next_btn)
val Activity.practice_exam_progress_view: ProgressFlowView get() = findViewById(R.id.practice_exam_progress_view)
val Activity.practice_exam_nav_drawer_List: RecyclerView get() = findViewById(R.id.practice_exam_nav_drawer_List)
val Activity.practice_exam_nav_drawer: LinearLayout get() = findViewById(R.id.practice_exam_nav_drawer)
val Activity.practice_exam_root_layout: ConstraintLayout get() = findViewById(R.id.practice_exam_root_layout)
val Activity.practice_exam_loading_layout: RelativeLayout get() = findViewById(R.id.practice_exam_loading_layout)
val Activity.practice_exam_layout_container: ConstraintLayout get() = findViewById(R.id.practice_exam_layout_container)
