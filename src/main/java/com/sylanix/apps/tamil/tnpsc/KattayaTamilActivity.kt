/*
 * Hosts the Kattaya Tamil section: it makes sure the category data is on the device, parses it and
 * shows a launch list of categories. It then sends each pick to an exam activity, a practice
 * activity or a notes fragment. The data is loaded in a fixed order: download if needed, then
 * parseCategory, then showLaunch, and only then can any open method run. The isPaused and
 * isParsePending flags keep async download and version callbacks from parsing or prompting while
 * the activity is paused.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilAuthorsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilAwardsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilDifficultWordsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilDisjoinToJoinWordsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilGrammarFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilJoinToDisjoinWordsFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilKnownWellFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilKuralFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilLaunchFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilNayamArigaFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilProseFragment
import com.sylanix.apps.tamil.tnpsc.fragment.KattayaTamilQuotesFragment
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilLaunchData

class KattayaTamilActivity : AppCompatActivity() {

    /**
     * Created once in showLaunch and reused afterwards, so going back from a notes fragment shows
     * the same list instance again.
     */
    private var launchFragment: KattayaTamilLaunchFragment? = null

    /**
     * True while the launch list is on screen; onBackPressed reads it to choose between leaving
     * the activity and going back to the list.
     */
    private var isLaunchFragment = true
    /**
     * Set by onPause and onResume. Async callbacks check it so they do not touch the UI while
     * paused.
     */
    var isPaused = false
    /**
     * Set by the download callback when it finishes while paused; onResume clears it and runs the
     * deferred parse.
     */
    private var isParsePending = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Assigned only by parseCategory, so any use of titles or classesList before a successful
     * parse throws. The download failure callback checks isInitialized for the same reason.
     */
    lateinit var kattayaTamilData: KattayaTamilLaunchData

    /**
     * Casts lazily on first use and throws if the application object is not a TnpscApplication.
     */
    private val app: TnpscApplication by lazy {
        application as TnpscApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kattaya_tamil)

        setStatusBarColor(R.color.kattaya_tamil_dark)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // AppCompat applies the default night mode to the whole process, not just this screen, so
        // light mode is forced everywhere.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        if (!app.adsRemoved) {
            val adBannerLayout = findViewById<LinearLayout>(R.id.kattaya_tamil_ad_banner)
            showBanner(adBannerLayout)
        }

        if (!app.isKattayaTamilSeen()) {
            app.setKattayaTamilSeen()
        }

        // With no local data yet, the user is asked to download; otherwise the category JSON
        // already on disk is parsed straight away.
        if (!app.isKattayaTamilDataDownloaded()) {
            startDownloadData(
                "பதிவிறக்கம் செய்யவும்",
                "Tnpsc கட்டாய தமிழ் ஐ பதிவிறக்கம் செய்து உபயோகிக்கவும்."
            )
        } else {
            parseCategory()
        }

        // Runs after either branch above, so an update prompt can appear whether or not data
        // already exists locally.
        if (app.isDeviceOnline()) {
            checkVersioning()
        }
    }

    /**
     * versionNo defaults to 1 for the first download. An update passes the server's number, which
     * is stored once the download succeeds.
     */
    fun startDownloadData(title:String, message:String, versionNo:Int =1) {
        // The download is started only from the action paired with the dialog's button label, not
        // directly by this method.
        informUser(
            title,
            message, "சரி" to {
                downloadKattayaTamilData({
                    // A download finishing while paused is marked as downloaded at once, and its
                    // parse waits for onResume.
                    if (!isPaused) {
                        parseCategory()
                    } else {
                        isParsePending = true
                    }
                    // The downloaded flag and version are written in the same callback that parses
                    // or defers the parse, so a later onCreate takes the parse branch.
                    app.setKattayaTamilDataDownloaded(true)
                    app.setKattayaTamilDownloadVersion(versionNo)
                }, {
                    // Leaves the screen on failure only when there is no data to show.
                    if (!::kattayaTamilData.isInitialized) finish()
                })
            }
        )
    }

    /**
     * Posts to the main looper, and the returned Boolean only says whether the post was queued,
     * not whether an update exists. The response is read as an integer: with stored version 3, a
     * body of "4" prompts a download that will store 4, while "3" or non-numeric text does
     * nothing. A reply that arrives while paused is dropped and is not retried.
     */
    private fun checkVersioning() : Boolean {
       return Handler(Looper.getMainLooper()).post{
           httpGetText(
               "https://assets.example/tnpsc//kattaya_tamil/kattaya_tamil_version.txt"
           ) { success, responseCode, responseData ->
               if (!isPaused) {
                   if (success && responseCode == 200 && responseData != null) {
                       val serverVersionNo = responseData.toIntOrNull()
                       if (serverVersionNo != null && app.getKattayaTamilDownloadVersion() < serverVersionNo) {
                           val title = "Update"
                           val message = "TNPSC Kattaya Tamil question bank update is available"
                           startDownloadData(title, message, serverVersionNo)
                       }
                   }
               }
           }
       }
    }

    /**
     * Reads the category index file from app storage; it must succeed before any open method can
     * use titles or classesList.
     */
    fun parseCategory() {
        val json = app.loadJSONObject("kattaya-tamil/KattayaTamil.json")

        // kattayaTamilData is assigned only when the JSON loads; without it the download is
        // offered again.
        if (json != null) {
            kattayaTamilData = KattayaTamilLaunchData.parse(json)
            showLaunch()
        } else {
            startDownloadData("பதிவிறக்கம் செய்யவும்", "Tnpsc கட்டாய தமிழ் ஐ பதிவிறக்கம் செய்து உபயோகிக்கவும்.")
        }
    }

    private fun showLaunch() {
        // Wrapped in runOnUiThread because it can be reached from the download callback as well as
        // from the UI.
        runOnUiThread {
            if (launchFragment == null) {
                launchFragment = KattayaTamilLaunchFragment.newInstance(
                    kattayaTamilData.titles
                ) { index: Int ->
                    if (kattayaTamilData.classesList[index].size <= 1) {
                        openKattayaTamil(index)
                    } else {
                        val items = getClassPickerItems(kattayaTamilData.classesList[index])
                        showCommonListDialog(
                            "கட்டாய தமிழ் - ${kattayaTamilData.titles[index]}",
                            items,
                            ContextCompat.getDrawable(
                                this,
                                R.drawable.background_kattaya_tamil_top
                            )
                        ) { classIndex ->
                            openKattayaTamil(index, classIndex)
                        }
                    }
                }
            }

            showLaunchFragment()
        }
    }

    private fun showLaunchFragment() {
        isLaunchFragment = true
        findViewById<TextView>(R.id.kattaya_tamil_title_txt).text = "கட்டாய தமிழ்"
        findViewById<ImageButton>(R.id.kattaya_tamil_back_btn).visibility = View.INVISIBLE
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The cast holds because showLaunch always assigns launchFragment before calling this.
        fragmentTransaction.replace(R.id.kattaya_tamil_fragment_container, launchFragment as Fragment)
        fragmentTransaction.commit()
    }

    /**
     * Routes by category position: 0 opens the exam activity, 7 and 8 open the practice activity,
     * and every other value opens a notes fragment.
     */
    fun openKattayaTamil(index: Int, classIndex: Int = 0) {
        when (index) {
            0 -> {
                openQAActivity(index, classIndex)
            }

            7, 8 -> {
                openPracticeActivity(index, classIndex)
            }

            else -> {
                openKattayaTamilNotes(index, classIndex)
            }
        }
    }

    private fun openKattayaTamilNotes(index: Int, classIndex: Int) {
        isLaunchFragment = false
        findViewById<TextView>(R.id.kattaya_tamil_title_txt).text =
            "கட்டாய தமிழ் - ${kattayaTamilData.titles[index]}"
        // The back button stays hidden here as well; the way back to the list is onBackPressed.
        findViewById<ImageButton>(R.id.kattaya_tamil_back_btn).visibility = View.INVISIBLE
        // Turns the picker position into a real class number. For example, if classesList[index]
        // is [6, 8], classIndex 2 becomes 8, while 0 stays 0 for all classes.
        var classIndex = classIndex
        if (classIndex != 0) {
            classIndex = kattayaTamilData.classesList[index][classIndex - 1]
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment: Fragment
        when (index) {
            1 -> {
                fragment = KattayaTamilQuotesFragment.newInstance(index, classIndex)
            }

            2 -> {
                fragment = KattayaTamilDifficultWordsFragment.newInstance(index, classIndex)
            }

            3 -> {
                fragment = KattayaTamilNayamArigaFragment.newInstance(index, classIndex)
            }

            4 -> {
                fragment = KattayaTamilProseFragment.newInstance(index, classIndex)
            }

            5 -> {
                fragment = KattayaTamilAwardsFragment.newInstance(index, classIndex)
            }

            6 -> {
                fragment = KattayaTamilKnownWellFragment.newInstance(index, classIndex)
            }

            9 -> {
                fragment = KattayaTamilKuralFragment.newInstance(index, classIndex)
            }

            10 -> {
                fragment = KattayaTamilJoinToDisjoinWordsFragment.newInstance(index, classIndex)
            }

            11 -> {
                fragment = KattayaTamilDisjoinToJoinWordsFragment.newInstance(index, classIndex)
            }

            12 -> {
                fragment = KattayaTamilAuthorsFragment.newInstance(index, classIndex)
            }

            13 -> {
                fragment = KattayaTamilGrammarFragment.newInstance(index, classIndex)
            }

            else -> {
                // Any index not listed above falls back to the quotes fragment.
                fragment = KattayaTamilQuotesFragment.newInstance(index, classIndex)
            }
        }
        fragmentTransaction.replace(R.id.kattaya_tamil_fragment_container, fragment)
        fragmentTransaction.commit()
    }

    /**
     * From a notes fragment, back returns to the launch list instead of closing the activity.
     */
    override fun onBackPressed() {
        if (isLaunchFragment) {
            super.onBackPressed()
        } else {
            showLaunch()
        }
    }

    /**
     * The question count is worked out before the activity starts. The file is named from
     * categoryIndex plus one, so category 7 reads 8.json.
     */
    private fun openPracticeActivity(categoryIndex: Int, classIndex: Int) {
        val totalQuestion = getTotalQuestion(categoryIndex, classIndex)
        var classNumber = 0
        // Stays 0, meaning all classes, when no class was picked; otherwise the picker position is
        // mapped to a class number as in openKattayaTamilNotes.
        if (kattayaTamilData.classesList.size > 0 && classIndex != 0) {
            classNumber = kattayaTamilData.classesList[categoryIndex][classIndex - 1]
        }
        val intent = Intent(this, PracticeActivity::class.java)
        intent.putExtra(
            "CATEGORY",
            Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value
        )
        intent.putExtra("TOPIC", kattayaTamilData.titles[categoryIndex])
        intent.putExtra("TOTAL_QUESTION", totalQuestion)
        intent.putExtra("CLASS_INDEX", classNumber)
        intent.putExtra(
            "FILENAME",
            "${filesDir.absolutePath}/kattaya-tamil/${(categoryIndex + 1)}.json"
        )
        intent.putExtra("KATTAYA_TAMIL_INDEX", categoryIndex)
        startActivity(intent)
    }

    /**
     * Returns the number of entries in the file's data array. When a class is picked, it counts
     * only entries whose className equals that class number. A missing file or a null object gives
     * 0.
     */
    private fun getTotalQuestion(categoryIndex: Int, classIndex: Int): Int {
        val json = app.loadJSONObject("kattaya-tamil/${(categoryIndex + 1)}.json")
        val jsonArray = json?.getJSONArray("data")
        var totalQuestion = 0
        if (jsonArray != null) {
            if (classIndex == 0) {
                //if 0 currently selected is All, so returned jsonArray.length()
                totalQuestion = jsonArray.length()
            } else {
                val length = jsonArray.length()
                var count = 0
                for (i in 0 until length) {
                    val subTopicJSON = jsonArray.getJSONObject(i)
                    log(kattayaTamilData.classesList[categoryIndex][classIndex - 1].toString())
                    // getInt throws if an entry has no integer className, so every entry must
                    // carry one when a class is picked.
                    val className = subTopicJSON.getInt("className")
                    if (className == kattayaTamilData.classesList[categoryIndex][classIndex - 1]) {
                        count++
                    }
                }
                totalQuestion = count
            }
        }
        return totalQuestion
    }

    /**
     * Sends the same extras as openPracticeActivity except KATTAYA_TAMIL_INDEX, and targets the
     * exam activity.
     */
    private fun openQAActivity(categoryIndex: Int, classIndex: Int) {
        val totalQuestion = getTotalQuestion(categoryIndex, classIndex)
        var classNumber = 0
        if (kattayaTamilData.classesList.size > 0 && classIndex != 0) {
            classNumber = kattayaTamilData.classesList[categoryIndex][classIndex - 1]
        }
        val intent = Intent(this, OfflineExam1Activity::class.java)
        intent.putExtra("CATEGORY", Menus.CATEGORY_KATTAYA_TAMIL_EXAM.value)
        intent.putExtra("TOPIC", kattayaTamilData.titles[categoryIndex])
        intent.putExtra("TOTAL_QUESTION", totalQuestion)
        intent.putExtra("CLASS_INDEX", classNumber)
        intent.putExtra("FILENAME", "${filesDir.absolutePath}/kattaya-tamil/${(categoryIndex + 1)}.json")
        startActivity(intent)
    }


    /**
     * Builds the picker labels: first the all-classes entry, then one label for each class from 6
     * to 12 found in classes. Labels always come out in ascending class order, whatever order
     * classes has, so [8, 6] gives the all entry, then the sixth label, then the eighth. Numbers
     * outside 6 to 12 get no label.
     */
    fun getClassPickerItems(classes: Array<Int>): Array<String> {
        val classNumbers = arrayOf(6, 7, 8, 9, 10, 11, 12)
        val classNameArray = arrayOf(
            "ஆறாம் வகுப்பு",
            "ஏழாம் வகுப்பு",
            "எட்டாம் வகுப்பு",
            "ஒன்பதாம் வகுப்பு",
            "பத்தாம் வகுப்பு",
            "பதினொன்றாம் வகுப்பு",
            "பனிரெண்டாம் வகுப்பு"
        )

        val list = mutableListOf<String>()
        list.add("அனைத்து வகுப்புகளும்")
        for (i in classNumbers.indices) {
            if (classes.contains(classNumbers[i])) {
                list.add(classNameArray[i])
            }
        }

        return list.toTypedArray()
    }

    override fun onPause() {
        super.onPause()
        // From this point async callbacks skip the UI work, and a finished download marks its
        // parse as pending.
        this.isPaused = true
    }

    override fun onResume() {
        super.onResume()
        this.isPaused = false
        if (isParsePending) {
            // The flag is cleared before parsing so the deferred parse runs only once per
            // download.
            isParsePending = false
            parseCategory()
        }
    }

}
