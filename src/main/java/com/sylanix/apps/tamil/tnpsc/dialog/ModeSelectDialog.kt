/*
 * Wires up the mode-select layout. setDialog colours the title by category and gives each of the
 * three buttons its own callback.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.tnpsc.Menus
import com.sylanix.apps.tamil.tnpsc.R

/**
 * Lets the user pick how to take a question set: study, practice or exam.
 */
class ModeSelectDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_mode_select) {

    fun setDialog(title: String, category: Int, study: () -> Unit, practice: () -> Unit, exam: () -> Unit) {
        findViewById<TextView>(R.id.mode_select_title_txt).apply {
            text = title
            // Only the general Tamil and VAO categories have their own colour; any other value,
            // unknown ones included, gets the general knowledge colour.
            setTextColor(ContextCompat.getColor(context, when (category) {
                Menus.CATEGORY_TAMIL_GENERAL.value -> R.color.generalTamilDark
                Menus.CATEGORY_VAO.value -> R.color.vaoDark
                else -> R.color.generalKnowledgeDark
            }))
        }
        // Each button closes the dialog before it runs its callback, so a callback that opens
        // another screen or dialog does so with this one already gone.
        findViewById<Button>(R.id.mode_select_study_btn).setOnClickListener {
            dismiss()
            study()
        }
        findViewById<Button>(R.id.mode_select_practice_btn).setOnClickListener {
            dismiss()
            practice()
        }
        findViewById<Button>(R.id.mode_select_exam_btn).setOnClickListener {
            dismiss()
            exam()
        }
    }
}
