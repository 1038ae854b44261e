/*
 * Shows a certificate built from intent extras: the participant name, city, percentage, exam title
 * and a language flag. It can also render the certificate layout to a bitmap and send it as an
 * image through a share intent.
 */
package com.sylanix.apps.tamil.tnpsc

import android.annotation.SuppressLint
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

class CertificateActivity : AppCompatActivity() {

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificate)
        setStatusBarColor(R.color.vaoDark)
        // Forces light mode for the whole app, not just this screen, so the certificate renders
        // with day colours.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val userNameStr = intent.getStringExtra("PERSONE_NAME")
        val cityStr = intent.getStringExtra("CITY_NAME")
        val percentageStr = intent.getStringExtra("PERCENTAGE")
        // If the extra is missing, the certificate defaults to the Tamil texts.
        val isTamil = intent.getBooleanExtra("CERTIFICATE_LANGUAGE", true)

        // The pattern uses the device's default locale, so month abbreviations follow the system
        // language rather than isTamil.
        val format = SimpleDateFormat("MMM d, yyyy")
        val date = format.format(Date())

        // When isTamil is false, these views keep the texts set in the layout. Only the fields
        // below are filled in for both languages.
        if (isTamil) {
            findViewById<TextView>(R.id.certificate_title).text =
                getString(R.string.certificate_title_tamil)
            findViewById<TextView>(R.id.certificate_description2).text =
                getString(R.string.certificate_description_line2_tamil)
            findViewById<TextView>(R.id.certificate_description3).text =
                getString(R.string.certificate_description_line3_tamil)
            findViewById<TextView>(R.id.certificate_director).text =
                getString(R.string.certificate_description_sylanix_tamil)
            findViewById<TextView>(R.id.certificate_date_txt).text =
                getString(R.string.certificate_description_date_tamil)
        }
        findViewById<TextView>(R.id.certificate_description_1).text =
            intent.getStringExtra("examTitle")
        findViewById<TextView>(R.id.certificate_participant_txt).text = userNameStr
        // The percentage arrives as a string and is shown with a percent sign appended. For
        // example, "85" is displayed as "85%".
        findViewById<TextView>(R.id.certificate_store).text = "$percentageStr%"
        findViewById<TextView>(R.id.certificate_date_place).text = "$date - $cityStr"
    }

    /**
     * The View parameter is unused. The signature matches the form an XML onClick handler needs.
     */
    fun shareOnlineCertificate(view: View) {
        val contentLayout = findViewById<ConstraintLayout>(R.id.contentLayout)
        // Uses the layout's current measured size, so it only captures content once the layout has
        // been drawn on screen.
        val bitmap = getBitmapFromView(
            contentLayout, contentLayout.width, contentLayout
                .height
        )
        val file = getImageUri(bitmap, this)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, file)
        // Sends the intent directly without a chooser, so the system decides how to pick the
        // receiving app.
        startActivity(intent)
    }

    private fun getBitmapFromView(
        view: View,
        defaultWidth: Int,
        defaultHeight: Int
    ): Bitmap {
        lateinit var bitmap: Bitmap
        try {
            bitmap = Bitmap.createBitmap(
                defaultWidth,
                defaultHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Draws the view and all its children onto the bitmap-backed canvas in their current
            // state.
            view.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
}
