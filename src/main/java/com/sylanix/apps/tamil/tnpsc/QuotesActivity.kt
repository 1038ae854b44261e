/*
 * Shows one quote per day, moving on to the next quote the first time the screen opens on a new
 * date. The date of the last shown quote and a running counter are stored on TnpscApplication.
 * Until the IS_INSTALL_DATE_RECEIVED preference exists, it opens ChooseExamActivity instead, and a
 * tap on the quote goes on to LaunchActivity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.text.Regex

class QuotesActivity : AppCompatActivity() {

    private lateinit var app: TnpscApplication

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quotes)

        app = (application as TnpscApplication)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val prefs = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        // Without this preference it starts ChooseExamActivity and returns before the stored date
        // or counter are read or changed.
        if(!prefs.contains("IS_INSTALL_DATE_RECEIVED")) {
            val nextActivity = Intent(this, ChooseExamActivity::class.java)
            startActivity(nextActivity)
            return
        }

        val lastQuoteDate = app.getLastQuoteDate()!!
        // An empty stored date means no quote has been shown yet, so today is saved and the
        // counter is shown as it is.
        if(lastQuoteDate.isNotEmpty()) {
            // The counter moves once for each day the screen is opened, not once per day that
            // passes: count 4 saved on Monday and opened next on Thursday shows 5.
            if(lastQuoteDate == getTodaysDate()) {
                displayQuotes(app.getLastQuoteCount())
            }else{
                displayQuotes(app.getLastQuoteCount() + 1)
                app.setLastQuoteCount(app.getLastQuoteCount() + 1)
                app.setLastQuoteDate(getTodaysDate())
            }

        }else {
            app.setLastQuoteDate(getTodaysDate())
            displayQuotes(app.getLastQuoteCount())
        }

    }

    fun onClickQuotes(view: View) {
        val nextActivity = Intent(this, LaunchActivity::class.java)
        startActivity(nextActivity)
    }

    private fun getTodaysDate(): String {
        val c = Calendar.getInstance()

        // Dates are formatted with the default time zone and only compared for equality as
        // strings, so the format just has to stay the same between runs.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        return sdf.format(c.time)

    }

    private fun displayQuotes(quoteIndex: Int) {
        val quotes: Array<String> = this.resources.getStringArray(R.array.quotes)
        // quoteIndex wraps round R.array.quotes, so the quotes start again once each has been shown.
        val quote: String = quotes[quoteIndex % quotes.size]
        // Each entry must contain the "~~~~" separator, with the message before it and the author
        // after it; without it, index 1 throws.
        val message_and_author: List<String> = quote.split(Regex("~~~~"))
        findViewById<TextView>(R.id.txtQuotesMessage).text = "\"" + message_and_author[0] + "\""
        findViewById<TextView>(R.id.txtQuotesAuthor).text = "- " + message_and_author[1]
    }

}
