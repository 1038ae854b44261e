/*
 * Hosts a four-tab dictionary screen and makes sure the word data is on the device before the tabs
 * use it. On first use it downloads a zip when the device is online. parseJSON then loads the
 * English and Tamil word lists, marks the files as downloaded and recreates the activity. Later
 * launches load the lists and favourites behind a loading dialog. The isPaused and isParsePending
 * flags defer parsing until the activity resumes. isFloatingLayout tracks the floating menu, which
 * the search button shows and the back button or a menu tap hides.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.DictionaryWordActivity
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate
import com.sylanix.apps.tamil.tnpsc.dict.fragments.DictBrowseFragment
import com.sylanix.apps.tamil.tnpsc.dict.fragments.DictFavoritesFragment
import com.sylanix.apps.tamil.tnpsc.dict.fragments.DictSearchFragment
import com.sylanix.apps.tamil.tnpsc.dict.fragments.DictTodayFragment

class DictionaryActivity : AppCompatActivity(), WordDelegate {

    /**
     * Assigned only in the already-downloaded branch of onCreate, so any other use before that
     * assignment would throw.
     */
    private lateinit var progressBar: LoadingDialog

    /**
     * Set by onPause and cleared by onResume; the download callback reads it to decide whether to
     * parse now or later.
     */
    internal var isPaused = false

    /**
     * Set when a download finishes while paused; onResume clears it and runs parseJSON once.
     */
    private var isParsePending = false

    /**
     * True while the floating menu is visible, so the first back press closes the menu instead of
     * the screen.
     */
    private var isFloatingLayout: Boolean = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Assumes the manifest registers TnpscApplication as the application class; otherwise the cast
     * throws on first access.
     */
    private val app: TnpscApplication by lazy {
        application as TnpscApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dictionary_main)
        setStatusBarColor(R.color.actDictDark)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Without downloaded files there are two paths: download when online, or offer only a
        // message whose button closes the activity.
        if(!app.hasFilesDownloaded){
            if(app.isDeviceOnline()){
                runOnUiThread {

                    val message = getString(R.string.please_wait)
                    val headerMessage = "நாங்கள் தமிழ் மற்றும் ஆங்கிலம் அகராதி தரவுகளை பதிவிறக்கம் செய்கிறோம். தயவுசெய்து பதிவிறக்கம் முடியும் வரை காத்திருக்கவும்."

                    // The first lambda runs when the download completes; the second callback is
                    // empty here.
                    downloadZipFile("dictum.zip", "zip", 9256625, message, headerMessage, "https://files.example/dictionary/ta/data/dictum.zip", {
                        // If the activity is paused when the download completes, the data is
                        // loaded when it resumes.
                        if(!isPaused)
                            parseJSON()
                        else
                            isParsePending = true
                    }, {})
                }
            }
            else {
                val message = getString(R.string.check_internet_message)
                val buttonText = getString(R.string.try_again_message)
                showMessage(message, buttonText) {
                    finish()
                }
            }
        }
        else {
            progressBar = LoadingDialog(this)
            progressBar.show()
            val message = getString(R.string.please_wait_message)
            progressBar.setDialog(message,"தமிழ்-ஆங்கிலம் அகராதி தகவல்களை சரி பார்க்கிறோம், சற்று காத்திருக்கவும்.")
            // Posting lets onCreate finish first, so the dialog is set up before the lists load.
            // The loads still run on the main thread, because the handler uses the main looper.
            Handler(Looper.getMainLooper()).post {
                app.loadEnWordsData()
                app.loadTaWordsData()
                app.loadFavoritesAndHistory()
                runOnUiThread {
                    progressBar.dismiss()
                }
            }
        }

        if(!app.adsRemoved){
            val adBannerLayout: LinearLayout = findViewById(R.id.adBanner)
            showBanner(adBannerLayout)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this@DictionaryActivity)
        sendFirebaseEvent(firebaseAnalytics, "dictionary")

        val viewPager = findViewById<ViewPager2>(R.id.viewPagerMain)
        // Page order is Today, Browse, Search, Favourites. Any position above 2 yields the
        // favourites page, and the tab titles below must keep the same order.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 4
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> DictTodayFragment()
                    1 -> DictBrowseFragment()
                    2 -> DictSearchFragment()
                    else -> DictFavoritesFragment()
                }
            }
        }

        TabLayoutMediator(findViewById(R.id.tabLayout), viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "Today"
                1 -> "Browse"
                2 -> "Search"
                else -> "Favourites"
            }
        }.attach()

        // Shows the floating menu and raises the flag that onBackPressed checks.
        findViewById<ImageView>(R.id.btnSearchFAB).setOnClickListener {
            isFloatingLayout = true
            val floatButtonLayout = findViewById<ConstraintLayout>(R.id.floatButtonLayout)
            floatButtonLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Succeeds only if both lists are non-empty. For example, if the English list loads but the
     * Tamil list is empty, it shows the failure message instead of recreating. The downloaded flag
     * is set before recreate, so the next onCreate can see it.
     */
    internal fun parseJSON(){
        runOnUiThread {
            app.loadEnWordsData()
            app.loadTaWordsData()
            if(app.enWords.isNotEmpty() && app.taWords.isNotEmpty()) {
                app.setFilesDownloaded()
                // The tabs started before the word lists were loaded; open them again with the lists.
                recreate()
            } else
                downloadFailed()
        }
    }

    /**
     * The first back press with the menu open only hides the menu; otherwise the activity
     * finishes.
     */
    override fun onBackPressed() {
        if(isFloatingLayout){
            isFloatingLayout = false
            findViewById<ConstraintLayout>(R.id.floatButtonLayout).visibility = View.GONE
        }
        else {
            if(!app.adsRemoved) {
                finish()
                super.onBackPressed()
            } else {
                finish()
                super.onBackPressed()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * Finishes a parse that completed while paused, clearing the flag first so it runs only once.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        if(isParsePending){
            isParsePending = false
            parseJSON()
        }
    }

    /**
     * Shows the connection message; pressing its button finishes the activity.
     */
    private fun downloadFailed(){
        runOnUiThread {
            val message = getString(R.string.check_internet_message)
            val buttonText = getString(R.string.try_again_message)
            showMessage(message, buttonText) {
                finish()
            }
        }
    }

    /**
     * Called through WordDelegate; the word is passed to DictionaryWordActivity under the "WORD"
     * extra key.
     */
    override fun wordSelected(word: String) {
        Log.d("WHILOGS", "'$word' is selected")
        val searchIntent = Intent(this, DictionaryWordActivity::class.java)
        searchIntent.putExtra("WORD", word)
        startActivity(searchIntent)
    }

    /**
     * Hides the banner container rather than removing it, so the layout keeps the view.
     */
    private fun removeAdsBanner(){
        val linearLayout = findViewById<LinearLayout>(R.id.adBanner)
        linearLayout.visibility = View.GONE
    }


    /**
     * Every tap first closes the floating menu and shows the search button again, then acts on the
     * view id. An unmatched id does nothing more.
     */
    fun menuOptionOnClick(view: View){
        isFloatingLayout = false
        findViewById<ConstraintLayout>(R.id.floatButtonLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.btnSearchFAB).visibility = View.VISIBLE
        when (view.id){
            R.id.btnLaunchSearch -> {
                sendFirebaseEvent(firebaseAnalytics, "dictionary_search")
                // Scrolls smoothly to index 2, the Search page in the adapter above.
                findViewById<ViewPager2>(R.id.viewPagerMain).setCurrentItem(2, true)
            }
            R.id.btnLaunchFaceBook -> {
                // Opens the page in the installed app only when that package exists and is
                // enabled. A missing package throws NameNotFoundException, and both that case and
                // a disabled app fall back to the web address.
                val intent = try {
                    // Look up the Facebook app
                    val applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0)
                    // Check if the Facebook app is enabled
                    if (applicationInfo.enabled) {
                        Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://social.example/page"))
                    }
                    else {
                        // The Facebook application exists but is disabled
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/page"))
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // Facebook application not found
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/page"))
                }
                startActivity(intent)
            }
            R.id.btnLaunchMail -> {
                mailNow()
            }
            R.id.btnLaunchRateUs -> {
                openPlayStore(packageName)
            }
            R.id.btnLaunchPlayStore -> {
                startActivity(Intent(this, PromotionalActivity::class.java))
            }
        }
    }


    /**
     * Only closes the floating menu and restores the search button; the view argument is not read.
     */
    fun showMenuOptions(view: View){
        isFloatingLayout = false
        findViewById<ConstraintLayout>(R.id.floatButtonLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.btnSearchFAB).visibility = View.VISIBLE

    }
}
