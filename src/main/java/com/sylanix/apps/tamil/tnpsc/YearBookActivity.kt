/*
 * Shows one year's events as six swipeable category tabs, taking the year from the "YEAR" intent
 * extra. onCreate checks whether the year's main JSON file is stored locally. If it is not, the
 * user is asked to download it; after the download, the pages load at once, or isLoadPending is
 * set so that onResume loads them. loadYearData parses six JSON arrays in a fixed order that must
 * match the tab titles and gives them to a ViewPager2 adapter. Tapping an item opens
 * YearBookDetailActivity with image, title, description and date extras.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.fragment.YearBookListFragment
import com.sylanix.apps.tamil.tnpsc.models.YearBookData

class YearBookActivity : AppCompatActivity() {

    private val app: TnpscApplication by lazy {
        this.application as TnpscApplication
    }

    /**
     * Set in onPause and cleared in onResume; the download callback reads it to choose between
     * loading now and deferring.
     */
    var isPaused: Boolean = false

    /**
     * True only when a download finished while the activity was paused; onResume clears it before
     * calling loadYearData, so the pages are built once.
     */
    private var isLoadPending: Boolean = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Default used when the launching intent has no "YEAR" extra; it also selects the title string
     * and the folder the files are read from.
     */
    var year: Int = 2020

    /**
     * Result code returned to the caller from onBackPressed.
     */
    private val loadInterstitialAd = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_year_book)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        if (!app.adsRemoved) {
            val adLayout: LinearLayout =
                    findViewById<LinearLayout>(R.id.ad_banner_year_book)
            showBanner(adLayout)
        }

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(this.firebaseAnalytics, "year_book")

        year = intent.getIntExtra("YEAR", 2020)

        val txt = findViewById<TextView>(R.id.year_book_title_lbl)
        txt.text = if (year == 2020) resources.getString(R.string.rewind2020) else resources.getString(R.string.rewind2021)

        // For 2021 the main category file is general_2022.json, and every other year uses
        // general.json; loadYearData repeats this choice, so the two must change together.
        val gk = if (year == 2021) "general_2022.json" else "general.json"
        if (!app.hasLocalAssetFile(filesDir.absolutePath + "/year-" + year, gk)) {
            // The failure callback is empty, so if the download fails the pager is never filled.
            informUser("பதிவிறக்கம் செய்யவும்", "$year ம் ஆண்டு சம்பந்தமான தகவல்களை பதிவிறக்கம் செய்து உபயோகிக்கவும்.", Pair("OK") {
                downloadYearBook(
                    year,
                    {
                        // If the download finishes while the activity is paused, the pages are
                        // built when it resumes.
                        if (!isPaused)
                            loadYearData()
                        else
                            isLoadPending = true
                    },
                    {
                    })
            })
        } else {
            loadYearData()
        }

    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        if (isLoadPending) {
            isLoadPending = false
            loadYearData()
        }
    }

    /**
     * Returns Handler.post's result, which says whether the block was queued, not whether data
     * loaded. The block runs on the main thread, so the files are parsed there, and the nested
     * runOnUiThread runs its block immediately.
     */
    fun loadYearData(): Boolean {
        val handler = Handler(Looper.getMainLooper())
        return handler.post {
            val gkKey = if (year == 2021) "general_2022.json" else "general.json"
            // Page order is main events, India, world, politics, sports, films; the tab titles in
            // the mediator below follow this same index order.
            val datas = arrayOf<Array<YearBookData>>(
                parseData(gkKey),
                parseData("india.json"),
                parseData("world.json"),
                parseData("politics.json"),
                parseData("sports.json"),
                parseData("films.json"))
            runOnUiThread {
                val viewPager = findViewById<ViewPager2>(R.id.year_book_view_pager)
                viewPager.adapter = object : FragmentStateAdapter(this) {
                    // One page for each category
                    override fun getItemCount(): Int {
                        return datas.size
                    }

                    override fun createFragment(position: Int): Fragment {
                        val data = datas[position]
                        // Builds the detail screen's extras from the tapped item: an image URL
                        // made from the year and item.key, and a date of the item's date and month
                        // followed by the year, separated by spaces.
                        val onImgClickListener = { item: YearBookData ->
                            val intent = Intent(this@YearBookActivity, YearBookDetailActivity::class.java)
                            intent.putExtra("img", "https://cdn.yearbook.example/calendar/tamil/year_book/${year}/${item.key}.png")
                            intent.putExtra("title", item.title)
                            intent.putExtra("desc", item.desc)
                            intent.putExtra("date", "${item.date} ${item.month} $year")
                            startActivity(intent)
                        }
                        return YearBookListFragment.newInstance(data, year, onImgClickListener)
                    }
                }

                val tabLayout = findViewById<TabLayout>(R.id.year_book_tab_layout)
                // Tab text is looked up by position in a fixed six-entry array, so adding a
                // category also needs a title here.
                TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                    tab.text = arrayOf("முக்கிய நிகழ்வுகள்", "இந்தியா", "உலகம்", "அரசியல்", "விளையாட்டு", "உலக சினிமா",).get(position)
                }.attach()
            }
        }
    }

    private fun parseData(fileName: String): Array<YearBookData> {
        val yearBookItems = ArrayList<YearBookData>()
        // The path is relative: year-<year>/<fileName>. If loadJSONArray returns null, the loop is
        // skipped and an empty array is returned, so that tab shows no items.
        val json = app.loadJSONArray("year-${year}/$fileName")
        json?.let {
            // For an empty array, lastIndex is -1 and the loop does not run.
            val lastIndex = (json.length()) - 1
            for (i in 0..lastIndex) {
                val item = json.getJSONObject(i)
                val data = YearBookData.parse(item)
                yearBookItems.add(data)
            }
        }
        return yearBookItems.toTypedArray()
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Sets result code 1001 with an empty intent before finishing, so the launching screen can
        // react to the back press.
        setResult(loadInterstitialAd, intent)
        finish()
        super.onBackPressed()
    }

}
