/*
 * Shows one page in a WebView, choosing the source from the launching intent. A bundled asset page
 * named by the "HTML_URL" extra comes first, then a full address in "notif_url". With neither, a
 * dialog is shown and its OK button closes the activity. A banner ad is added unless the
 * application reports ads removed, and night mode is forced off.
 */
package com.sylanix.apps.tamil.tnpsc

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)


        //Load ads
        if (!(application as TnpscApplication).adsRemoved) {
            val adBanner = findViewById<LinearLayout>(R.id.html_adBanner)
            showBanner(adBanner)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // This sets the default night mode for the whole app process, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val url: String? = intent.getStringExtra("notif_url")
        log(url.toString())
        // When both extras are set, "HTML_URL" wins and "notif_url" is ignored; the name is
        // resolved under the app's htm asset folder.
        if (intent.getStringExtra("HTML_URL") != null) {
            val urlString = "file:///android_asset/htm/" + intent.getStringExtra("HTML_URL")

            findViewById<WebView>(R.id.webView).loadUrl(urlString)
        } else if (url != null) {
            findViewById<WebView>(R.id.webView).loadUrl(url)
            // Only pages opened from "notif_url" send an analytics event, named "html_" plus the
            // full address.
            sendFirebaseEvent(firebaseAnalytics, "html_" + url)
        } else {
            informUser(
                "மன்னிக்கவும்",
                "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை",
                Pair("OK", {
                    // runOnUiThread makes finish run on the main thread, whatever thread invokes
                    // the dialog callback.
                    runOnUiThread {
                        finish()
                    }
                })
            )
        }
    }
}
