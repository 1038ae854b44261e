/*
 * Shows a list of articles, either the user's saved favourites rebuilt from stored strings or
 * pages fetched from a remote list endpoint. Remote pages use offset and limit paging, with a
 * filter chosen from the launching intent's TYPE extra. Scrolling near the end adds a null footer
 * and requests the next page. The response callback removes the footer, appends the items and
 * notifies the adapter through articlesLoaded. isPaused and isFetchPending hold back responses
 * that arrive while paused, so the page is requested again in onResume. Tapping an article opens
 * an article view for a result, and a shared open counter in the application decides when a
 * preloaded AdMob interstitial is shown on return.
 */
package com.sylanix.apps.tamil.tnpsc.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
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
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.adIdInterstitial
import com.sylanix.apps.tamil.tnpsc.arguments
import com.sylanix.apps.tamil.tnpsc.defaultIfNotFound
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.IsAdmobPriority
import com.sylanix.apps.tamil.tnpsc.IsAdsFallback
import com.sylanix.apps.tamil.tnpsc.showMessage
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.tnpsc.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.articles.views.ArticlesHomeAdapter
import org.json.JSONArray
import org.json.JSONObject

class ArticlesListActivity : AppCompatActivity(), ArticleHomeDelegate, MediaPlayerDelegate {

    private val app by lazy { application as TnpscApplication }

    /**
     * A returned result with this code starts the interstitial check in the launcher callback, and
     * this activity returns the same code to its own caller when back is pressed.
     */
    private val loadInterstitialAd = 1001

    /**
     * Sent as the limit of every page request, so at most this many articles are asked for at a
     * time.
     */
    private val limitArticles = 10

    /**
     * Loaded articles in display order; while a page is in flight a trailing null stands for the
     * loading footer, so offsets and inserted ranges must leave it out.
     */
    private var articlesList: MutableList<ArticlesData?>  = mutableListOf<ArticlesData?>()
    /**
     * Keeps the scroll listener from starting a second request while one is pending; it is cleared
     * in articlesLoaded or when the failure message is dismissed.
     */
    private var isLoading = false
    /**
     * Server-reported total, 0 until the first page arrives; articlesLoaded treats 0 as the first
     * page, and paging stops once the list reaches this size.
     */
    private var totalArticles = 0

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var articlesAdapter: ArticlesHomeAdapter
    private var isPaused = false
    /**
     * Set when a response arrives while paused, so onResume repeats the fetch instead of losing
     * the page.
     */
    private var isFetchPending = false
    /**
     * Local copy of the counter stored by the application; it is incremented and written back
     * after each qualifying return from an article.
     */
    private var activityOpenCount = 0

    /*AdMob*/
    private var interstitialAdMob: InterstitialAd? = null

    /**
     * The count is read from the application before any increment; for example, a stored 8 gives 8
     * % 4 == 0, so a loaded ad is shown and 9 is stored. If no ad is loaded, the count stays at 8
     * and the next return tries again.
     */
    private val startActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val activityCount: Int = app.getArticleActivityOpenCount()
        if (result.resultCode == loadInterstitialAd) {
            // The list stays hidden behind the loading layout until an ad callback or one of the
            // branches below hides the layout again.
            showLoadingView()
            if (app.adsRemoved) {
                hideLoadingView()
            } else {
                // an interstitial is shown on every fourth return from an article
                if (activityCount % 4 == 0) {
                    if (interstitialAdMob != null) {
                        setCallBack()
                        interstitialAdMob?.show(this)
                        // The counter advances only after show is called, so a missing ad does not
                        // use up the turn.
                        app.setArticleActivityOpenCount(++activityOpenCount)
                    } else {
                        hideLoadingView()
                    }
                } else {
                    hideLoadingView()
                    app.setArticleActivityOpenCount(++activityOpenCount)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_articles_list)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Reading the stored count here lets increments continue from the value kept across
        // screens.
        activityOpenCount = app.getArticleActivityOpenCount()
        // The ad is loaded up front so it is ready at the first qualifying return.
        if (!app.adsRemoved) prepareInterstitialAds()

        // The favourites path never sets articlesAdapter or the scroll listener, so it shows one
        // fixed list with no paging.
        if (intent.getBooleanExtra("FAVOURITES", false)) {
            app.loadFavouriteArticles()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE
            if (app.favoriteArticles.isNotEmpty()) {
                val favouriteArticles = convertFavouritesToJSON()
                // The result can be empty even when the set is not, because blank entries are
                // skipped during conversion.
                if (favouriteArticles.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter = ArticlesHomeAdapter(
                        app, favouriteArticles, this, this, this)
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                } else {
                    runOnUiThread {
                        this.showMessage("Sorry!", "No Favourites added") {
                            finish()
                        }
                    }
                }
            } else {
                runOnUiThread {
                    this.showMessage("Sorry!", "No Favourites added") {
                        finish()
                    }
                }
            }
        } else if (articlesList.size == 0) {
            articlesAdapter = ArticlesHomeAdapter(app, articlesList, this, this, this)
            prepareRecyclerView()
            fetchArticles()
        }
    }

    // favourites are stored as "id~~title~~short_desc~~thumbnail_url"
    private fun convertFavouritesToJSON(): List<ArticlesData> {
        val output = mutableListOf<ArticlesData>()
        val favourites = app.favoriteArticles
        for (i in 0 until favourites.size) {
            if (favourites.elementAt(i).isNotEmpty()) {
                val favouriteItem = favourites.elementAt(i).split("~~")
                val item = JSONObject()
                item.put("id", favouriteItem[0].toInt())
                item.put("title", favouriteItem[1])
                item.put("short_desc", favouriteItem[2])
                item.put("thumbnail_url", favouriteItem[3])
                // If ArticleType.of returns null, the entry is skipped rather than added.
                ArticleType.of(ArticleType.Type11.value)?.let {
                    val articleData = ArticlesData(it)
                    articleData.data = item
                    output.add(articleData)
                }
            }
        }
        return output
    }

    private fun prepareRecyclerView() {
        val linearManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.articles_home_list).apply {
            setHasFixedSize(true)
            // The list starts invisible and articlesLoaded reveals it once the first page is in.
            visibility = View.INVISIBLE
            layoutManager = linearManager
            adapter = articlesAdapter
        }

        findViewById<RecyclerView>(R.id.articles_home_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (articlesList.size < totalArticles) {
                    // Paging starts within five items of the end; for example, with 10 items
                    // loaded and 25 in total, a last visible index of 5 gives 5 + 5 >= 10, so the
                    // next page is fetched.
                    if (linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount) {
                        if (!isLoading) {
                            isLoading = true
                            // null entry acts as the loading footer
                            articlesList.add(null)
                            articlesAdapter.notifyItemInserted(articlesList.size - 1)
                            fetchArticles()
                        }
                    }
                }
            }
        })
    }

    private fun fetchArticles() {
        if (app.isDeviceOnline()) {
            // The footer is not counted in the offset; for example, 10 articles plus the footer
            // give a size of 11 and an offset of 10.
            val start = if (articlesList.contains(null)) articlesList.size - 1 else articlesList.size
            val requestJson = JSONObject()
            val pagingJson = JSONObject()
            requestJson.put("paging", pagingJson.arguments(mapOf("offset" to start, "limit" to limitArticles)))
            val filterJson = JSONObject()
            val filterItems = JSONArray()
            // The filter depends on the type: Type6 sends tag_id, Type7, Type13 and Type14 send
            // category_id, Type8 sends the search keyword, and Type9 sends author_id. Any other
            // type sends paging only.
            val contentType = intent.getIntExtra("TYPE", 6)
            if (contentType == ArticleType.Type6.value) {
                filterItems.put(intent.getIntExtra("CATEGORY_ID", 1))
                filterJson.put("tag_id", filterItems)
                requestJson.put("filter", filterJson)
            } else if (contentType == ArticleType.Type7.value || contentType == ArticleType.Type13.value || contentType == ArticleType.Type14.value) {
                filterItems.put(intent.getIntExtra("CATEGORY_ID", 1))
                filterJson.put("category_id", filterItems)
                requestJson.put("filter", filterJson)
            } else if (contentType == ArticleType.Type8.value) {
                filterJson.put("search", intent.getStringExtra("KEYWORD"))
                requestJson.put("filter", filterJson)
            } else if (contentType == ArticleType.Type9.value) {
                filterJson.put("author_id", intent.getIntExtra("AUTHOR_ID", 4))
                requestJson.put("filter", filterJson)
            }
            httpPostJSON("https://api.articles-host.example/articles/list", requestJson) { isSuccess, code, responseJSON, _ ->
                if (!isPaused) {
                    if (isSuccess && code == 200) {
                        responseJSON?.let { json ->
                            if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                                articlesList.removeAt(articlesList.size - 1)
                                articlesAdapter.notifyItemRemoved(articlesList.size)
                            }
                            // Records where the new items begin, so articlesLoaded can announce
                            // exactly that range.
                            val start = articlesList.size
                            val articles: JSONArray = json.getJSONArray("articles")
                            for (i in 0 until articles.length()) {
                                val article = articles.getJSONObject(i)
                                ArticleType.of(ArticleType.Type11.value)?.let {
                                    val articleData: ArticlesData = ArticlesData(it)
                                    articleData.data = article;
                                    articlesList.add(articleData)
                                }
                            }
                            // total is cast to Int, and the cast throws if the JSON holds another
                            // number type.
                            articlesLoaded(json.defaultIfNotFound("total", 0) as Int, start)
                            // A page with no articles, even a later one, shows the message and
                            // closes the screen.
                            if (articles.length() == 0) {
                                runOnUiThread {
                                    this.showMessage("Sorry", "No Articles Found") {
                                        finish()
                                    }
                                }
                            }
                        }
                    } else {
                        // The footer goes, and once the message is read a scroll asks again; a failed
                        // first page leaves nothing to scroll, so the screen closes as when offline.
                        if (articlesList.remove(null)) articlesAdapter.notifyItemRemoved(articlesList.size)
                        showMessage("Sorry", "Please Check your internet connection and try again") {
                            isLoading = false
                            if (articlesList.isEmpty()) finish()
                        }
                    }
                } else {
                    // The page is asked for again on resume.
                    isFetchPending = true
                }
            }
        } else if (!isPaused) {
            showMessage("Sorry", "Please Check your internet connection and try again") {
                finish()
            }
        }
    }

    private fun articlesLoaded(maxArticles: Int, start: Int) {
        isLoading = false
        // The first page uses notifyDataSetChanged because the list was empty and hidden; later
        // pages insert only their range, for example start 10 and size 20 insert 10 rows at 10.
        // totalArticles is set afterwards, so this check still sees the earlier value.
        if (totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            articlesAdapter.notifyItemRangeInserted(start, articlesList.size - start)
        }
        totalArticles = maxArticles
    }

    override fun articleClicked(contentID: Int, searchString: String, contentType: ArticleType) {
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", contentID)
        // Launching through the registered launcher routes the article view's result to the
        // callback above.
        startActivityForResult.launch(intent)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        if (isFetchPending) {
            // The flag is cleared before fetching so that a pause during this request can set it
            // again.
            isFetchPending = false
            fetchArticles()
        }
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {
    }

    override fun onBackPressed() {
        val returnIntent: Intent = Intent()
        // The caller receives the same code, so it runs its own interstitial check on return.
        setResult(loadInterstitialAd, returnIntent)
        finish()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.GONE
    }

    private fun prepareInterstitialAds() {
        // Ads are loaded only when IsAdmobPriority is true; otherwise interstitialAdMob stays null
        // and every return just hides the loading view.
        if (IsAdmobPriority) prepareAdMobInterstitial()
    }

    private fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object: InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAdMob = interstitialAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAdMob = null
                // The loading view is hidden on a load failure unless IsAdsFallback and
                // IsAdmobPriority are both set.
                if (!(IsAdsFallback && IsAdmobPriority)) {
                    hideLoadingView()
                }
            }
        })
    }

    private fun setCallBack() {
        if (interstitialAdMob != null) {
            interstitialAdMob!!.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        hideLoadingView()
                        // Loading the next ad after dismissal gives a later qualifying return a
                        // fresh ad.
                        prepareInterstitialAds()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        hideLoadingView()
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Clearing the reference once the ad is on screen stops the same ad from
                        // being shown twice; the replacement comes from the reload after
                        // dismissal.
                        interstitialAdMob = null
                    }
                }
        }
    }
}
