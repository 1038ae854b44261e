/*
 * Shows the question bank for one exam category. The category index comes from the launching
 * intent. If the general question data has not been downloaded yet, the user is prompted to
 * download it first. Otherwise that category's section of a local JSON file is parsed and a launch
 * fragment lists its topics. Picking a topic swaps in a level fragment, and picking a level opens
 * a mode dialog that starts a study, practice or offline exam activity. isLaunchFragment lets Back
 * return from levels to topics, and isPaused keeps asynchronous callbacks from changing the screen
 * while the activity is in the background.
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.ModeSelectDialog
import com.sylanix.apps.tamil.tnpsc.fragment.TNPSCgeneralLaunchFragment
import com.sylanix.apps.tamil.tnpsc.fragment.TNPSCgeneralLevelFragment
import com.sylanix.apps.tamil.tnpsc.models.TNPSCGeneralData

class CategoriesGeneralsLaunchActivity : AppCompatActivity() {

    /**
     * Read from the CATEGORY extra, with 0 as the default. It indexes categories for the title
     * text and chooses the branch taken in setCategory.
     */
    var category = 0
    private lateinit var categories: Array<String>
    private lateinit var tnpscGeneralData: TNPSCGeneralData
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var launchFragment: TNPSCgeneralLaunchFragment? = null

    /**
     * False between onResume and onPause. The download and version callbacks check it before they
     * touch the UI.
     */
    var isPaused = false

    /**
     * Lazy, so application is only cast on first use, once the activity is attached.
     */
    internal val app by lazy { application as TnpscApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories_generals_launch)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Forces the light theme through AppCompatDelegate, which applies to the whole app process
        // and not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        if (!app.adsRemoved) {
            val categoriesAdView = findViewById<LinearLayout>(R.id.categories_ad_banner)
            showBanner(categoriesAdView)
        }

        category = intent.getIntExtra("CATEGORY", 0)
        categories = resources.getStringArray(R.array.categories)
        // On first use nothing is shown until the download succeeds, because setCategory runs only
        // inside the download callback.
        if (!app.isGeneralDataDownloaded()) {
            startDownloadData(
                "பதிவிறக்கம் செய்யவும்",
                "Tnpsc Question Bank ஐ பதிவிறக்கம் செய்து உபயோகிக்கவும்."
            )
        } else {
            setCategory()
        }
        // Runs whichever branch was taken above, so an update prompt may appear alongside the
        // first download prompt.
        if (app.isDeviceOnline())
            checkVersioning()
    }

    /**
     * True while the topic list is shown. showLevel sets it to false.
     */
    private var isLaunchFragment = true
    override fun onBackPressed() {
        if (!isLaunchFragment) {
            showLaunch()
        } else
            super.onBackPressed()
    }

    /**
     * versionNo defaults to 1 for the first download. checkVersioning passes the server's number,
     * so the stored version matches what was fetched. The Tamil label is paired with the action
     * that starts the download.
     */
    internal fun startDownloadData(title: String, message: String, versionNo: Int = 1) {
        informUser(
            title, message, "சரி" to
                    {
                        downloadTnpscGenerals({
                            // If the activity went to the background during the download, the
                            // category is not shown and neither the downloaded flag nor the
                            // version is stored.
                            if (isPaused) return@downloadTnpscGenerals
                            setCategory()
                            app.setGeneralDataDownloaded(true)
                            app.setGeneralsDownloadVersion(versionNo)
                        }, {
                            // The second callback closes the activity, since there is no data to
                            // show without the download.
                            finish()
                        })
                    })
    }

    // Offers a fresh download when the server reports a newer question bank version
    private fun checkVersioning(): Boolean {

        // post returns true when the runnable is queued. onCreate ignores that result.
        return Handler(Looper.getMainLooper()).post {
            val versionUri =
                "https://cdn.example/tnpsc//tnpsc_generals/tnpsc_generals_version.txt"
            httpGetText(versionUri) { success, code, data ->

                if (
                    !isPaused &&
                    success && (code == 200) && data != null
                ) {

                    // The server text must be a bare integer. For example, "3" gives 3, but "3\n"
                    // or "v3" gives null and no prompt appears.
                    val versionNum = data.toIntOrNull()

                    if (null != versionNum) {

                        val downloadedVersion = app.getGeneralsDownloadVersion()

                        // Example: a stored version of 2 and a server version of 3 triggers the
                        // prompt, and after a successful download the stored version becomes 3. An
                        // equal or lower server number does nothing.
                        if (downloadedVersion < versionNum) {

                            startDownloadData(
                                "Update",
                                "TNPSC question bank update is available", versionNum
                            )

                        }

                    }
                }
            }
        }
    }

    /**
     * Takes the object stored under categoryTitle, such as "vao", from the local
     * tnpsc_general.json. If loadJSONObject returns null, the assignment is skipped.
     */
    private fun parseCategory(categoryTitle: String) {
        app.loadJSONObject("tnpsc-generals/tnpsc_general.json")?.let { jsonObject ->
            tnpscGeneralData =
                TNPSCGeneralData.parse(jsonObject.getJSONObject(categoryTitle))
        }

        showLaunch()
    }

    private fun showLaunch() {
        // Runs on the UI thread whichever thread calls it, because fragment transactions and view
        // updates belong there.
        runOnUiThread {

            // Built once per activity and then reused, so returning through Back shows the same
            // fragment with the same data and category.
            if (launchFragment == null) {
                launchFragment =
                    TNPSCgeneralLaunchFragment.newInstance(tnpscGeneralData, category) { categoryIndex ->
                        showLevel(categoryIndex)
                    }
            }

            showLaunchFragment()
        }
    }

    /**
     * Assigned in setCategory before any level can be picked. It prefixes every question file name
     * built in showModeSelectDialog.
     */
    private var folderName = ""

    private fun showLaunchFragment() {
        isLaunchFragment = true
        findViewById<TextView>(R.id.categories_title_txt).text = categories[category]
        // The back button stays hidden in both views. Navigation back goes through onBackPressed.
        findViewById<ImageButton>(R.id.category_back_btn).visibility = View.INVISIBLE

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.category_fragment_container, launchFragment as TNPSCgeneralLaunchFragment)
        transaction.commit()
    }

    /**
     * Called from the launch fragment's callback with the chosen topic index, which indexes both
     * titles and noOfQuestions.
     */
    internal fun showLevel(categoryIndex: Int) {
        isLaunchFragment = false
        findViewById<TextView>(R.id.categories_title_txt).text =
            "${categories[category]} - ${tnpscGeneralData.titles[categoryIndex]}"

        findViewById<ImageButton>(R.id.category_back_btn).visibility = View.INVISIBLE

        // replace is used without addToBackStack, so the system Back key reaches onBackPressed
        // rather than the fragment manager.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.category_fragment_container,
            TNPSCgeneralLevelFragment.newInstance(
                tnpscGeneralData,
                categoryIndex,
                category
            ) { levelIndex ->

                val topic = tnpscGeneralData.titles[categoryIndex]
                // Each entry of noOfQuestions must hold one Int per level, or this lookup goes out
                // of bounds.
                val totalQuestions =
                    tnpscGeneralData.noOfQuestions[categoryIndex][levelIndex]

                showModeSelectDialog(topic, categoryIndex, levelIndex, totalQuestions)

            })

        transaction.commit()
    }

    private fun showModeSelectDialog(
        topic: String,
        categoryIndex: Int,
        levelIndex: Int,
        totalQuestions: Int
    ) {

        // Indices shown to the user and used in file names are one-based. For example, topic
        // "History" with levelIndex 0 gives "History\nLevel - 1".
        val topicLevel = "$topic\nLevel - ${levelIndex + 1}"
        app.setOrientationChanged(false)
        val modeSelectDialog  = ModeSelectDialog(this)
        modeSelectDialog.show()
        // The three lambdas, in order, start the study, practice and offline exam screens, and all
        // of them point at the same question file.
        modeSelectDialog.setDialog(
            topic,
            category,

            {
                // Only the study path dismisses the dialog before starting the next activity.
                modeSelectDialog.dismiss()
                Intent(this, StudyActivity::class.java).apply {
                    putExtra("CATEGORY", category)
                    putExtra("LEVEL", categoryIndex)
                    putExtra("TOPIC", topicLevel)
                    // Example: folderName "VAOData", categoryIndex 2 and levelIndex 0 give
                    // filesDir/tnpsc-generals/VAOData_data3_level1.json.
                    putExtra(
                        "FILENAME",
                        "${filesDir.absolutePath}/tnpsc-generals/${folderName}_data${categoryIndex + 1}_level${levelIndex + 1}.json"
                    )
                }.also {
                    startActivity(it)
                }
            },

            {
                Intent(this, PracticeActivity::class.java).apply {
                    putExtra("CATEGORY", category)
                    putExtra("POSITION", categoryIndex)
                    putExtra("LEVEL", categoryIndex)
                    putExtra("TOPIC", topicLevel)
                    // Only the practice screen receives the question count taken from
                    // noOfQuestions.
                    putExtra("TOTAL_QUESTION", totalQuestions)
                    putExtra(
                        "FILENAME",
                        "${filesDir.absolutePath}/tnpsc-generals/${folderName}_data${categoryIndex + 1}_level${levelIndex + 1}.json"
                    )
                }.also {
                    startActivity(it)
                }
            },

            {
                Intent(this, OfflineExam1Activity::class.java).apply {
                    putExtra("CATEGORY", category)
                    putExtra("LEVEL", categoryIndex)
                    putExtra("TOPIC", topicLevel)
                    putExtra(
                        "FILENAME",
                        "${filesDir.absolutePath}/tnpsc-generals/${folderName}_data${categoryIndex + 1}_level${levelIndex + 1}.json"
                    )
                }.also {
                    startActivity(it)
                }
            })
    }

    internal fun setCategory() {

        // A category matching none of the three values leaves folderName empty and never calls
        // parseCategory, so no fragment is shown.
        when (category) {
            Menus.CATEGORY_TAMIL_GK.value -> {
                setStatusBarColor(R.color.generalKnowledgeDark)
                findViewById<TextView>(R.id.categories_title_txt)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryTransparentDark))
                findViewById<TextView>(R.id.categories_title_txt)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.generalKnowledgeDark
                        )
                    )
                // folderName is set before parseCategory, because parseCategory leads to the
                // fragments whose callbacks build file paths from it.
                folderName = "TamilGKData"
                parseCategory("gk")
            }

            Menus.CATEGORY_TAMIL_GENERAL.value -> {
                setStatusBarColor(R.color.generalTamilDark)
                findViewById<TextView>(R.id.categories_title_txt)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryTransparentDark))
                findViewById<TextView>(R.id.categories_title_txt)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.generalTamilDark
                        )
                    )
                folderName = "TamilGeneralData"
                parseCategory("general_tamil")
            }
            Menus.CATEGORY_VAO.value -> {
                setStatusBarColor(R.color.vaoDark)
                findViewById<TextView>(R.id.categories_title_txt)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryTransparentDark))
                findViewById<TextView>(R.id.categories_title_txt)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.vaoDark
                        )
                    )
                folderName = "VAOData"
                parseCategory("vao")

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Set after super.onPause, so a callback arriving later sees the activity as paused and
        // leaves the UI alone.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }
}
