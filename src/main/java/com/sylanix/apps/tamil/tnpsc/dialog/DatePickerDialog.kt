/*
 * Date picker dialog that limits the earliest selectable date and can hide the time controls. On
 * OK it passes the chosen day at midnight to the caller, together with an hour of day. That hour
 * is read from the time and meridian spinners even when they are hidden.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R
import java.util.Calendar
import java.util.Date

class DatePickerDialog(val mContext: Activity, private val isDateWithTime: Boolean = true, private val isCurrentYear: Boolean = true) : AppDialog(mContext, R.layout.view_date_picker) {
    fun setDialog(okBtnHandler: (Date, Int) -> Unit) {

        val calendar = Calendar.getInstance()
        // The earliest date is 1 February of 2020 when isCurrentYear is set, else of 1950; its
        // time of day stays at the moment of the call.
        calendar.set(if (isCurrentYear) 2020 else 1950, Calendar.FEBRUARY, 1)
        findViewById<DatePicker>(R.id.date_picker).minDate = calendar.timeInMillis

        if (!isDateWithTime) {
            findViewById<LinearLayout>(R.id.date_picker_time_select_layout).visibility = View.GONE
            findViewById<TextView>(R.id.date_picker_reminder_text).visibility = View.GONE
        }

        findViewById<Button>(R.id.btn_dialog_ok).setOnClickListener {
            val day = findViewById<DatePicker>(R.id.date_picker).dayOfMonth
            val month = findViewById<DatePicker>(R.id.date_picker).month
            val year = findViewById<DatePicker>(R.id.date_picker).year

            // Spinner positions index the select_time array, so an entry "3:00" with meridian
            // position 1 gives hour 15, and an entry not of that form makes toInt throw.
            val time = findViewById<Spinner>(R.id.date_picker_select_time).selectedItemPosition
            val mer = findViewById<Spinner>(R.id.date_picker_select_meridian).selectedItemPosition
            // hour from the "h:00" entry, shifted by 12 for the second meridian option
            val time_hour = mContext.resources.getStringArray(R.array.select_time)[time].replace(":00", "").toInt() + if (mer == 1) 12 else 0
            val date = Calendar.getInstance()
            // Hour, minute and second are set to zero, and the chosen hour is passed separately as
            // the second argument.
            date.set(year, month, day, 0, 0, 0)
            okBtnHandler(date.time, time_hour)
            dismiss()
        }

        findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
        }
    }
}
