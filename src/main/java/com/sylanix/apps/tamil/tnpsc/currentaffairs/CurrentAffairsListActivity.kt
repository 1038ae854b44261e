/*
 * Shows a paged list of current affairs articles for one category, or the user's stored
 * favourites, and opens a detail screen when an item is clicked. In the default mode onCreate
 * builds the adapter over articlesList and calls fetchArticles. Near the end of the list, the
 * scroll listener appends a null loading row and fetches the next page. The response handler
 * removes that row, appends the parsed items and calls articlesLoaded to notify the adapter.
 * isLoading, isPaused and isFetchPending coordinate these calls, and each return from the detail
 * screen is counted and may show a preloaded interstitial ad.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.arguments
import com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate.CurrentAffairsDelegate
import com.sylanix.apps.tamil.tnpsc.currentaffairs.models.CurrentAffairsData
import com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter
import com.sylanix.apps.tamil.tnpsc.defaultIfNotFound
import com.sylanix.apps.tamil.tnpsc.adIdInterstitial
import com.sylanix.apps.tamil.tnpsc.getContentIndex
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.log
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor
import com.sylanix.apps.tamil.tnpsc.showMessage
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the adapter's CurrentAffairsDelegate, so item clicks come back through
 * currentAffairsClicked.
 */
class CurrentAffairsListActivity : AppCompatActivity(), CurrentAffairsDelegate {
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Backs the adapter directly, so each add or remove here is followed by the matching notify
     * call.
     */
    private val articlesList = ArrayList<CurrentAffairsData?>()
    /**
     * Ids of loaded articles in load order, passed whole to the detail screen; favourites mode
     * never fills it.
     */
    private val currentAffairsIdList = ArrayList<Int>()
    private var isLoading: Boolean = false
    private lateinit var currentAffairsAdapter: CurrentAffairsAdapter
    private val app: TnpscApplication by lazy { this.application as TnpscApplication }
    private val loadInterstitialAd = 1001
    private var isPaused: Boolean = false
    /**
     * Set when a response arrives while paused, so onResume can ask for the same page again.
     */
    private var isFetchPending = false
    /**
     * Total reported by the server; it stays 0 until the first page, which is how articlesLoaded
     * tells the first page from later ones.
     */
    private var totalArticles = 0
    /**
     * Page size sent as the paging limit.
     */
    private val limitArticles = 10
    /**
     * Local copy of the application's return counter, incremented here and written back after
     * returns from the detail screen.
     */
    private var activityOpenCount = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Picks the mode from the FAVOURITES extra: favourites are shown in one adapter with no
     * paging, while the default mode starts empty and fetches the first page. Ads are prepared
     * only when the user has not removed them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_articles_list)
        setStatusBarColor(R.color.currentAffairs);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        activityOpenCount = app.getActivityOpenCount()

        if(!app.adsRemoved)
        prepareAdMobInterstitial()

        val favourites = intent.getBooleanExtra("FAVOURITES", false)

        if (favourites) {
            app.loadFavouriteCurrentAffairs()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE
            // An empty favourites set and a set whose entries all have no text both lead to the
            // same message, and closing it finishes the activity.
            if(app.favoriteCurrentAffairs.isNotEmpty()) {
                val json = convertFavouritesToJSON()
                log("${json.size}")
                if(json.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter = CurrentAffairsAdapter(json, this, this)
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                }
                else {
                    showMessage("Sorry!", "No Favourites added"){
                        finish()
                    }
                }
            }
            else {
                showMessage("Sorry!", "No Favourites added") {
                    finish()
                }
            }
        }
        else {
            // A new instance always starts with an empty list, so the adapter, recycler view and
            // first fetch are set up here.
            if(articlesList.size == 0) {
                currentAffairsAdapter = CurrentAffairsAdapter(articlesList, this, this)
                prepareRecyclerView()
                fetchArticles()
            }
        }
    }

    /**
     * Rebuilds CurrentAffairsData from each non-empty favourite by splitting on "~~". An entry
     * needs at least six parts and a numeric second part, or indexing or toInt throws.
     */
    private fun convertFavouritesToJSON(): ArrayList<CurrentAffairsData> {
        val list = ArrayList<CurrentAffairsData>()
        for (i in 0 until app.favoriteCurrentAffairs.size) {
            if(app.favoriteCurrentAffairs.elementAt(i).length > 0) {
                // Stored favourite: review_title~~id~~title~~short_desc~~thumbnail~~review_month
                val values = app.favoriteCurrentAffairs.elementAt(i).split("~~")
                list.add(
                    CurrentAffairsData(
                        recordId = values[1].toInt(),
                        title = values[2],
                        description = values[3],
                        imgURL = values[4],
                        date = values[5],
                        tabTitle = values[0]
                    )
                )
            }
        }
        return list
    }

    /**
     * Attaches currentAffairsAdapter and a paging scroll listener; the view stays invisible until
     * articlesLoaded handles the first page.
     */
    private fun prepareRecyclerView(){
        val linearManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.articles_home_list).apply {
            setHasFixedSize(true)
            visibility = View.INVISIBLE
            layoutManager = linearManager
            adapter = currentAffairsAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Paging goes on only while fewer items are held than the server total. Before
                    // the first page the total is 0, so scrolling cannot fetch. With 30 items, a
                    // last visible position of 25 gives 25 + 5 >= 30, so the next page is asked
                    // for five rows before the end.
                    if (articlesList.size < totalArticles) {
                        if (linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount) {
                            // This stops repeated scroll events from adding more loading rows or
                            // starting overlapping requests. The flag is cleared in
                            // articlesLoaded, or once the message of a page not loaded is read.
                            if (!isLoading) {
                                isLoading = true
                                // a null entry stands for the loading row at the end of the list
                                articlesList.add(null)
                                currentAffairsAdapter.notifyItemInserted(articlesList.size - 1)
                                fetchArticles()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds a paging request from the current offset and category, posts it, and on success
     * appends the returned items; offline it only shows a message.
     */
    private fun fetchArticles() {
        if (app.isDeviceOnline()) {
            // The loading row is not an article, so it is left out of the offset: 10 articles plus
            // the null row give offset 10, not 11.
            val offset =
                if (articlesList.contains(null)) articlesList.size - 1
                else articlesList.size

            val requestJSON = JSONObject()
            requestJSON.put(
                "paging",
                JSONObject().arguments(
                    mapOf("offset" to offset, "limit" to limitArticles)
                )
            )
            val filter = JSONObject()
            val tagIds = JSONArray()
            // The category defaults to 1 when the extra is missing, and it is sent as a
            // one-element tag_id array.
            val categoryId = intent.getIntExtra("CATEGORY_ID", 1)
            tagIds.put(categoryId)
            filter.put("tag_id", tagIds)
            requestJSON.put("filter", filter)

            httpPostJSON("https://api.currentaffairs.example/affairs/list", requestJSON) { success, code, response, _ ->
                if (!isPaused) {
                    if(success && code == 200 && response != null) {
                        // The loading row is removed first so that start below is where new
                        // articles begin; after removeAt, size equals the removed row's old
                        // position, which is what notifyItemRemoved needs.
                        if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                            articlesList.removeAt(articlesList.size - 1)
                            currentAffairsAdapter.notifyItemRemoved(articlesList.size )
                        }

                        val start = articlesList.size
                        val data = response.getJSONArray("affairs")
                        for (index in 0 until data.length()) {
                            val articleData = data.getJSONObject(index)
                            val contentArray = articleData.getJSONArray("content")
                            val contentIndex = getContentIndex(contentArray, "date_on")
                            // Articles whose content array has no date_on entry are skipped, and
                            // their ids are not recorded, so a page can add fewer items than the
                            // server sent.
                            if(contentIndex != null) {
                                articlesList.add(
                                    CurrentAffairsData(
                                        recordId = articleData.getInt("id"),
                                        title = articleData.getString("title"),
                                        description = articleData.getString("short_desc"),
                                        imgURL = articleData.getString("thumbnail_url"),
                                        date = articleData.getJSONArray("content").getJSONObject(contentIndex).getString("date_on")
                                    )
                                )
                                currentAffairsIdList.add(articleData.getInt("id"))
                            }
                        }

                        // A missing total becomes 0, and then articlesList.size < totalArticles
                        // never holds, so paging stops.
                        val total = response.defaultIfNotFound("total", 0) as Int
                        articlesLoaded(total, start)
                        // The check looks only at this response, so an empty later page also
                        // closes the screen.
                        if(data.length() == 0) {
                            showMessage("Sorry", "No Articles Found") {
                                finish()
                            }
                        }
                    } else {
                        // The loading row goes, and once the message is read a scroll asks again; a
                        // failed first page leaves nothing to scroll, so the screen closes.
                        if (articlesList.remove(null)) currentAffairsAdapter.notifyItemRemoved(articlesList.size)
                        showMessage("Sorry", "Please try again later") {
                            isLoading = false
                            if (articlesList.isEmpty()) finish()
                        }
                    }
                } else {
                    // The page is asked for again on resume.
                    isFetchPending = true
                }
            }
        } else {
            // Offline, any loading row is dropped at once; isLoading is cleared only after the
            // message is read, so scrolling cannot retry behind the dialog.
            if (articlesList.remove(null)) currentAffairsAdapter.notifyItemRemoved(articlesList.size)
            showMessage("Sorry!", "Please check your internet connection!"){
                isLoading = false
                if (articlesList.isEmpty()) finish()
            }
        }
    }

    /**
     * Clears isLoading and notifies the adapter. The first page reveals the list and refreshes
     * everything, while later pages insert only the new range: start 10 with size 20 inserts rows
     * 10 to 19.
     */
    private fun articlesLoaded(total: Int, start: Int) {
        isLoading = false
        if (totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
            currentAffairsAdapter.notifyDataSetChanged()
        } else {
            currentAffairsAdapter.notifyItemRangeInserted(start, articlesList.size - start)
        }
        // Stored last so that the check above still sees the value from before this page.
        totalArticles = total
    }

    /**
     * Runs on each return from the detail screen. The loading view covers the list until the ad
     * decision is made, and with ads removed it is hidden at once.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val activityCount = app.getActivityOpenCount()
            showLoadingView()
            if(app.adsRemoved) {
                hideLoadingView()
            }
            else {
                // an interstitial is shown on every fourth return
                if (activityCount % 4 == 0) {
                    if (interstitialAdMob != null) {
                        setCallBack()
                        interstitialAdMob?.show(this)
                        activityOpenCount += 1
                        app.setActivityOpenCount(activityOpenCount)
                    } else {
                        hideLoadingView()
                    }
                } else {
                    hideLoadingView()
                    activityOpenCount += 1
                    app.setActivityOpenCount(activityOpenCount)
                }
            }
        }

    /**
     * Passes the clicked id, its adapter position and the whole id list, and launches through the
     * result launcher so the return is handled above; in favourites mode the id list is empty.
     */
    override fun currentAffairsClicked(id: Int, position: Int) {
        val intent = Intent(this, CurrentAffairsViewActivity::class.java)
        intent.putExtra("CURRENT_AFFAIR_ID", id)
        intent.putExtra("CURRENT_AFFAIR_JSON", currentAffairsIdList)
        intent.putExtra("CURRENT_POSITION", position)
        startActivityForResult.launch(intent)
    }

    override fun onPause() {
        super.onPause()
        // From here on, fetch responses are deferred rather than applied.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // The flag is cleared before fetching so that a single deferred response leads to a single
        // new request.
        if (isFetchPending) {
            isFetchPending = false
            fetchArticles()
        }
    }

    /**
     * Reverses showLoadingView, which covers the list while the ad decision is pending.
     */
    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.GONE
    }

    /**
     * Loads one interstitial asynchronously into interstitialAdMob. A failed load leaves it null,
     * so the next fourth return skips the ad.
     */
    private fun prepareAdMobInterstitial() {
        log("PREPARE ADS")
        val request = AdRequest.Builder().build()

        InterstitialAd.load(this, adIdInterstitial, request, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                interstitialAdMob = null
                hideLoadingView()
            }

            override fun onAdLoaded(interstitialAdLoaded: InterstitialAd) {
                log("Ad was loaded.")
                interstitialAdMob = interstitialAdLoaded
            }
        })
    }

    /**
     * Attaches callbacks before show. The field is cleared once the ad is displayed, and a fresh
     * ad is loaded after dismissal, so a later fourth return has one ready.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    hideLoadingView()
                    prepareAdMobInterstitial()
                    hideLoadingView()
                }

                // If showing fails, the field keeps the same ad and no new load starts.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    hideLoadingView()
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAdMob = null
                }
            }
    }
}
