/*
 * Hosts a seven-tab pager of article fragments and decides when to show an interstitial ad between
 * article screens. onCreate resets the stored open count, starts loading an ad unless ads are
 * removed, and either builds the pager through showArticles or, for a notification launch,
 * forwards to a list or article screen through startActivityForResult. When that child screen
 * returns, showArticleAd uses the result code and the app's stored open count to show the ad on
 * every fourth qualifying return. isLaunchFromNotification is shared state: while it is true, the
 * pager is still waiting to be built, and showArticles clears it so the pager is built once.
 * loadingVisibility switches between the loading and banner layouts and builds the pager only when
 * asked to.
 */
package com.sylanix.apps.tamil.tnpsc.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.adIdInterstitial
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesAuthorsFragment
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesCategoriesFragment
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesHomeFragment
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesLatestFragment
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesTagsFragment
import com.sylanix.apps.tamil.tnpsc.articles.fragments.ArticlesTrendingFragment
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.dialog.SearchDialog
import com.sylanix.apps.tamil.tnpsc.IsAdmobPriority
import com.sylanix.apps.tamil.tnpsc.IsAdsFallback
import com.sylanix.apps.tamil.tnpsc.showMessage
import com.sylanix.tamil.apps.beauty.tips.articles.fragments.ArticlesFavouritesFragment
import org.json.JSONObject

class ArticlesHomeActivity : AppCompatActivity() {

    // Landing page for articles
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var articles : List<ArticlesData> = arrayListOf()
    private val app : TnpscApplication by lazy {application as TnpscApplication}
    private var activityOpenCount = 0
    private val loadInterstitialAd = 1001
    private var interstitialAdMob : InterstitialAd? = null
    private var isLaunchFromNotification: Boolean = false
    /**
     * Set by onPause and onResume; true while the activity is in the background.
     */
    var isPaused: Boolean = false
    private var newArticles : List<ArticlesData> = arrayListOf()
    private var favouriteArticles : List<ArticlesData> = arrayListOf()
    /**
     * Order must match the positions in createFragment, since TabLayoutMediator labels tab n with
     * entry n.
     */
    var articleTitles =
        arrayOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags");

    /**
     * Runs when any screen launched through startActivityForResult returns.
     */
    fun showArticleAd(result: ActivityResult) {
        // Read from the app before any increment, so it is the count as of this return.
        val articleActivityOpenCount = app.getArticleActivityOpenCount()
        // Only a return that carries loadInterstitialAd goes through the ad logic and advances
        // the open count; any other result code only builds the pager if this screen was opened
        // from a notification.
        if (result.resultCode == loadInterstitialAd) {
            loadingVisibility(true, false)

            if (app.adsRemoved) {
                loadingVisibility(false, true)
                if (isLaunchFromNotification) {
                    showArticles()
                }
            } else if (articleActivityOpenCount % 4 == 0) {

                if (interstitialAdMob != null) {
                    setCallBack()
                    interstitialAdMob?.show(this)
                    // The count is advanced only when the ad is actually shown. If no ad is
                    // loaded, the count stays on a multiple of four, so the next return tries
                    // again.
                    activityOpenCount++;
                    app.setArticleActivityOpenCount(activityOpenCount)
                } else {
                    loadingVisibility(false, true)
                    if (isLaunchFromNotification) {
                        showArticles()
                    }
                }
            } else {
                loadingVisibility(false, true)
                activityOpenCount++;
                app.setArticleActivityOpenCount(activityOpenCount)
                if (isLaunchFromNotification) {
                    showArticles()
                }
            }
        } else {
            if (isLaunchFromNotification) {
                showArticles()
            }
        }
    }

    /**
     * Registered in a property initializer, during construction, because the Activity Result API
     * requires registration before the activity is started.
     */
    val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ::showArticleAd
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_home)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Writes 0 into the app each time this activity is created, so the every-fourth schedule
        // restarts and the first qualifying return can show an ad.
        app.setArticleActivityOpenCount(activityOpenCount)

        if (!app.adsRemoved) {
            prepareInterstitialAds()
        }

        if (!app.isArticleSeen()) {
            app.setArticleSeen()
        }
        app.setArticleViewed(false)

        isLaunchFromNotification = intent.getBooleanExtra("IS_NOTIFICATION", false)

        app.loadFavouriteArticles()

        // Convert favourite items to JSON
        favouriteArticles = convertFavouritesToJSON()

        // For a notification launch the pager is not built here. It is built later by
        // showArticleAd or by an ad callback once the forwarded screen returns.
        if (isLaunchFromNotification) {
            val articleType = intent.getIntExtra("TYPE", -1)

            // Types 6 and 7 pass a category id, and type 8 passes a keyword. Any other type,
            // including the default -1, opens a single article, defaulting to id 1.
            if (articleType == ArticleType.Type6.value || articleType == ArticleType.Type7.value || articleType == ArticleType.Type8.value) {
                val intent = Intent(this, ArticlesListActivity::class.java)
                // Load articles by type
                if (articleType == ArticleType.Type6.value || articleType == ArticleType.Type7.value) {
                    // The local intent shadows the activity's intent property, so getIntent() is
                    // used to read the incoming extras.
                    intent.putExtra("CATEGORY_ID", getIntent().getIntExtra("CATEGORY_ID", 1))
                } else {
                    intent.putExtra("KEYWORD", getIntent().getStringExtra("KEYWORD"))
                }
                intent.putExtra("TYPE", articleType)
                intent.putExtra("IS_NOTIFICATION", true)
                startActivityForResult.launch(intent)
            }
            // Load given article id
            else {
                val intent = Intent(this, ArticleViewActivity::class.java)
                intent.putExtra("ARTICLE_ID", getIntent().getIntExtra("ARTICLE_ID", 1))
                startActivityForResult.launch(intent)
            }

        } else {
            showArticles()
        }

        //Search Button
        findViewById<ImageView>(R.id.article_home_search_btn).setOnClickListener {
            //Show Dialog
            val dialog = SearchDialog(this)
            dialog.show()
            // A search opens the list screen as a type-8 keyword list. Its return also goes
            // through showArticleAd.
            dialog.setDialog { searchKeyword ->
                var intent = Intent(this, ArticlesListActivity::class.java)
                intent.putExtra("KEYWORD", searchKeyword)
                intent.putExtra("TYPE", ArticleType.Type8.value)
                startActivityForResult.launch(intent)
            }
        }
    }

    /**
     * Clears the notification flag first, so later returns and ad callbacks do not build the pager
     * again.
     */
    private fun showArticles() {
        isLaunchFromNotification = false

        // Check whether the device is online or not
        if (app.isDeviceOnline()) {
            // Hides the loading layout and, because isFromArticle defaults to false, builds the
            // pager.
            loadingVisibility(false)
        } else {
            // Offline: tell the user and close the screen
            showMessage(
                "Sorry!",
                "Please check your internet connection!"
            ) { finish() }
        }
    }


    private fun showArticlesViewPager() {
        // Called on the main thread, runOnUiThread runs this block at once, so the adapter is set
        // before TabLayoutMediator.attach below, which needs an adapter.
        runOnUiThread {
            findViewById<ViewPager2>(R.id.articles_home_view_pager).setAdapter(
                object : FragmentStateAdapter(this) {
                    override fun getItemCount(): Int {
                        return articleTitles.size
                    }

                    override fun createFragment(position: Int): Fragment {
                        when (position) {
                            0 -> return ArticlesHomeFragment()
                            1 -> return ArticlesTrendingFragment()
                            2 -> return ArticlesLatestFragment()
                            3 -> return ArticlesFavouritesFragment()
                            4 -> return ArticlesCategoriesFragment()
                            5 -> return ArticlesAuthorsFragment()
                            6 -> return ArticlesTagsFragment()
                        }
                        // Reached only for positions outside 0–6, which getItemCount does not
                        // produce while articleTitles has seven entries.
                        return ArticlesFavouritesFragment()
                    }
                })
        }

        TabLayoutMediator(
            findViewById(R.id.article_home_tab_layout),
            findViewById(R.id.articles_home_view_pager)
        ) { tab, position ->
            tab.text = articleTitles[position]
        }.attach()
    }

    /**
     * The loading and banner layouts are always toggled opposite each other. Callers returning
     * from an article or an ad pass isFromArticle = true to hide the loading layout without
     * rebuilding the pager. Each call with (false, false) attaches a new adapter and mediator.
     */
    private fun loadingVisibility(isVisibility: Boolean, isFromArticle: Boolean = false) {
        findViewById<RelativeLayout>(R.id.article_home_loading_layout).visibility =
            if (isVisibility) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.article_home_banner_layout).visibility =
            if (isVisibility) View.GONE else View.VISIBLE
        if (!isVisibility && !isFromArticle) {
            showArticlesViewPager()
        }
    }

    private fun prepareInterstitialAds() {
        prepareAdMobInterstitial()
    }


    /**
     * Loads asynchronously. interstitialAdMob stays null until onAdLoaded, so a return that
     * arrives earlier skips the ad.
     */
    private fun prepareAdMobInterstitial() {
        var adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    interstitialAdMob = interstitialAd
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAdMob = null
                    // The loading layout is hidden here unless both IsAdsFallback and
                    // IsAdmobPriority are true.
                    if (!IsAdsFallback || !IsAdmobPriority) {
                        //Ads Fallback is false or Admob is not first priority for ads
                        loadingVisibility(false, true)
                    }
                }
            })
    }

    /**
     * Must be set before show(), which showArticleAd calls right after this.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                // Hides the loading layout, then starts loading the next ad, because the shown ad
                // was cleared in onAdShowedFullScreenContent. It builds the pager if a
                // notification launch was still waiting for it.
                override fun onAdDismissedFullScreenContent() {
                    loadingVisibility(false, true)
                    prepareInterstitialAds()
                    if (isLaunchFromNotification) {
                        showArticles()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    loadingVisibility(false, true)
                    if (isLaunchFromNotification) {
                        showArticles()
                    }
                }

                // Dropping the reference keeps an already shown interstitial from being shown
                // again. interstitialAdMob stays null until the reload started on dismissal
                // succeeds.
                override fun onAdShowedFullScreenContent() {
                    interstitialAdMob = null
                }
            }
    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Reports loadInterstitialAd to whichever activity launched this one.
        setResult(loadInterstitialAd, intent)
        finish()
        super.onBackPressed()
    }

    /**
     * Each non-empty entry in app.favoriteArticles is split on "~~" into id, title, short
     * description and thumbnail URL. For example, "12~~Title~~Desc~~url" gives id 12. An entry
     * with fewer than four parts throws IndexOutOfBoundsException, and a non-numeric id throws
     * NumberFormatException.
     */
    private fun convertFavouritesToJSON() : List<ArticlesData> {
        var favouriteArticles : MutableList<ArticlesData> = ArrayList<ArticlesData>()

        for(i in 0 until app.favoriteArticles.size) {
            val articleString = app.favoriteArticles.elementAt(i)
            if (!articleString.isEmpty()) {
                val articles = articleString.split("~~")
                val jsonObj = JSONObject()
                jsonObj.put("id", articles[0].toInt())
                jsonObj.put("title", articles[1])
                jsonObj.put("short_desc", articles[2])
                jsonObj.put("thumbnail_url", articles[3])
                // Every favourite gets the Type11 article type. An entry is added only when
                // ArticleType.of returns a non-null type.
                var articleType = ArticleType.of(ArticleType.Type11.value)
                if (articleType != null) {
                    var articleObj = ArticlesData(articleType)
                    articleObj.data = jsonObj
                    favouriteArticles.add(articleObj)
                }
            }
        }
        return favouriteArticles
    }

}
