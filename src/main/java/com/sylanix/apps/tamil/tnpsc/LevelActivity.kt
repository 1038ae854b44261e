/*
 * Shows the five-set level screen for the quiz category passed in the CATEGORY extra, styling it
 * per category and marking each set locked, unlocked or passed from scores saved in shared
 * preferences. On creation, if the application reports the icon pack as not yet downloaded, it
 * downloads a zip (or asks the user to go online) before applying the theme; otherwise it applies
 * the theme at once. Every resume rereads the stored scores through init, so a result from a
 * finished set shows when the user comes back. Tapping a set calls levelClick, which opens
 * CategoriesActivity with CATEGORY and LEVEL only if the previous set scored above 60.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics

class LevelActivity : AppCompatActivity() {
    /**
     * Category index from the launching intent, 0 when absent; matched against Menus values in
     * setThemeIcons and forwarded to CategoriesActivity in levelClick.
     */
    private var category = 0
    private lateinit var preferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val fileName = "general_knowledge_and_tamil"
    /**
     * Filled in init from the file_path array at the category index; each score key is this prefix
     * plus a set number, such as prefix + "3".
     */
    private var scoreKeyPrefix = ""
    /**
     * Result code returned to the calling activity when the user presses back.
     */
    private val loadInterstitialAd = 1001
    lateinit var app : TnpscApplication
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level)
        category = intent.getIntExtra("CATEGORY", 0)
        app = application as TnpscApplication
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        // The application-level flag decides whether icons must be fetched before the theme and
        // background images can be applied.
        if(!app.getLevelActivityIconsDownloadStatus()) {
            startDownloadIcons()
        }else{
            setThemeIcons()
        }
    }

    /**
     * Only these three categories are matched; any other category value keeps the default theme
     * and header background.
     */
    private fun setThemeIcons() {
        if (category == Menus.CATEGORY_TAMIL_GK.value) {
            setTheme(R.style.generalKnowledgeTheme)
            findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.pothu_arevu_bg)
            setStatusBarColor(R.color.generalKnowledge)
        } else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) {
            setTheme(R.style.generalTamilTheme)
            findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.pothu_tamil_bg)
            setStatusBarColor(R.color.generalTamil)
        } else if (category == Menus.CATEGORY_VAO.value) {
            setTheme(R.style.vaoTheme)
            findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.vao_bg)
            setStatusBarColor(R.color.vao)
        }
    }

    /**
     * A positive score such as 75f gives "(Scored 75.0%)"; zero or the -1f default used by callers
     * gives "In progress...".
     */
    private fun getExamScoreString(score: Float): String {
        return if (score > 0) {
            "(Scored $score%)"
        } else {
            "In progress..."
        }
    }

    fun startDownloadIcons(){
        if (app.isDeviceOnline()) {
            downloadZipFile(
                "$fileName.zip", "icons", 2387859,
                resources.getString(R.string.please_wait),
                resources.getString(R.string.level_icons_download_message),
                "https://cdn.example/tnpsc/" + "$fileName.zip",
                {
                    sendFirebaseEvent(firebaseAnalytics, "Download_Icons_Level")
                    showMessageDialog(
                        resources.getString(R.string.download_finished),
                        resources.getString(R.string.level_icons_download_finished_message),
                        {
                            // The downloaded flag is saved inside the dialog's callback, while
                            // setThemeIcons below is called right after the dialog is requested.
                            app.setLevelActivityIconsDownloadStatus(true)
                        }
                    )
                    setThemeIcons()
                },
                {
                    sendFirebaseEvent(firebaseAnalytics, "download_fail_Icons_Level")
                    // Retrying calls this method again, so a repeated failure shows the same
                    // dialog each time.
                    showMessageDialog("Download Failed", "Please check your internet and try again.") {
                        startDownloadIcons()
                    }
                }
            )
        } else {
            // Offline users get a message in Tamil, and its callback retries the whole online
            // check.
            showMessageDialog(
                getString(R.string.sorry), "நீங்கள் இப்பகுதியை " +
                        "முழுமையாக பயன்படுத்த (2.3MB) பதிவிறக்கம் செய்ய வேண்டும்.\n\n" +
                        "ஒரு முறை செய்தால் போதும், எப்போதும் பயன்படுத்திக் கொள்ளலாம்."
            ) {
                startDownloadIcons()
            }
        }
    }

    private fun init() {
        val filePaths = resources.getStringArray(R.array.file_path)
        val categoriesName = resources.getStringArray(R.array.categories)
        // Reads the extra again instead of using category, with the same default of 0.
        scoreKeyPrefix = filePaths[(intent.getIntExtra("CATEGORY", 0))]
        findViewById<TextView>(R.id.txtCategoryTitle).text = categoriesName[(intent.getIntExtra("CATEGORY", 0))]
        // Set one's score is always shown; the -1f default for a set never attempted shows "In
        // progress...".
        findViewById<TextView>(R.id.txtLevelOneScore).text =
            getExamScoreString(preferences.getFloat(scoreKeyPrefix + "1", -1f))
        // Each block runs only when the previous set's stored score is above 60, so exactly 60
        // keeps the next set locked. Example: set 1 = 72 and set 2 = 60 marks set 1 passed, shows
        // and unlocks set 2, and leaves set 3 as the layout draws it.
        if (preferences.getFloat(scoreKeyPrefix + "1", -1f) > 60) {
            findViewById<ImageView>(R.id.imgLevelOnelock).setImageResource(R.drawable.set_certificate)
            findViewById<TextView>(R.id.txtLevelTwoScore).text =
                getExamScoreString(preferences.getFloat(scoreKeyPrefix + "2", -1f))
            findViewById<ImageView>(R.id.imgLevelTwolock).setImageResource(R.drawable.set_background_unlock)
        }
        if (preferences.getFloat(scoreKeyPrefix + "2", -1f) > 60) {
            findViewById<ImageView>(R.id.imgLevelTwolock).setImageResource(R.drawable.set_certificate)
            findViewById<TextView>(R.id.txtLevelThreeScore).text =
                getExamScoreString(preferences.getFloat(scoreKeyPrefix + "3", -1f))
            findViewById<ImageView>(R.id.imgLevelThreelock).setImageResource(R.drawable.set_background_unlock)
        }
        if (preferences.getFloat(scoreKeyPrefix + "3", -1f) > 60) {
            findViewById<ImageView>(R.id.imgLevelThreelock).setImageResource(R.drawable.set_certificate)
            findViewById<TextView>(R.id.txtLevelFourScore).text =
                getExamScoreString(preferences.getFloat(scoreKeyPrefix + "4", -1f))
            findViewById<ImageView>(R.id.imgLevelFourlock).setImageResource(R.drawable.set_background_unlock)
        }
        if (preferences.getFloat(scoreKeyPrefix + "4", -1f) > 60) {
            findViewById<ImageView>(R.id.imgLevelFourlock).setImageResource(R.drawable.set_certificate)
            findViewById<TextView>(R.id.txtLevelFiveScore).text =
                getExamScoreString(preferences.getFloat(scoreKeyPrefix + "5", -1f))
            findViewById<ImageView>(R.id.imgLevelFivelock).setImageResource(R.drawable.set_background_unlock)
        }
        // Set five has no following set, so passing it only swaps in the certificate image.
        if (preferences.getFloat(scoreKeyPrefix + "5", -1f) > 60) {
            findViewById<ImageView>(R.id.imgLevelFivelock).setImageResource(R.drawable.set_certificate)
        }
    }

    override fun onResume() {
        super.onResume()
        // Calling init here rather than in onCreate refreshes scores after returning from a quiz.
        init()
    }

    override fun onBackPressed() {
        val returnIntent = Intent()
        setResult(loadInterstitialAd, returnIntent)
        finish()
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    fun levelClick(view: View) {
        val intent = Intent(this, CategoriesActivity::class.java)
        intent.putExtra("CATEGORY", category)
        val level = when (view.id) {
            R.id.btnLevelFive -> {
                5
            }
            R.id.btnLevelFour -> {
                4
            }
            R.id.btnLevelThree -> {
                3
            }
            R.id.btnLevelTwo -> {
                2
            }
            // Set one opens without any score check.
            R.id.btnLevelOne -> {
                // Set one is always open
                intent.putExtra("LEVEL", 1)
                startActivity(intent)
                1
            }
            else -> {
                1
            }
        }
        // A set unlocks once the previous set scored above 60%
        if (preferences.getFloat(scoreKeyPrefix + (level - 1), -1f) > 60) {
            intent.putExtra("LEVEL", level)
            startActivity(intent)
        } else if (level != 1) {
            // The dialog theme is applied just for the message, then setThemeIcons restores the
            // category theme.
            setTheme(R.style.messageDialogTheme)
            showMessageDialog(
                "Locked",
                "You need to get above 60% in SET ${level - 1} to unlock this Set"
            )
            setThemeIcons()
        }

    }
}
