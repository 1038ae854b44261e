/*
 * Shows current affairs fetched from the server either as swipeable tabs or, after a date is
 * chosen, as a single list for that day. fetchCurrentAffairs posts to the list endpoint, tags each
 * dated article with a tab title by its day count, appends stored favourites as extra tabs, and
 * hands the result to prepareViewPager, which builds one fragment per title. The arrow buttons and
 * date picker filter the "All" entries into currentAffairsFilterList, which
 * currentAffairsDataChanged shows in the RecyclerView in place of the tabs. Opening an item goes
 * through the startActivityForResult launcher, whose callback may show an interstitial ad and then
 * refetch; isPaused and isFetchPending defer a response that arrives while the screen is in the
 * background.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.adIdInterstitial
import com.sylanix.apps.tamil.tnpsc.buttonPress
import com.sylanix.apps.tamil.tnpsc.date
import com.sylanix.apps.tamil.tnpsc.diffInDays
import com.sylanix.apps.tamil.tnpsc.getContentIndex
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlashCurrentAffairs
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlash
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlashShortYear
import com.sylanix.apps.tamil.tnpsc.nextDay
import com.sylanix.apps.tamil.tnpsc.prevDay
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.log
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor
import com.sylanix.apps.tamil.tnpsc.showDatePicker
import com.sylanix.apps.tamil.tnpsc.showMessage
import com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate.CurrentAffairsDelegate
import com.sylanix.apps.tamil.tnpsc.currentaffairs.fragments.CurrentAffairsFragment
import com.sylanix.apps.tamil.tnpsc.currentaffairs.models.CurrentAffairsData
import com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Passes itself to CurrentAffairsAdapter, and currentAffairsClicked, the delegate callback, opens
 * the tapped item in CurrentAffairsViewActivity.
 */
class CurrentAffairsHomeActivity : AppCompatActivity(), CurrentAffairsDelegate {
    /**
     * Raised on returns from the item screen, except when ads are removed or the ad slot comes up
     * with no loaded ad; copied to app after each change, and app's copy is reset to 0 in
     * onCreate.
     */
    private var activityOpenCount = 0
    private lateinit var currentAffairsAdapter: CurrentAffairsAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * True while the date list replaces the tabs; it decides which list currentAffairsClicked
     * indexes and what back does.
     */
    private var isDateSelected = false
    /**
     * Set when the screen was opened for one item, so that the first return refetches the tabs;
     * showCurrentAffairs clears it.
     */
    private var isLaunchFromNotification = false
    private var isPaused = false
    /**
     * Set when a fetch response arrives while paused; onResume clears it and fetches again.
     */
    private var isFetchPending = false
    /**
     * Every tab entry: an article aged 1 to 31 days appears twice, once under its age tab and once
     * under "All"; older ones only under "All"; favourites keep their stored title.
     */
    private var currentAffairsList: MutableList<CurrentAffairsData?> = ArrayList()
    /**
     * Rebuilt by refreshRecyclerView from the "All" entries whose date matches currentDate.
     */
    private var currentAffairsFilterList: MutableList<CurrentAffairsData?> = ArrayList()
    /**
     * Ids of every server article that has a "date_on" entry, in response order, even those that
     * land in no tab.
     */
    private var currentAffairsIdList: MutableList<Int> = ArrayList()
    private val app by lazy { application as TnpscApplication }
    /**
     * Date text shown above the date list; empty until a date is first chosen.
     */
    private var dateString = ""
    /**
     * Day being browsed; starts at the current time and moves one day per arrow press.
     */
    private var currentDate = Date()
    /**
     * Positions 0 to 3 are fixed and used as tab tags by fetchCurrentAffairs; entries from
     * position 4 on are favourite tab titles added per response.
     */
    private var affairsTitles = mutableListOf("All", "Yesterday", "This Week", "This Month")

    /**
     * Runs on every return from the item screen, whatever its result. Example with an ad loaded
     * each time: stored count 0 shows the ad and stores 1; counts 1, 2 and 3 store 2, 3 and 4 with
     * no ad; 4 shows the next ad. If the slot comes up with no ad loaded, the count is not raised,
     * so the next return tries again.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val openCount = app.getActivityOpenCount()
            // The loading view stays up while an ad shows; each branch hides it, directly or from
            // the ad callbacks.
            showLoadingView()
            if (app.adsRemoved) {
                hideLoadingView()
                // Refetch only after a notification launch or when a last tab title is stored;
                // prepareViewPager clears that title, so a plain return keeps the current tabs.
                if (isLaunchFromNotification || app.getLastTabTitleAffairs().isNotEmpty()) {
                    showCurrentAffairs()
                }
            } else if (openCount % 4 == 0) {
                // an interstitial is shown on every fourth return to this screen
                if (interstitialAdMob != null) {
                    // The callback is set before show so that dismissal or failure still hides the
                    // loading view and refetches.
                    setCallBack()
                    interstitialAdMob?.show(this)
                    activityOpenCount++
                    app.setActivityOpenCount(activityOpenCount)
                } else {
                    hideLoadingView()
                    if (isLaunchFromNotification || app.getLastTabTitleAffairs().isNotEmpty()) {
                        showCurrentAffairs()
                    }
                }
            } else {
                hideLoadingView()
                activityOpenCount++
                app.setActivityOpenCount(activityOpenCount)
                if (isLaunchFromNotification || app.getLastTabTitleAffairs().isNotEmpty()) {
                    showCurrentAffairs()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_affairs_home_new)
        setStatusBarColor(R.color.currentAffairs)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // With ads removed no ad is loaded, so interstitialAdMob stays null.
        if (!app.adsRemoved) {
            prepareAdMobInterstitial()
        }
        // Resets the shared counter on each creation, so the first return can already fall on an
        // ad slot.
        app.setActivityOpenCount(activityOpenCount)
        findViewById<ImageView>(R.id.current_affairs_list_previous_date_btn).buttonPress(this) {
            // Steps back first and undoes the step if it falls before the earliest date, so
            // currentDate stays in range.
            currentDate = currentDate.prevDay
            // no data is available before this starting date
            if (currentDate.before("12/04/2021".date("dd/MM/yyyy"))) {
                currentDate = currentDate.nextDay
                showMessage("Sorry!", "No Data Found") {}
            } else {
                dateString = currentDate.displayStringWithSlashCurrentAffairs
                refreshRecyclerView()
            }
        }
        // Same pattern as the previous button: move, then step back and warn if the new day is not
        // before the bound.
        findViewById<ImageView>(R.id.current_affairs_list_next_date_btn).buttonPress(this) {
            currentDate = currentDate.nextDay
            // today and later count as future: today's items are not listed
            if (!currentDate.before(Date().displayStringWithSlash.date("dd/MM/yyyy"))) {
                currentDate = currentDate.prevDay
                showMessage("Sorry!", "No Data Found for future dates") {}
            } else {
                dateString = currentDate.displayStringWithSlashCurrentAffairs
                refreshRecyclerView()
            }
        }
        findViewById<ImageView>(R.id.current_affairs_home_date_picker_img).buttonPress(this) {
            runOnUiThread {
                // The picker applies the same two bounds, but a rejected date leaves currentDate
                // and the list unchanged.
                showDatePicker { date: Date ->
                    if (date.before("12/04/2021".date("dd/MM/yyyy"))) {
                        showMessage("Sorry!", "No Data Found") {}
                    } else if (!date.before(Date().displayStringWithSlash.date("dd/MM/yyyy"))) {
                        showMessage("Sorry!", "No Data Found for future dates") {}
                    } else {
                        currentDate = date
                        dateString = currentDate.displayStringWithSlashCurrentAffairs
                        refreshRecyclerView()
                    }
                }
            }
        }
        findViewById<ImageView>(R.id.current_affairs_home_favourites_img).setOnClickListener {
            // favourite tabs are appended after the four fixed tabs
            if (affairsTitles.size > 4) {
                // Favourite titles are unique in affairsTitles, so this lands on position 4, the
                // first favourite tab.
                findViewById<ViewPager2>(R.id.current_affairs_viewpager).currentItem =
                    affairsTitles.indexOf(affairsTitles[4])
            } else {
                showMessage("Sorry!", "You don't have any favourites") {}
            }
        }
        // A banner or notification names one item: open it first; the tabs are fetched on return.
        if (intent.hasExtra("CURRENT_AFFAIR_ID")) {
            // Marks the launch so the result callback refetches the tabs once the item screen
            // closes, with or without ads.
            isLaunchFromNotification = true
            startActivityForResult.launch(Intent(this, CurrentAffairsViewActivity::class.java)
                .putExtra("CURRENT_AFFAIR_ID", intent.getIntExtra("CURRENT_AFFAIR_ID", 40)))
        } else {
            fetchCurrentAffairs()
        }
    }

    /**
     * Uses only entries tagged "All", which hold each listed article once, so no article shows
     * twice for one day.
     */
    private fun refreshRecyclerView() {
        app.loadFavouriteCurrentAffairs()
        currentAffairsFilterList = ArrayList()
        for (i in 0 until currentAffairsList.size) {
            val data = currentAffairsList[i]
            if (data?.tabTitle == affairsTitles[0]) {
                val date = currentAffairsList[i]?.date
                log(date.toString())
                log(dateString)
                // The stored date string is compared with three renderings of currentDate, so a
                // match in any of these formats counts.
                val displayDate1 = currentDate.displayStringWithSlash
                val displayDate2 = currentDate.displayStringWithSlashShortYear
                if (date == dateString || date == displayDate1 || date == displayDate2) {
                    currentAffairsFilterList.add(currentAffairsList[i])
                }
            }
        }
        findViewById<TextView>(R.id.current_affairs_list_date_txt).text = dateString
        currentAffairsDataChanged()
    }

    /**
     * Switches the screen from tabs to the date list; the tab views come back only through
     * onBackPressed.
     */
    private fun currentAffairsDataChanged() {
        findViewById<TabLayout>(R.id.current_affairs_tab_Layout).visibility = View.GONE
        findViewById<ViewPager2>(R.id.current_affairs_viewpager).visibility = View.GONE
        findViewById<RecyclerView>(R.id.current_affairs_home_list).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.current_affairs_list_date_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.GONE
        // A new adapter is built for each date. isDateSelected is set only when rows exist; with
        // none, a message replaces the list and the flag keeps its previous value.
        if (currentAffairsFilterList.size > 0) {
            currentAffairsAdapter = CurrentAffairsAdapter(currentAffairsFilterList, this, this)
            findViewById<RecyclerView>(R.id.current_affairs_home_list).adapter = currentAffairsAdapter
            findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.GONE
            isDateSelected = true
        } else {
            findViewById<RecyclerView>(R.id.current_affairs_home_list).visibility = View.GONE
            findViewById<TextView>(R.id.current_affairs_list_progress_text).text =
                "No current affairs found for this date"
            findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.VISIBLE
        }
    }

    /**
     * Both lists are rebuilt from scratch on every successful response. A response that arrives
     * while the screen is paused is dropped, and the list is asked for again on resume.
     */
    private fun fetchCurrentAffairs() {
        // Favourites are reloaded before the request so the loop below reads the current stored
        // set.
        app.loadFavouriteCurrentAffairs()
        if (app.isDeviceOnline()) {
            // The request body is {"paging": {}}, with no paging fields set.
            val paging = JSONObject()
            val params = JSONObject()
            params.put("paging", paging)
            httpPostJSON("https://api.affairs-server.example/affairs/list", params) { isSuccess, statusCode, response, _ ->
                if (isPaused) isFetchPending = true
                // A failure, non-200 status or null response leaves the lists and tabs as they
                // were.
                if (!isPaused && isSuccess && statusCode == 200 && response != null) {
                    currentAffairsList = ArrayList()
                    currentAffairsIdList = ArrayList()
                    // favourite tabs are rebuilt from the stored favourites below
                    affairsTitles = affairsTitles.subList(0, 4).toMutableList()
                    if (currentAffairsList.size > 0 && currentAffairsList[currentAffairsList.size - 1] == null) {
                        currentAffairsList.removeAt(currentAffairsList.size - 1)
                        currentAffairsAdapter.notifyItemRemoved(currentAffairsList.size)
                    }
                    // The org.json getters here throw JSONException when a key is missing or has
                    // the wrong type.
                    val affairs = response.getJSONArray("affairs")
                    for (i in 0 until affairs.length()) {
                        val currentAffairsData = affairs.getJSONObject(i)
                        // Articles whose content has no "date_on" entry are skipped entirely, id
                        // list included.
                        val contentIndex = getContentIndex(currentAffairsData.getJSONArray("content"), "date_on")
                        if (contentIndex != null) {
                            val dateOn = currentAffairsData.getJSONArray("content").getJSONObject(contentIndex)
                                .getString("date_on")
                            // The day count between now and dateOn, parsed as dd/MM/yy, picks the
                            // tab. Example: 1 gives Yesterday, 5 This Week, 20 This Month, each
                            // with an "All" copy; 40 gives only "All"; 0 or less gives no entry at
                            // all.
                            val days = Date().diffInDays(dateOn.date("dd/MM/yy"))
                            if (days == 1) {
                                currentAffairsList.add(
                                    CurrentAffairsData(
                                        currentAffairsData.getInt("id"),
                                        currentAffairsData.getString("title"),
                                        currentAffairsData.getString("short_desc"),
                                        currentAffairsData.getString("banner_url"),
                                        dateOn,
                                        affairsTitles[1]
                                    )
                                )
                                addDataToAll(currentAffairsData, dateOn)
                            } else if (days in 2 until 7) {
                                currentAffairsList.add(
                                    CurrentAffairsData(
                                        currentAffairsData.getInt("id"),
                                        currentAffairsData.getString("title"),
                                        currentAffairsData.getString("short_desc"),
                                        currentAffairsData.getString("banner_url"),
                                        dateOn,
                                        affairsTitles[2]
                                    )
                                )
                                addDataToAll(currentAffairsData, dateOn)
                            } else if (days in 7 until 32) {
                                currentAffairsList.add(
                                    CurrentAffairsData(
                                        currentAffairsData.getInt("id"),
                                        currentAffairsData.getString("title"),
                                        currentAffairsData.getString("short_desc"),
                                        currentAffairsData.getString("banner_url"),
                                        dateOn,
                                        affairsTitles[3]
                                    )
                                )
                                addDataToAll(currentAffairsData, dateOn)
                            } else if (days >= 32) {
                                // Older than a month: only the "All" copy is kept.
                                addDataToAll(currentAffairsData, dateOn)
                            }
                            currentAffairsIdList.add(currentAffairsData.getInt("id"))
                        }
                    }
                    // Reversed, so the last stored favourite is added first and its title becomes
                    // the earliest extra tab. Example: stored titles A then B give tabs B, A after
                    // the four fixed ones.
                    val favourites = app.favoriteCurrentAffairs.reversed()
                    log(favourites.size.toString())
                    for (i in favourites.indices) {
                        if (favourites[i].isNotEmpty()) {
                            // stored as tabTitle~~id~~title~~shortDesc~~bannerUrl~~date
                            val parts = favourites[i].split("~~")
                            if (parts.size > 1) {
                                currentAffairsList.add(
                                    CurrentAffairsData(parts[1].toInt(), parts[2], parts[3], parts[4], parts[5], parts[0])
                                )
                                // Each new title adds one tab; repeats and titles equal to a fixed
                                // tab add none.
                                if (!affairsTitles.contains(parts[0])) {
                                    affairsTitles.add(parts[0])
                                }
                            }
                        }
                    }
                    // Tabs are built even for an empty response; the message then closes the
                    // screen when dismissed.
                    prepareViewPager()
                    if (affairs.length() == 0) {
                        showMessage("Sorry", "No Current Affairs Found") { finish() }
                    }
                }
            }
        } else {
            showMessage("Sorry!", "Please check your internet connection!") { finish() }
        }
    }

    /**
     * Adds the "All" copy of an article, tagged with position 0 of affairsTitles, using the same
     * fields as its age-tab entry.
     */
    @Throws(JSONException::class)
    fun addDataToAll(currentAffairsData: JSONObject, dateOn: String) {
        currentAffairsList.add(
            CurrentAffairsData(
                currentAffairsData.getInt("id"),
                currentAffairsData.getString("title"),
                currentAffairsData.getString("short_desc"),
                currentAffairsData.getString("banner_url"),
                dateOn,
                affairsTitles[0]
            )
        )
    }

    /**
     * Replaces the pager adapter with one built from the current lists each time a fetch succeeds.
     */
    private fun prepareViewPager() {
        // A saved title picks the tab to reopen; with none, position 0 ("All") is shown.
        val lastTabIndex = if (app.getLastTabTitleAffairs().isNotEmpty()) {
            affairsTitles.indexOf(app.getLastTabTitleAffairs())
        } else 0
        // Each fragment is created up front with the whole non-null list and its own title, and
        // the adapter returns these same instances by position.
        val fragments = affairsTitles.mapIndexed { index, _ ->
            CurrentAffairsFragment.newInstance(index, currentAffairsList.filterNotNull(), affairsTitles[index])
        }
        runOnUiThread {
            findViewById<ViewPager2>(R.id.current_affairs_viewpager).adapter =
                object : FragmentStateAdapter(this@CurrentAffairsHomeActivity) {
                    override fun getItemCount(): Int {
                        return fragments.size
                    }

                    override fun createFragment(position: Int): Fragment {
                        return fragments[position]
                    }
                }
            // The two flags are autoRefresh and smoothScroll: tabs are relabelled when the
            // adapter's data changes, and tab taps switch pages without smooth scrolling.
            TabLayoutMediator(
                findViewById(R.id.current_affairs_tab_Layout),
                findViewById(R.id.current_affairs_viewpager), true, false
            ) { tab: TabLayout.Tab, position: Int ->
                tab.text = affairsTitles[position]
            }.attach()
            // Set after attach so the tab strip follows the restored page.
            findViewById<ViewPager2>(R.id.current_affairs_viewpager).currentItem = lastTabIndex
            findViewById<ProgressBar>(R.id.current_affairs_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.INVISIBLE
            // With the title cleared, later returns from the item screen refetch only if a title
            // is stored again.
            app.saveLastTabTitleAffairs("")
        }
    }

    /**
     * Sends the item id, the ordered ids of the list the row came from, and the row position.
     * Example: tapping row 2 in This Week passes the This Week ids and position 2.
     */
    override fun currentAffairsClicked(id: Int, position: Int) {
        val intent = Intent(this, CurrentAffairsViewActivity::class.java)
        intent.putExtra("CURRENT_AFFAIR_ID", id)
        // The ids of the list the row was tapped in (date list or the current tab), so that
        // CURRENT_POSITION indexes them.
        val shownList = if (isDateSelected) currentAffairsFilterList else currentAffairsList.filter {
            it?.tabTitle == affairsTitles[findViewById<ViewPager2>(R.id.current_affairs_viewpager).currentItem]
        }
        // Wrapped in an ArrayList, which is Serializable, so the ids fit the Intent extra.
        intent.putExtra("CURRENT_AFFAIR_JSON", ArrayList(shownList.map { it!!.recordId }))
        intent.putExtra("CURRENT_POSITION", position)
        // Goes through the launcher so the return runs the ad and refresh logic.
        startActivityForResult.launch(intent)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Cleared before fetching so a later resume does not repeat the fetch.
        if (isFetchPending) {
            isFetchPending = false
            fetchCurrentAffairs()
        }
    }

    /**
     * Loads one ad into interstitialAdMob; a failed load leaves it null, so the return callback's
     * ad slot falls back to no ad.
     */
    private fun prepareAdMobInterstitial() {
        val request = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, request, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAdMob = null
                hideLoadingView()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAdMob = interstitialAd
            }
        })
    }

    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Loads the next ad, since onAdShowedFullScreenContent has already cleared this one.
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                prepareAdMobInterstitial()
                if (isLaunchFromNotification || app.getLastTabTitleAffairs().isNotEmpty()) {
                    showCurrentAffairs()
                }
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                hideLoadingView()
                if (isLaunchFromNotification || app.getLastTabTitleAffairs().isNotEmpty()) {
                    showCurrentAffairs()
                }
            }

            // Each loaded ad is shown once; later ad slots wait for the reload started on
            // dismissal.
            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }

    private fun hideLoadingView() {
        findViewById<ProgressBar>(R.id.current_affairs_list_progress).visibility = View.GONE
        findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.GONE
    }

    /**
     * Shown on each return and before a refetch; hidden by the return branches, the ad callbacks
     * and prepareViewPager.
     */
    private fun showLoadingView() {
        findViewById<ProgressBar>(R.id.current_affairs_list_progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.VISIBLE
    }

    private fun showCurrentAffairs() {
        // Cleared first so only the first return after a notification launch forces a refetch;
        // offline, the screen closes after the message.
        isLaunchFromNotification = false
        if (app.isDeviceOnline()) {
            showLoadingView()
            fetchCurrentAffairs()
        } else {
            showMessage("Sorry!", "Please check your internet connection!") { finish() }
        }
    }

    override fun onBackPressed() {
        // In date mode, back restores the tab views and leaves date mode instead of closing the
        // screen.
        if (isDateSelected) {
            findViewById<RecyclerView>(R.id.current_affairs_home_list).visibility = View.GONE
            findViewById<LinearLayout>(R.id.current_affairs_list_date_layout).visibility = View.GONE
            findViewById<TabLayout>(R.id.current_affairs_tab_Layout).visibility = View.VISIBLE
            findViewById<ViewPager2>(R.id.current_affairs_viewpager).visibility = View.VISIBLE
            findViewById<TextView>(R.id.current_affairs_list_progress_text).visibility = View.GONE
            isDateSelected = false
        } else {
            super.onBackPressed()
        }
    }
}
