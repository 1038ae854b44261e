/*
 * Shows a certificate built from intent extras (name, city, percentage, exam title, rank values
 * and a language flag) using Tamil or English string resources. onCreate fills the layout's
 * TextViews once. Later, shareOnlineCertificate draws contentLayout into a bitmap through
 * getBitmapFromView, turns it into a Uri with getImageUri and sends it with ACTION_SEND. Sharing
 * depends on the layout having been measured, because the bitmap takes the view's current width
 * and height.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import java.text.SimpleDateFormat
import java.util.Date

class LiveCertificateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificate)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val personName = intent.getStringExtra("PERSONE_NAME")
        val cityName = intent.getStringExtra("CITY_NAME")
        val percentage = intent.getStringExtra("PERCENTAGE")
        // When the extra is absent the default is true, so the Tamil texts are used.
        val isTamilCertificate = intent.getBooleanExtra("CERTIFICATE_LANGUAGE", true)

        // Gives a short month name, an unpadded day and a four-digit year, in the device's default
        // locale; it is shown before the city in the place line.
        val sdf = SimpleDateFormat("MMM d, yyyy")
        val date = sdf.format(Date())

        if (isTamilCertificate) {
            val certTitle = findViewById<TextView>(R.id.certificate_title)
            certTitle.setText(R.string.certificate_title_tamil)

            val certDescription1 = findViewById<TextView>(R.id.certificate_description_1)
            // The exam title and the first resource line are joined with a hyphen into a single
            // heading line.
            certDescription1.text = intent.getStringExtra("examTitle") + "-" + this.resources.getString(R.string.live_certificate_description_line1_tamil)

            // This one var is reassigned to four TextViews in turn. Only this branch sets
            // description3, the director line and the date label, so the English branch leaves
            // those views with the layout's own text.
            var certDescription2: TextView = findViewById(R.id.certificate_description2)
            // The rank sentence interleaves the RANKOF and RANK extras between resource fragments,
            // each joined with a single space.
            certDescription2.text = (this.resources.getString(R.string.live_certificate_description_line2_tamil)
                    + " " + intent.getStringExtra("RANKOF") + " "
                    + this.resources.getString(R.string.live_certificate_description_line3_tamil)
                    + " " + intent.getStringExtra("RANK") + " "
                    + this.resources.getString(R.string.live_certificate_description_line4_tamil))

            certDescription2 = findViewById(R.id.certificate_description3)
            certDescription2.text = this.resources.getString(R.string.certificate_description_line3_tamil)

            certDescription2 = findViewById(R.id.certificate_director)
            certDescription2.text = this.resources.getString(R.string.certificate_description_sylanix_tamil)

            certDescription2 = findViewById(R.id.certificate_date_txt)
            certDescription2.text = this.resources.getString(R.string.certificate_description_date_tamil)
        } else {
            val certDescription1 = findViewById<TextView>(R.id.certificate_description_1)
            certDescription1.text = intent.getStringExtra("examTitle") + "-" + this.resources.getString(R.string.live_certificate_description_line1_english)

            val certDescription2 = findViewById<TextView>(R.id.certificate_description2)
            certDescription2.text = (this.resources.getString(R.string.live_certificate_description_line2_english) + " " + intent.getStringExtra("RANKOF") + " "
                    + this.resources.getString(R.string.live_certificate_description_line3_english) + " " + intent.getStringExtra("RANK") + " "
                    + this.resources.getString(R.string.live_certificate_description_line4_english))
        }

        val name = findViewById<TextView>(R.id.certificate_participant_txt)
        name.text = personName

        val score = findViewById<TextView>(R.id.certificate_store)
        // The percentage arrives as a string and gets a % suffix, so "85" is shown as "85%".
        score.text = (percentage + "%")

        val place = findViewById<TextView>(R.id.certificate_date_place)
        place.text = date + " - " + cityName

        setStatusBarColor(R.color.vao)
    }

    /**
     * The View parameter is not used; the whole contentLayout is captured, not the tapped view.
     */
    fun shareOnlineCertificate(view: View) {
        val layout = findViewById<ConstraintLayout>(R.id.contentLayout)

        val bitmap = getBitmapFromView(layout,
                findViewById<ConstraintLayout>(R.id.contentLayout).width,
                findViewById<ConstraintLayout>(R.id.contentLayout).height)

        val imageUri = getImageUri(bitmap, this)

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        startActivity(intent)
    }

    private fun getBitmapFromView(view: View, totalWidth: Int, totalHeight: Int): Bitmap {
        lateinit var bitmap: Bitmap
        try {
            // ARGB_8888 uses four bytes per pixel, so a 1080 by 1500 layout needs 6,480,000 bytes.
            bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
            // Drawing the view on a Canvas backed by the bitmap renders the whole view hierarchy
            // into the image.
            view.draw(Canvas(bitmap))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
}
