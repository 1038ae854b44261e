/*
 * Shows one year-book entry on its own screen, filling an image view and three text views from the
 * "img", "title", "desc" and "date" extras that YearBookActivity supplies. Each extra is read
 * separately, so a missing one leaves its view as the layout defines it.
 */
package com.sylanix.apps.tamil.tnpsc

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class YearBookDetailActivity : AppCompatActivity() {

    private val app: TnpscApplication by lazy {
        this.application as TnpscApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_year_book_detail)
        setStatusBarColor(R.color.colorYearBook)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The banner is added only when the app reports that ads have not been removed.
        if (!app.adsRemoved) {
            val adLayout: LinearLayout = findViewById<LinearLayout>(R.id.ad_banner_year_book_detail)
            showBanner(adLayout)
        }

        // The "img" extra holds an image URL, which is passed to showImage along with the target
        // view.
        this.intent.getStringExtra("img")?.let {
            val imgView = findViewById<ImageView>(R.id.year_book_detail_img)
            showImage(it, imgView)
        }

        this.intent.getStringExtra("title")?.let {
            val title = findViewById<TextView>(R.id.year_book_detail_title)
            title.text = it;
        }

        this.intent.getStringExtra("desc")?.let {
            val desc = findViewById<TextView>(R.id.year_book_detail_desc)
            desc.text = it;
        }

        this.intent.getStringExtra("date")?.let {
            val date = findViewById<TextView>(R.id.year_book_detail_date)
            date.text = it;
        }
    }
}
