/*
 * Runs the app's home screen: it routes launch and notification extras to the right screen, builds
 * the top banner pager from built-in entries plus server data, and sends menu and banner taps to
 * the matching activities. Most child screens open through startActivityForResult, whose callback
 * either counts returns and may show an interstitial when the count is a multiple of four, or, for
 * RESULT_OK, treats the returned data as a picked profile photo. Billing, the interstitial and the
 * exit dialog's native ad are prepared only while ads are not removed, and a purchase reported by
 * billing turns ads off through app.setAdsRemoved. Open counts, quote state, the user id and the
 * FCM token are kept in TnpscApplication, while the profile photo is stored as user.jpg in
 * internal storage and shown cropped to a circle.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.currentaffairs.CurrentAffairsHomeActivity
import com.sylanix.apps.tamil.tnpsc.delegates.HomeWidgetDelegate
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.ExitDialog
import com.sylanix.apps.tamil.tnpsc.dialog.RateNowDialog
import com.sylanix.apps.tamil.tnpsc.dialog.UserNameDialog
import com.sylanix.apps.tamil.tnpsc.models.LaunchBannerData

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements HomeWidgetDelegate; the banner pager adapter is built with this activity, and
 * widgetPressed handles banner taps by type and position.
 */
class LaunchActivity : AppCompatActivity(), HomeWidgetDelegate {
    /**
     * Counts returns from child screens and is mirrored into the app through setActivityOpenCount.
     * It starts at 0 and onCreate writes it out, so the stored count restarts whenever a new
     * instance of this activity is created.
     */
    private var activityOpenCount: Int = 0
    /**
     * True while the ad loading overlay is visible; showLoadingView and hideLoadingView keep it in
     * step with the overlay.
     */
    private var isLoadingLayout: Boolean = false

    /**
     * Fixed divisor for the progress percentages, held as a Float so dividing an Int count by it
     * is not integer division.
     */
    private val totalQuestions = 1999.toFloat()
    /**
     * Custom result code; a result carrying it makes the launcher callback consider showing an
     * interstitial.
     */
    private val loadInterstitialAd = 1001
    /**
     * The loaded interstitial, or null while none is ready. prepareInterstitialAds fills it, and
     * it is cleared as soon as the ad shows.
     */
    private var interstitialAdMob: InterstitialAd? = null

    /**
     * Assigned only in prepareBilling, which runs only when ads are not removed; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    private var isFullScreenAdLoading = false
    /**
     * Banner entries for the top pager in display order. fetchBannerJSON adds the built-in entry
     * first, and later steps overwrite index 0 in place, so they rely on that first entry being
     * present.
     */
    var bannerItems = mutableListOf<LaunchBannerData>()

    /**
     * Created in prepareNativeAds, so it stays null when ads were already removed at start, and
     * back then exits directly.
     */
    private var exitDialog: ExitDialog? = null

    /**
     * Set when the server banner list contains a Type3 entry.
     */
    private var isLiveExamAdded = false

    private var isActivityInForeground: Boolean = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Shared application state; assigned near the start of onCreate, before any other method here
     * reads it.
     */
    lateinit var app: TnpscApplication

    // Navigation
    val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val mainActivityOpenCount = app.getActivityOpenCount()
        // Registered in a field initializer, which runs before onCreate as the activity result API
        // requires registration before the activity starts; the callback reads app only later,
        // when a result arrives. For this result code the overlay is shown first and every path
        // that shows no ad hides it again.
        if (result.resultCode == loadInterstitialAd) {
            showLoadingView()
            // With ads removed the overlay is hidden at once and the count is left unchanged.
            if (app.adsRemoved) {
                hideLoadingView()
            } else if (mainActivityOpenCount % 4 == 0) {
                // Counts 0, 4, 8 and so on show an ad if one is loaded, and the overlay stays up
                // until the ad callback hides it. The count advances only after show, so when no
                // ad is ready it stays put and the next return tries again.
                if (interstitialAdMob != null) {
                    setCallBack()
                    interstitialAdMob?.show(this)
                    // Uses this activity's own counter rather than mainActivityOpenCount; both
                    // start equal because onCreate writes this counter into the app.
                    this.activityOpenCount++
                    app.setActivityOpenCount(this.activityOpenCount)
                } else {
                    hideLoadingView()
                }
            } else {
                // Counts that are not multiples of four only advance, e.g. 3 becomes 4 and the
                // following return is eligible for an ad.
                activityOpenCount++
                app.setActivityOpenCount(activityOpenCount)
                hideLoadingView()
            }
        } else if (result.resultCode == Activity.RESULT_OK) {
            // Any RESULT_OK is handled as the image picker's answer, whose data is the chosen
            // image's URI.
            val resultIntent = result.data
            try {
                val image_path = resultIntent?.data.toString()
                // The URI's string form is stored before decoding, so it is saved even when
                // decoding below throws.
                app.setProfileImagePath(image_path)
                val uri: Uri? = resultIntent?.data
                var bitmap: Bitmap? = null
                if (uri != null) {
                    // getBitmapFromUri throws when the URI cannot be opened; the catch below logs
                    // that, and the image view keeps what it showed.
                    bitmap = getBitmapFromUri(uri)
                }
                // Shows the circular crop, or clears the image when no URI came back.
                findViewById<ImageView>(R.id.launch_user_image_btn).setImageBitmap(
                    if (bitmap != null) {
                        getCroppedBitmap(bitmap)
                    } else {
                        null
                    }
                )
                if (bitmap != null) {
                    // The full uncropped bitmap is saved as user.jpg; setUserPhoto crops it again
                    // each time the screen is created.
                    savePhotoToInternalStorage(bitmap)
                }
            } catch (e: Exception) {
                Log.e("WHILOGS", e.toString())
            }
        }
    }

    /**
     * Last exam score as text, "-" when the stored score is 0; filled in onCreate.
     */
    var lastExamScore = ""

    /**
     * Hollow dot for unselected pager pages; the filled variant below marks the current page.
     */
    private fun getPageCircleEmpty(): Drawable? {
        return ContextCompat.getDrawable(this, R.drawable.pager_circle_holo)
    }

    private fun getPageCircleFilled(): Drawable? {
        return ContextCompat.getDrawable(this, R.drawable.pager_circle_filled)
    }

    /**
     * Public variant of the ad gate that tests for an even count instead of a multiple of four. It
     * shows the overlay, then shows a loaded ad only for an even count, leaving the overlay for
     * the ad callback to hide; it writes the count back unchanged rather than advancing it.
     */
    fun showInterstitialAd() {
        showLoadingView()
        val mainActivityOpenCount = app.getActivityOpenCount()
        if (mainActivityOpenCount % 2 == 0) {
            if (interstitialAdMob != null) {
                setCallBack()
                interstitialAdMob?.show(this)
                app.setActivityOpenCount(mainActivityOpenCount)
            } else {
                hideLoadingView()
            }
        } else {
            hideLoadingView()
        }
    }

    /**
     * Sets up shared state and ads, then dispatches on launch extras. The content view must be set
     * before any findViewById, and app must be assigned before the calls that follow use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        app = application as TnpscApplication

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Forces the light theme regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Starts the Mobile Ads SDK before any ad is requested further down.
        MobileAds.initialize(this)

        isActivityInForeground = true

        // Seeds the app's open count with this instance's counter, which is 0 at this point.
        app.setActivityOpenCount(activityOpenCount)
        app.setOrientationChanged(false)
        // A stored score of 0 shows as "-"; otherwise the whole part is shown, e.g. 72.5 becomes
        // "72" since toInt truncates.
        this.lastExamScore = if (app.getLastExamScore() == 0F) "-" else app.getLastExamScore().toInt().toString()
        receiveDeviceFCMToken()
        // Starts the banner build; the pager itself is set up later from network callbacks, not
        // during onCreate.
        fetchBannerJSON()
        val sharedPref = getSharedPreferences("sylanix", MODE_PRIVATE)
        // True when this key has never been written to the sylanix preferences, in which case
        // app.setAppOpened runs below.
        val isInstallDateMissing = sharedPref.contains("IS_INSTALL_DATE_RECEIVED").not()
        findViewById<ImageView>(R.id.btnSearch).setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }

        if (isInstallDateMissing) {
            app.setAppOpened()
        }
        // Each "new" label stays visible until the app reports the section as seen; INVISIBLE
        // keeps the label's space in the layout.
        if (app.isArticleSeen()) {
            findViewById<TextView>(R.id.launch_articles_new_label)
                .setVisibility(View.INVISIBLE)
        } else {
            findViewById<TextView>(R.id.launch_articles_new_label)
                .setVisibility(View.VISIBLE)
        }
        if (app.isKattayaTamilSeen()) {
            findViewById<TextView>(R.id.launch_kt_new_label).setVisibility(View.INVISIBLE)
        } else {
            findViewById<TextView>(R.id.launch_kt_new_label).setVisibility(View.VISIBLE)
        }
        // Generates a random user id only when none is set, so later launches keep the first one.
        if (!app.isUserIdSet()) {
            val uuid = UUID.randomUUID().toString()
            if (uuid.isNotEmpty()) {
                app.setUserId(uuid)
                app.setUUIDRegistered()
            }
        }

        // Billing, the interstitial and the exit dialog's native ad are prepared only when ads are
        // not already removed.
        if (!app.adsRemoved) {
            prepareBilling()
            prepareInterstitialAds()
            prepareNativeAds()
        }
        // Loads the saved photo and attaches the photo button's click handling.
        setUserPhoto()
        // Extract intent bundles
        val bundle = intent.extras
        val app_id: String?
        var app_title = ""
        var app_desc: String
        var app_image_url = ""
        // Launch extras are checked in this order and only the first key present is acted on:
        // app_id, html_link, is_youtube, live_exam, tamil_articles; with none of them the rating
        // prompt may appear instead.
        if (bundle != null && bundle.containsKey("app_id")) {
            app_id = bundle.getString("app_id")
            // A null app_id does nothing at all.
            if (app_id != null) {
                app_title = bundle.getString("app_title") ?: ""
                app_desc = bundle.getString("app_description") ?: ""
                app_image_url = bundle.getString("app_image_url") ?: ""

                // The promo dialog needs the device online and all four values non-empty; any
                // empty value or no connection falls back to the promotions list screen.
                if (app_id.isNotEmpty() && app.isDeviceOnline() &&
                    app_title.isNotEmpty() && app_desc.isNotEmpty() && app_image_url.isNotEmpty()
                ) {
                    showPromoDialog(
                        app_title,
                        app_desc,
                        app_image_url
                    ) { openPlayStore(app_id.trim()) }
                } else {
                    val intent = Intent(this, PromotionalActivity::class.java)
                    startActivity(intent)
                }
            }
        } else if (bundle != null && bundle.containsKey("html_link")) {
            val notif_url = bundle.getString("html_link")
            if (notif_url != null && notif_url.isNotEmpty()) {
                val intent = Intent(this, HTMLActivity::class.java)
                intent.putExtra("notif_url", notif_url)
                startActivity(intent)
            }
        } else if (bundle != null && bundle.containsKey("is_youtube")) {
            val id = bundle.getString("id")
            if (id != null) {
                showYoutube(id)
            }
        } else if (bundle != null && bundle.containsKey("live_exam")) {
            val intent = Intent(this, OnlineExamDetailActivity::class.java)
            // Opened through the launcher, so its return with the interstitial result code can
            // show an ad.
            startActivityForResult.launch(intent)
        } else if (bundle != null && bundle.containsKey("tamil_articles")) {
            val tamilArticles = bundle.getString("tamil_articles")
            // Only the value "true", in any letter case, opens articles; any other value does
            // nothing.
            if (tamilArticles != null && tamilArticles.lowercase() == "true") {
                val app_tag_id = bundle.getString("tag_id") ?: ""
                val app_category_id = bundle.getString("category_id") ?: ""
                val app_article_id = bundle.getString("article_id") ?: ""
                val app_keyword = bundle.getString("keyword") ?: ""

                // If we have a tag_id or category_id, open that
                if (app_tag_id.isNotEmpty()) {
                    // Priority is tag id, then category id, then keyword, then article id, then
                    // the articles home; e.g. with both tag_id and article_id present the tag
                    // listing opens. Ids must be numeric, since toInt throws on anything else.
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("CATEGORY_ID", app_tag_id.toInt())
                    intent.putExtra("TYPE", ArticleType.Type6.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)
                } else if (app_category_id.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("CATEGORY_ID", app_category_id.toInt())
                    intent.putExtra("TYPE", ArticleType.Type7.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)
                } else if (app_keyword.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("KEYWORD", app_keyword)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)
                }
                else if (app_article_id.isNotEmpty()) {
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    intent.putExtra("ARTICLE_ID", app_article_id.toInt())
                    intent.putExtra("IS_NOTIFICATION", true)
                    startActivity(intent)
                } else {
                    // Else we open home screen
                    val intent = Intent(this, ArticlesHomeActivity::class.java)
                    startActivity(intent)
                }
            }
        } else {
            // No recognised extra: the rating dialog appears when the app allows it. Later resets
            // the times-played count instead of recording a choice, while Yes and No are recorded
            // through setUserRated and setUserDenied.
            if (app.canRatingNowShown()) {
                val rateNowDialog = RateNowDialog(this)
                rateNowDialog.show()
                rateNowDialog.setDialog(
                    { // On Yes
                        // Open playstore
                        openPlayStore(this.packageName)
                        app.setUserRated()
                    }, { // On Later
                        app.resetTotalTimesPlayed()
                    }, { // On No
                        // Set user denied
                        app.setUserDenied()
                    }
                )
            }
        }

        // Navigation
        if (intent.getStringExtra("online_exams") != null) {
            // These string extras are checked separately from the bundle dispatch above, so one
            // launch can start two screens, e.g. live_exam together with online_exams.
            val intent = Intent(this, OnlineExamDetailActivity::class.java)
            startActivity(intent)
        } else if (intent.getStringExtra("current_affairs") != null) {
            val intent = Intent(this, CurrentAffairsHomeActivity::class.java)
            startActivity(intent)
        } else if (intent.getStringExtra("resume_study") != null) {
            // resumeStudy returns early when the saved study string has no separator.
            resumeStudy()
        }

        // Notifications
        val isNotifYoutubePromo = intent.getBooleanExtra("is_notif_youtube_promo", false)
        // Runs even when an earlier branch already started another screen.
        if (isNotifYoutubePromo) {
            val id = intent.getStringExtra("id")
            if (id != null) {
                showYoutube(id)
            }
        }

    }

    /**
     * The token is requested on every launch, but the three topics are subscribed only while no
     * token is stored; once setFCMDeviceToken saves one, later launches skip the subscriptions. A
     * failed request is logged and changes nothing.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", it.exception)
                return@addOnCompleteListener
            }
            // Get new Instance ID token
            val token = it.result
            if (app.getFCMDeviceToken().isEmpty()) {

                // Subscribe to tnpsc topic notifications
                Firebase.messaging.subscribeToTopic("TnpscV2")

                // Subscribe to tamil utils topic notifications
                Firebase.messaging.subscribeToTopic("TamilUtilsV1")

                Firebase.messaging.subscribeToTopic("TamilArticlesV1")

                // Storing the token after requesting the subscriptions marks them as done for
                // future launches.
                app.setFCMDeviceToken(token.toString())
            }
        }
    }

    /**
     * Sums answered counts stored under 14 fixed keys, ten general, three GK and one VAO, with
     * missing keys counting as 0.
     */
    private fun setUserProgress(sharedPref: SharedPreferences) {
        var lastPlayedTotalQuesCount = 0

        // Categories Progress
        for (i in 1..10) {
            lastPlayedTotalQuesCount += sharedPref.getInt("tamil_general_data/data$i.json", 0)
        }
        for (i in 1..3) {
            lastPlayedTotalQuesCount += sharedPref.getInt("tamil_gk_data/data$i.json", 0)
        }
        lastPlayedTotalQuesCount += sharedPref.getInt("VAO_data/data1.json", 0)

        // Example: 200 answered gives 200 / 1999 * 100 = 10.005..., which "##.#" rounds to 10.0
        // and prints as "10" because the optional decimal digit is dropped.
        val percentage = (lastPlayedTotalQuesCount / totalQuestions) * 100.0
        val df = DecimalFormat("##.#")
        val formatted: String = df.format(percentage)

        val userProgress: String = "$formatted%"

        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = ""
    }

    /**
     * Dispatches home menu taps by view id; ids not listed do nothing. Targets opened through
     * startActivityForResult can trigger the interstitial check on return, while those opened with
     * startActivity never reach it.
     */
    fun onClick(view: View) {

        when (view.id) {
            R.id.launch_menu_articles -> {
                val intent = Intent(this, ArticlesHomeActivity::class.java)
                startActivity(intent)
            }
            R.id.launch_menu_articles_btn -> {
                val intent = Intent(this, CategoriesActivity::class.java)
                intent.putExtra("CATEGORY", Menus.CATEGORY_ARTICLES.value)
                startActivityForResult.launch(intent)
            }
            R.id.launch_settings_btn -> {
                val intent = Intent(this, ChooseExamActivity::class.java)
                startActivityForResult.launch(intent)
            }
            R.id.launch_search_edit -> {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
            }
            R.id.launch_resume_study_btn -> {
                // An empty saved study shows a message instead of resuming.
                if (app.getLastStudy()?.isEmpty() == true) {
                    showMessage(
                        "மன்னிக்கவும் !",
                        "எங்கள் செயலியில் இருந்து உங்களுக்குப் பிடித்த ஒரு பகுதியை படியுங்கள் பின்னர் Resume ஐ தொடருங்கள்.",
                        {}
                    )
                } else {
                    resumeStudy()
                }
            }
            R.id.launch_menu_kattaya_tamil -> {
                val intent = Intent(this, KattayaTamilActivity::class.java)
                startActivityForResult.launch(intent)
            }
            R.id.launch_pothu_tamil_btn -> {
                launchLevelActivity(Menus.CATEGORY_TAMIL_GENERAL.value)
            }
            R.id.launch_pothu_arivu_btn -> {
                launchLevelActivity(Menus.CATEGORY_TAMIL_GK.value)
            }
            R.id.launch_vao_btn -> {
                launchLevelActivity(Menus.CATEGORY_VAO.value)
            }
            R.id.launch_tnpsc_syllabus_btn -> {
                val intent = Intent(this, CategoriesActivity::class.java)
                intent.putExtra("CATEGORY", Menus.CATEGORY_SYLLABUS.value)
                startActivityForResult.launch(intent)
            }
            R.id.launch_exams_btn -> {
                val intent = Intent(this, OnlineExamDetailActivity::class.java)
                startActivity(intent)
            }
            R.id.launch_curent_affairs_btn -> {
                val intent = Intent(this, CurrentAffairsHomeActivity::class.java)
                startActivityForResult.launch(intent)
            }
            R.id.launch_tnpscQP_btn -> {
                val intent = Intent(this, CategoriesActivity::class.java)
                intent.putExtra("CATEGORY", Menus.CATEGORY_TNPSC_QP.value)
                startActivityForResult.launch(intent)
            }
            R.id.launch_tnpscQP_experts_btn -> {
                val intent = Intent(this, TNPSCQPLaunchActivity::class.java)
                startActivityForResult.launch(intent)
            }
            R.id.launch_school_books_btn -> {
                val intent = Intent(this, CategoriesActivity::class.java)
                intent.putExtra("CATEGORY", Menus.CATEGORY_SCHOOL_BOOKS.value)
                startActivityForResult.launch(intent)
            }
            R.id.launch_year_book_btn_2021 -> {
                val intent = Intent(this, YearBookActivity::class.java)
                intent.putExtra("YEAR", 2021)
                startActivityForResult.launch(intent)
            }
            R.id.launch_sinthanaigal_btn -> {
                val intent = Intent(this, CategoriesActivity::class.java)
                intent.putExtra("CATEGORY", Menus.CATEGORY_SNIPPETS.value)
                startActivityForResult.launch(intent)
            }
            R.id.launch_more_apps_btn -> {
                val intent = Intent(this, PromotionalActivity::class.java)
                startActivity(intent)
            }
            // These store buttons pass another app's package name to openPlayStore rather than
            // starting an activity here.
            R.id.launch_gk_btn -> {
                val package_name = "com.sylanix.apps.tamil.gk"
                openPlayStore(package_name)
            }
            R.id.launch_dictionary_promo_btn -> {
                val intent = Intent(this, DictionaryActivity::class.java)
                startActivityForResult.launch(intent)
            }
            R.id.launch_crorepathi_btn -> {
                val package_name = "com.sylanix.tamil.apps.cp"
                openPlayStore(package_name)
            }
            R.id.launch_tamil_calendar_btn -> {
                val package_name = "com.sylanix.apps.tamil.calendar"
                openPlayStore(package_name)
            }
            // Opens the privacy policy page in whichever app handles ACTION_VIEW for that address.
            R.id.launch_privacy_policy_btn -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://www.appmaker.example/p/privacy-policy-tnpsc.html")
                startActivity(intent)
            }
            R.id.launch_rate_us_btn -> {
                rateus()
            }
            R.id.launch_facebook_btn -> {
                openFaceBook()
            }
            R.id.launch_mail_us_btn -> {
                mailNow()
            }
            R.id.launch_user_image_btn -> {
                // Builds a new popup on each tap, anchored to the navigation drawer button,
                // holding the inflated menu plus two text rows for the last exam title and score,
                // with a score of 0 shown as "-".
                val lastExamScore =
                    if (app.getLastExamScore() == 0F) "-" else app.getLastExamScore().toInt().toString()
                val popupMenu = PopupMenu(this, findViewById(R.id.launch_navigation_drawer_btn))
                val inflater = popupMenu.menuInflater
                inflater.inflate(R.menu.menu_launch_user_stats, popupMenu.menu)
                popupMenu.menu.add("Last Exam Title: ${app.getLastExamTitle()}")
                popupMenu.menu.add("Last Exam Score: $lastExamScore")
                popupMenu.show()
            }
        }
    }

    /**
     * Asks for a rating; Yes closes the dialog, passes this app's package name to openPlayStore
     * and records setUserRated, while No only closes it.
     */
    private fun rateus() {
        val customDialog = CustomDialog(this)
        customDialog.show()
        customDialog.setDialog(
            "எங்களுக்கு உதவுங்கள்!",
            "நம் அன்னை தமிழ் மொழி இணையத்தில் ஓங்கி ஒலிக்க நாங்கள் எடுக்கும் இந்த முயற்சிக்கு தங்களின் ஆதரவை வழங்கவும். உங்களது 5 நட்சத்திர மதிப்பீடு எங்களை மேலும் ஊக்குவிக்கும்!.",
            Pair("ஆம்", {
                customDialog.dismiss()
                openPlayStore(this.packageName)
                app.setUserRated()

            }),
            Pair("இல்லை", {
                customDialog.dismiss()
            })
        )
    }

    /**
     * Restores the last study position from nine fields joined by "~~~~": mode, file name,
     * question number, question count, level, topic, position, category and total questions. Mode
     * 0 opens StudyActivity and any other value PracticeActivity. Without the separator nothing
     * happens, and numeric fields must parse, as toInt throws otherwise.
     */
    private fun resumeStudy() {
        if (!this.app.getLastStudy()!!.contains("~~~~", ignoreCase = true)) return
        val last_study_data = app.getLastStudy()!!.split("~~~~")
        val intent =
            if (last_study_data[0].toInt() == 0) Intent(this, StudyActivity::class.java) else Intent(
                this,
                PracticeActivity::class.java
            )
        intent.putExtra("IS_CALL_FROM_RESUME_STUDY", true)
        intent.putExtra("FILENAME", last_study_data[1])
        // Study mode passes the stored number minus one while practice passes it unchanged, e.g.
        // mode 0 with 5 opens StudyActivity at 4, and mode 1 with 5 opens PracticeActivity at 5.
        intent.putExtra(
            "QUESTION_NUMBER",
            last_study_data[2].toInt() - if (last_study_data[0].toInt() == 0) 1 else 0
        )
        intent.putExtra("QUESTION_COUNT", last_study_data[3].toInt())
        intent.putExtra("LEVEL", last_study_data[4].toInt())
        intent.putExtra("TOPIC", last_study_data[5])
        intent.putExtra("POSITION", last_study_data[6].toInt())
        intent.putExtra("CATEGORY", last_study_data[7].toInt())
        intent.putExtra("TOTAL_QUESTION", last_study_data[8].toInt())
        startActivity(intent)
    }

    /**
     * Opens the level list for a category through the launcher, so its return is counted for ads.
     */
    private fun launchLevelActivity(category: Int) {
        val i = Intent(this, CategoriesGeneralsLaunchActivity::class.java)
        i.putExtra("CATEGORY", category)
        startActivityForResult.launch(i)
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.adLoadingLayout).visibility = View.VISIBLE
        isLoadingLayout = true
    }

    /**
     * Also clears isFullScreenAdLoading, so each path that ends an ad attempt resets both flags
     * together.
     */
    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.adLoadingLayout).visibility = View.GONE
        isLoadingLayout = false
        isFullScreenAdLoading = false
    }

    /**
     * Attaches the callback to the current ad just before it is shown. Dismissal and failure both
     * start loading the next ad and hide the overlay; showing clears the reference at once, since
     * an interstitial object can be shown only once.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                prepareInterstitialAds()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                prepareInterstitialAds()
                hideLoadingView()
            }

            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                interstitialAdMob = null
            }
        }
    }

    /**
     * Connects to Google Play Billing and marks ads removed when the product is bought now or
     * found among owned purchases or purchase history. Both startup queries run only after a
     * successful connection, and every match also drops the exit dialog's native ad.
     */
    private fun prepareBilling() {
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                    purchases != null
                ) {
                    // Each PURCHASED item removes ads; items in other states, such as pending
                    // ones, are skipped here.
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            // Successfully Purchased the product
                            app.setAdsRemoved()
                            removeAdsBanner()
                            // Unacknowledged purchases are acknowledged, since Play Billing
                            // refunds purchases left unacknowledged for three days; the
                            // acknowledgement result is only logged.
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult1 ->
                                    Log.d("WHILOGS", "billingResult: ${billingResult1.responseCode}, ${billingResult1.debugMessage}")
                                }
                            }
                        }

                    }
                }
            }
        // The library requires enablePendingPurchases before build, and the listener receives
        // every purchase update for this client.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    // Check owned in-app purchases
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, list ->
                        for (purchase in list) {
                            // Any owned purchase whose product ids include R.string.iapp_id
                            // removes ads.
                            for (i in 0 until purchase.skus.size) {
                                if (purchase.skus[i] == resources.getString(R.string.iapp_id)) {
                                    // User owns the product
                                    app.setAdsRemoved()
                                    removeAdsBanner()
                                }
                            }
                        }
                    }
                    // Check Purchase History
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, list ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                            list != null
                        ) {
                            // Purchase history can list purchases no longer owned, so a past
                            // purchase of the same product also removes ads.
                            for (purchase in list) {
                                for (i in 0 until purchase.skus.size) {
                                    if (purchase.skus[i] == resources.getString(R.string.iapp_id)) {
                                        // User has purchased the product before.
                                        app.setAdsRemoved()
                                        removeAdsBanner()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun removeAdsBanner() {
        this.exitDialog?.removeNativeAd()
    }

    /**
     * Requests a new interstitial asynchronously, so interstitialAdMob stays null until onAdLoaded
     * and goes back to null on failure. Runs at start and after each dismissed or failed ad.
     */
    private fun prepareInterstitialAds() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAdMob = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAdMob = ad
                }
            })
    }

    /**
     * Created during onCreate, so the native ad can load before back is first pressed.
     */
    private fun prepareNativeAds() {
        this.exitDialog = ExitDialog(this)
        this.exitDialog?.refreshNativeAd()
    }

    /**
     * With ads shown, back opens the exit dialog and only its confirm action finishes through the
     * normal back handling; with ads removed or no dialog, back behaves as usual.
     */
    override fun onBackPressed() {
        if (!app.adsRemoved && this.exitDialog != null) {
            this.exitDialog?.show()
            this.exitDialog?.setDialog {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds bannerItems in order: a built-in Type10 entry at index 0, a Type11 entry when online,
     * then server banners. The server callback ends in checkLiveExamAvailablity whether or not the
     * request succeeded.
     */
    private fun fetchBannerJSON() {

        // First - the default home banner
        LaunchBannerType.of(LaunchBannerType.Type10.value)?.let {
            val bannerData = LaunchBannerData(it)
            // Built-in banners carry an empty JSON object as their data.
            bannerData.setData(JSONObject())
            bannerItems.add(bannerData)
        }

        // Second - added only when the device is online
        LaunchBannerType.of(LaunchBannerType.Type11.value)?.let {

            if (app.isDeviceOnline()) {

                val bannerData = LaunchBannerData(it)
                bannerData.setData(JSONObject())
                bannerItems.add(bannerData)
            }
        }

        // Fetch Banners from Server.
        httpGetJSON("https://api.appmaker.example/tnpsc/affairs.home") { isSuccess, status, jsonObject, jsonArray ->
            if (isSuccess) {
                if (status == 200 && jsonObject != null) {

                    // Add all banners
                    if (jsonObject.getJSONArray("home").length() > 0) {
                        // Type3 overwrites the lead slot and sets isLiveExamAdded, Type2 entries
                        // are dropped, and any other type known to LaunchBannerType.of is
                        // appended; unknown types are skipped.
                        val homeResponse: JSONArray = jsonObject.getJSONArray("home")
                        for (ctr in 0 until homeResponse.length()) {
                            val bannerJSON: JSONObject = homeResponse.getJSONObject(ctr)
                            log(homeResponse.toString())
                            when (bannerJSON.getInt("type")) {
                                LaunchBannerType.Type3.value -> {
                                    isLiveExamAdded = true
                                    val bannerData = LaunchBannerData(LaunchBannerType.Type3)
                                    bannerData.setData(bannerJSON)
                                    // Relies on the built-in entry added first; e.g. a Type3
                                    // banner turns [Type10, Type11] into [Type3, Type11].
                                    bannerItems[0] = bannerData
                                }
                                LaunchBannerType.Type2.value -> {
                                    // Do nothing
                                }
                                else -> LaunchBannerType.of(bannerJSON.getInt("type"))
                                    ?.let {
                                        val bannerData = LaunchBannerData(it)
                                        bannerData.setData(bannerJSON)
                                        bannerItems.add(bannerData)
                                    }
                            }
                        }
                    }
                }
            }
            // Last Changes for Banners to be performed here
            checkLiveExamAvailablity()
        }
    }

    /**
     * Offline, the pager is built at once from what bannerItems holds. Online, the exams API is
     * asked and, if any exam reports is_live true, a Type12 entry takes slot 0, replacing the
     * built-in banner or a server Type3 one; on this path the pager is set up only after a 200
     * response with a body.
     */
    private fun checkLiveExamAvailablity() {

        if (app.isDeviceOnline()) {

            // Trigger Live Exams API
            httpGetJSON("https://api.appmaker.example/tnpsc/exams/get") { isSuccess, status, jsonObject, jsonArray ->
                if (isSuccess) {
                    if (status == 200 && jsonObject != null) {

                        // The exams value is read as a string and then parsed as a JSONArray.
                        val onlineExamsJSON = JSONArray(
                            jsonObject.getString("exams")
                        )
                        var isLiveExamAvailable = false
                        for (ctr in 0 until onlineExamsJSON.length()) {
                            val onlineExamJSON = onlineExamsJSON.getJSONObject(ctr)
                            val liveExam = onlineExamJSON.getBoolean("is_live")
                            if (liveExam) {
                                isLiveExamAvailable = true
                            }
                        }

                        if (isLiveExamAvailable) {
                            // Replace the first banner with the live exam banner
                            LaunchBannerType.of(LaunchBannerType.Type12.value)?.let {
                                val bannerData = LaunchBannerData(it)
                                bannerData.setData(JSONObject())
                                bannerItems[0] = bannerData
                            }
                        }

                        // The dot row is hidden for a single banner, e.g. offline with only the
                        // built-in entry.
                        findViewById<LinearLayout>(R.id.pager_circle_layout).visibility =
                            if (bannerItems.size == 1) View.GONE else View.VISIBLE
                        prepareTopBannerWidgets()
                    }
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.pager_circle_layout).visibility =
                if (bannerItems.size == 1) View.GONE else View.VISIBLE
            prepareTopBannerWidgets()

        }
    }

    /**
     * Handles a tapped banner by its type. Type2 reads the articleId of the banner at position,
     * while Type11 uses the activityId passed in. Type3 and Type12 both open online exams, and
     * Type4 maps articleId 1 to 13 onto home sections; other ids and unlisted types do nothing.
     */
    override fun widgetPressed(type: Int, position: Int, activityId: Int, webViewUrl: String) {
        if (type == LaunchBannerType.Type1.value) {
            // Open HTML Activity
            val i = Intent(this, HTMLActivity::class.java)
            i.putExtra("notif_url", webViewUrl)
            startActivity(i)
        } else if (type == LaunchBannerType.Type2.value) {
            // Open Current Affairs
            val ccIntent = Intent(this, CurrentAffairsHomeActivity::class.java)
            // articleId is passed as a Serializable extra, so it must be read back that way; a
            // null id is passed as null.
            ccIntent.putExtra("CURRENT_AFFAIR_ID", bannerItems[position]?.articleId as Serializable?)
            startActivityForResult.launch(ccIntent)
        } else if (type == LaunchBannerType.Type3.value) {
            // Open Online exams
            val ccActivityIntent = Intent(this, OnlineExamDetailActivity::class.java)
            startActivityForResult.launch(ccActivityIntent)
        } else if (type == LaunchBannerType.Type4.value) {
            when (bannerItems[position]?.articleId) {
                1 -> {
                    launchLevelActivity(Menus.CATEGORY_TAMIL_GENERAL.value)
                }
                2 -> {
                    launchLevelActivity(Menus.CATEGORY_TAMIL_GK.value)
                }
                3 -> {
                    val i = Intent(this, CategoriesActivity::class.java)
                    i.putExtra(
                        "CATEGORY",
                        Menus.CATEGORY_ARTICLES.value
                    )
                    startActivityForResult.launch(i)
                }
                4 -> {
                    val intent = Intent(this, CategoriesActivity::class.java)
                    intent.putExtra("CATEGORY", Menus.CATEGORY_SCHOOL_BOOKS.value)
                    startActivityForResult.launch(intent)
                }
                5 -> {
                    launchLevelActivity(Menus.CATEGORY_VAO.value)
                }
                6 -> {
                    val ccIntent = Intent(this, CurrentAffairsHomeActivity::class.java)
                    startActivityForResult.launch(ccIntent)
                }
                7 -> {
                    val blogIntent = Intent(this, ArticlesHomeActivity::class.java)
                    startActivity(blogIntent)
                }
                8 -> {
                    val i = Intent(this, CategoriesActivity::class.java)
                    i.putExtra(
                        "CATEGORY",
                        Menus.CATEGORY_SYLLABUS.value
                    )
                    startActivityForResult.launch(i)
                }
                9 -> {
                    val oeIntent = Intent(this, OnlineExamDetailActivity::class.java)
                    startActivity(oeIntent)
                }
                10 -> {
                    val intent = Intent(this, CategoriesActivity::class.java)
                    intent.putExtra("CATEGORY", Menus.CATEGORY_TNPSC_QP.value)
                    startActivityForResult.launch(intent)
                }
                11 -> {
                    val i = Intent(this, CategoriesActivity::class.java)
                    i.putExtra(
                        "CATEGORY",
                        Menus.CATEGORY_SNIPPETS.value
                    )
                    startActivityForResult.launch(i)
                }
                12 -> {
                    val dicit = Intent(this, DictionaryActivity::class.java)
                    startActivityForResult.launch(dicit)
                }
                13 -> {
                    val intent = Intent(this, YearBookActivity::class.java)
                    // Banner id 13 opens the 2020 year book, while the menu's year book button
                    // opens 2021.
                    intent.putExtra("YEAR", 2020)
                    startActivityForResult.launch(intent)
                }
            }
        } else if (type == LaunchBannerType.Type11.value) {
            // Open Current Affairs Detail Page
            val ccDetailIntent = Intent(this, CurrentAffairsHomeActivity::class.java)
            ccDetailIntent.putExtra("CURRENT_AFFAIR_ID", activityId)
            startActivity(ccDetailIntent)
        } else if (type == LaunchBannerType.Type12.value) {
            // Open Online exams
            val ccActivityIntent = Intent(this, OnlineExamDetailActivity::class.java)
            startActivityForResult.launch(ccActivityIntent)
        }
    }

    /**
     * Sets a new adapter and registers a page callback each time it is called; every page change
     * refreshes the ten dot views and logs an analytics event named after the position.
     */
    private fun prepareTopBannerWidgets() {
        // Set Code for Top Widgets
        findViewById<ViewPager2>(R.id.viewPagerLaunch).adapter =
            LaunchBannerPagerAdapter(this)
        findViewById<ViewPager2>(R.id.viewPagerLaunch).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                val pagerCircles = arrayOf(
                    findViewById<ImageView>(R.id.pager_circle_1),
                    findViewById<ImageView>(R.id.pager_circle_2),
                    findViewById<ImageView>(R.id.pager_circle_3),
                    findViewById<ImageView>(R.id.pager_circle_4),
                    findViewById<ImageView>(R.id.pager_circle_5),
                    findViewById<ImageView>(R.id.pager_circle_6),
                    findViewById<ImageView>(R.id.pager_circle_7),
                    findViewById<ImageView>(R.id.pager_circle_8),
                    findViewById<ImageView>(R.id.pager_circle_9),
                    findViewById<ImageView>(R.id.pager_circle_10)
                )

                // Only as many dots as there are banners are made visible, e.g. three banners
                // reveal dots 1 to 3 and leave the others as the layout has them.
                for (i in 0 until bannerItems.size) pagerCircles[i].visibility = View.VISIBLE

                // Every dot is reset to hollow before the current one is filled, so exactly one
                // dot is filled at a time.
                pagerCircles.forEach { it.setImageDrawable(getPageCircleEmpty()) }
                pagerCircles[position].setImageDrawable(getPageCircleFilled())
                // The event name carries the zero-based page index, e.g. top_widget_move_2 for the
                // third banner.
                sendFirebaseEvent(firebaseAnalytics, "top_widget_move_$position")
            }
        })
    }

    /**
     * Questions answered are summed over the downloaded question-bank level files (the keys study
     * and practice write), then divided by a fixed 1999. For example, 333 answered gives 16.658, which is shown as "16.7%".
     * Totals above 1999 give more than 100%.
     */
    fun getUserProgress(): String {
        var lastPlayedTotalQuesCount = 0
        val sharedPref = this.getSharedPreferences("sylanix", MODE_PRIVATE)

        // Categories Progress
        for (folder in listOf("TamilGKData", "TamilGeneralData", "VAOData")) for (c in 1..3) for (l in 1..10) {
            // Covers 3 folders × 3 × 10 levels = 90 keys, each the absolute path of a level file
            // under filesDir/tnpsc-generals, such as .../TamilGKData_data1_level1.json; an absent
            // key adds 0.
            lastPlayedTotalQuesCount += sharedPref.getInt("${filesDir.absolutePath}/tnpsc-generals/${folder}_data${c}_level$l.json", 0)
        }

        val percentage = (lastPlayedTotalQuesCount / totalQuestions) * 100.0
        val df = DecimalFormat("##.#")
        val formatted: String = df.format(percentage)
        return "$formatted%"
    }


    /**
     * Returns today's quote split on "~~~~" into its parts. The index advances by one on the first
     * call of a new date and stays fixed for later calls that day; the very first call keeps the
     * stored count and only records the date.
     */
    fun getTodayQuote(): Array<String> {
        var lastQuoteCount: Int
        // getLastQuoteDate must not return null here.
        if (this.app.getLastQuoteDate()!!.isNotEmpty()) {
            // Nth Time
            if (this.app.getLastQuoteDate() == getTodaysDate()) {
                // Already updated with today's date, so keep today's quote
                lastQuoteCount = this.app.getLastQuoteCount()
            } else {
                // Any stored date string that differs from today advances the count, e.g. 3 stored
                // for an earlier day gives 4 now and stores 4 with today's date.
                lastQuoteCount = this.app.getLastQuoteCount() + 1
                this.app.setLastQuoteCount(this.app.getLastQuoteCount() + 1)
                this.app.setLastQuoteDate(getTodaysDate())
            }
        } else {
            // First Time
            this.app.setLastQuoteDate(getTodaysDate())
            lastQuoteCount = this.app.getLastQuoteCount()
        }

        val res = resources.getStringArray(R.array.quotes)
        // The count wraps round R.array.quotes, so the quotes start again once each has been shown.
        val quoteStr = res[lastQuoteCount % res.size]
        return quoteStr.split("~~~~").toTypedArray()
    }

    /**
     * Formats the current day as dd-MM-yyyy in the device's default time zone; getTodayQuote only
     * compares it for equality.
     */
    private fun getTodaysDate(): String {
        val todayCal = Calendar.getInstance()
        val fmt = SimpleDateFormat("dd-MM-yyyy")
        return fmt.format(todayCal.time)
    }

    /**
     * Shows the saved user.jpg as a circle, rotated by its EXIF orientation. A missing or
     * unreadable file is logged and the image left as the layout has it; the click listener is
     * attached after the try, so it is set either way.
     */
    private fun setUserPhoto() {
        try {
            var bitmap: Bitmap? = null
            val photo_uri =
                Uri.fromFile(File("${filesDir.absolutePath}/user.jpg"))
            bitmap = rotateImageIfRequired(
                getBitmapFromUri(photo_uri),
                Uri.fromFile(File("${filesDir.absolutePath}/user.jpg"))
            )
            findViewById<ImageView>(R.id.launch_user_image_btn)?.setImageBitmap(
                if (bitmap != null) {
                    getCroppedBitmap(bitmap)
                } else {
                    null
                }
            )
        } catch (exception: Exception) {
            log(exception.toString())
        }

        findViewById<ImageView>(R.id.launch_user_image_btn).setOnClickListener {
            // The user name must be set before a photo is picked. The name dialog's confirm action
            // saves the name and continues to the picker, and its cancel action only closes the dialog.
            if (app.isUserBannerNameSet()) {
                // The picker's answer comes back as RESULT_OK to the launcher callback, which
                // decodes, shows and saves the image.
                startActivityForResult.launch(getPickImageIntent())
            } else {

                //Show an alert dialog so that user can enter his user name
                val enterName = UserNameDialog(this)
                enterName.show()
                enterName.setDialog(UserNameProceedAction(enterName, this), {
                    enterName.dismiss()
                })
            }
        }
    }

    /** Create a Chooser Intent for selecting an image */
    fun getPickImageIntent(): Intent? {
        // Builds a chooser around a single ACTION_OPEN_DOCUMENT intent for images. With one intent
        // in the list the size check always passes, and taking it as the chooser target leaves
        // EXTRA_INITIAL_INTENTS an empty array.
        var chooserIntent: Intent? = null
        val intentList: MutableList<Intent> = ArrayList()
        val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intentList.add(pickIntent)
        if (intentList.size > 0) {
            chooserIntent = Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                "Select Image"
            )
            val initialIntents: Array<Parcelable> = intentList.toTypedArray()
            chooserIntent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
        }
        return chooserIntent
    }

    /**
     * Decodes through a read-only file descriptor from the content resolver and closes the
     * descriptor after decoding. openFileDescriptor throws when the URI cannot be opened, and both
     * callers catch that.
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap {
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor?.fileDescriptor
        val image: Bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor?.close()
        return image
    }

    /**
     * Crops the bitmap to a centred square and masks it to a circle with transparent corners,
     * returning a new ARGB_8888 bitmap.
     */
    private fun getCroppedBitmap(sourceBitmap: Bitmap): Bitmap {
        val newBitmapWidth: Int
        var mBitmap = sourceBitmap
        var output: Bitmap? = null
        // Both comparisons hold only when width equals height, so a square bitmap is used as it
        // is.
        if (mBitmap.width <= mBitmap.height && mBitmap.height <= mBitmap.width) {
            newBitmapWidth = mBitmap.height
        } else {
            newBitmapWidth = min(mBitmap.width.toDouble(), mBitmap.height.toDouble()).toInt()
            // Landscape keeps the full height and offsets x by half the extra width, e.g. 400×300
            // crops from x = 50 to 300×300; portrait does the same along y, so 300×400 crops from
            // y = 50.
            mBitmap = if (mBitmap.width >= mBitmap.height) {
                // landscape
                Bitmap.createBitmap(
                    mBitmap,
                    mBitmap.width / 2 - mBitmap.height / 2, 0,
                    mBitmap.height,
                    mBitmap.height
                )
            } else {
                // portrait
                Bitmap.createBitmap(
                    mBitmap, 0, mBitmap.height / 2 - mBitmap.width / 2,
                    mBitmap.width,
                    mBitmap.width
                )
            }
        }
        Log.e("RADIUS", "" + newBitmapWidth)
        output = Bitmap.createBitmap(
            newBitmapWidth, newBitmapWidth,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, newBitmapWidth, newBitmapWidth)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        canvas.drawARGB(0, 0, 0, 0)
        // The mask shape is drawn first; with SRC_IN set afterwards, the bitmap is kept only where
        // the mask has alpha, so pixels outside the circle stay transparent.
        canvas.drawCircle(
            (newBitmapWidth / 2 + 10).toFloat(),
            (newBitmapWidth / 2 + 10).toFloat(), 0.5f + (newBitmapWidth / 2).toFloat(), paint
        )
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Source and destination are the same square, so the cropped bitmap is drawn 1:1 without
        // scaling.
        canvas.drawBitmap(mBitmap, rect, rect, paint)
        return output
    }

    /**
     * Writes JPEG at quality 95 to user.jpg in private app storage, replacing any earlier file;
     * use closes the stream even when compress fails. Returns false on an IOException, a failed
     * compress included, and the callback ignores the result.
     */
    private fun savePhotoToInternalStorage(bmp: Bitmap): Boolean {


        return try {
            openFileOutput("user.jpg", MODE_PRIVATE).use { stream ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                    throw IOException("Couldn't save bitmap.")
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    private fun rotateImageIfRequired(image: Bitmap, selectedImage: Uri): Bitmap? {
        // Reads the orientation from the file path, so only URIs with a path work, such as the
        // file URI setUserPhoto passes; a missing tag counts as normal.
        val ei = ExifInterface(selectedImage.path!!)
        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // Only the three pure rotations are undone; mirrored orientations return the image
        // unchanged.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(image, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(image, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(image, 270)
            else -> image
        }
    }

    /**
     * Rotates with filtering, and createBitmap sizes the output to the rotated bounds, e.g. 90°
     * turns 400×300 into 300×400.
     */
    private fun rotateImage(image: Bitmap, degree: Int): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(image,
            0,
            0,
            image.width,
            image.height,
            matrix,
            true
        )
        // The source is recycled, so callers must use only the returned bitmap afterwards.
        image.recycle()
        return rotatedImg
    }
}
