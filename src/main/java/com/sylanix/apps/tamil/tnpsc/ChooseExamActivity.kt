/*
 * Lets the user set a display name and tick the TNPSC exam groups they want. It stores both
 * through TnpscApplication and then returns to LaunchActivity. The name button opens
 * UserNameDialog, whose confirm callback saves and shows the new name. chooseExamClick turns the
 * five checkboxes into a JSON string before leaving this screen.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dialog.UserNameDialog
import org.json.JSONException
import org.json.JSONObject

class ChooseExamActivity : AppCompatActivity() {
    lateinit var app: TnpscApplication
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and view inflation, or it does not apply to
        // this screen.
        setTheme(R.style.settingsTheme)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_exam)
        app = application as TnpscApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The template always turns the stored banner name into a String before it is saved back
        // and displayed.
        refreshUserName("${app.getUserNameBanner()}")

        findViewById<ImageView>(R.id.choose_exam_user_name_btn).setOnClickListener {
            val dialog = UserNameDialog(this)
            dialog.show()
            // The callbacks are attached after show(). The first receives the entered name and
            // also marks the banner name as registered; the second only closes the dialog.
            dialog.setDialog(
                {
                    dialog.dismiss()
                    refreshUserName(it)
                    app.setUserBannerNameRegistered()
                }, {
                    dialog.dismiss()
                }
            )
        }
    }

    /**
     * Saves the name first and then updates the label, so the stored value and the displayed value
     * stay the same.
     */
    fun refreshUserName(userName: String) {
        app.setUserNameBanner(userName)
        findViewById<TextView>(R.id.choose_exam_user_name_txt).text = userName
    }

    fun chooseExamClick(view: View) {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()
        loadingDialog.setDialog()

        // Keys "1" to "5" match groups 1 to 4 and VAO. For example, if only Group 2 is ticked, the
        // stored string is {"1":false,"2":true,"3":false,"4":false,"5":false}.
        val selectedExams = JSONObject()
        try {
            selectedExams.put("1", findViewById<CheckBox>(R.id.checkBoxGroup1).isChecked)
            selectedExams.put("2", findViewById<CheckBox>(R.id.checkBoxGroup2).isChecked)
            selectedExams.put("3", findViewById<CheckBox>(R.id.checkBoxGroup3).isChecked)
            selectedExams.put("4", findViewById<CheckBox>(R.id.checkBoxGroup4).isChecked)
            selectedExams.put("5", findViewById<CheckBox>(R.id.checkBoxVAO).isChecked)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        app.setSelectedTnpscExams(selectedExams.toString())
        // Every step above runs on the main thread, so the loading dialog is shown and closed
        // within one call.
        loadingDialog.dismiss()

        val launchIntent = Intent(this, LaunchActivity::class.java)
        // CLEAR_TOP removes any activities above an existing LaunchActivity instance, so this
        // screen and other stacked screens do not stay behind it.
        launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(launchIntent)
        finish()
    }
}
