/*
 * Collects app-wide helpers as top-level functions and extension members: string key constants and
 * ad settings, JSON array readers, dialog launchers, click animations, store and social intents,
 * loopj HTTP wrappers, zip-download flows, clickable span builders and Date/Calendar arithmetic.
 * The only state here is the mutable ad settings and the shared ImageLoader singleton that the
 * image helpers initialise. Every download helper goes through downloadZipFile, which pairs a
 * ProgressBarDialog with a ZipFileDownloader listener. Every HTTP helper collapses the library's
 * callbacks into one responder lambda. Most date helpers build a fresh Calendar or
 * SimpleDateFormat on each call, using the default locale and time zone.
 */
package com.sylanix.apps.tamil.tnpsc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.TextHttpResponseHandler
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.tnpsc.currentaffairs.dialogs.CurrentAffairsFavouritesDialog
import com.sylanix.apps.tamil.tnpsc.dialog.CommonListViewDialog
import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog
import com.sylanix.apps.tamil.tnpsc.dialog.DatePickerDialog
import com.sylanix.apps.tamil.tnpsc.dialog.MessageDialog
import com.sylanix.apps.tamil.tnpsc.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.tnpsc.dialog.PromoAppDialog
import com.sylanix.apps.tamil.tnpsc.dialog.SharePreviewDialog
import com.sylanix.apps.tamil.tnpsc.dialog.UserStatsDialog
import com.sylanix.apps.tamil.tnpsc.util.ZipFileDownloaderListener
import com.sylanix.apps.tamil.tnpsc.utils.ZipFileDownloader
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * These constants are inlined as their string values wherever they are used. The value, not the
 * constant name, is what identifies an entry. Keep each value exactly as written, even where its
 * spelling or case differs from the name.
 */
const val PrefAppInstallDate = "INSTALLED_DATE"
const val PrefFirstTimeInstall = "IS_INSTALL_DATE_RECEIVED"
const val PrefSignin = "signInWithGoogle"
const val PrefUserId = "USER_ID"
const val PrefIsUUIDSet = "IS_USER_RECEIVED_ID"
const val PrefIsUserNameSet = "PrefIsUserNameSet"
const val PrefUserProfilePhoto = "profileImagePath"
const val PrefUserName = "userName"
const val PrefUserLocation = "userLocation"
const val PrefTourShown = "PrefTourShown"
const val PrefLastQuoteDate = "lastQuoteDAte"
const val PrefQuoteCount = "qouteCount"
const val PrefFireBaseUserId = "firebaseAuthId"
const val PrefFavoriteCurrentAffairs = "PrefFavoriteCurrentAffairs"
const val PrefLastSavedAffairsFavouriteTitle = "PrefLastSavedAffairsFavouriteTitle"
const val PrefLastGeneralSnippet = "lastGeneralSnippet"
const val PrefLastSchoolBookSnippet = "lastSchoolBookSnippet"
const val PrefFontSize = "FONT_SIZE_INDEX"
const val PrefStoreAttendedOnlineExams = "onlineExam"
const val PrefStoreAttendedLiveExams = "liveExam"
const val PrefStoreAttendedOfflineExams = "liveExam"
const val PrefStoreAttendedOnlineExamId = "onlineExamId"
const val PrefNoOfAttendedOnlineExams = "onlineExamSize"
const val PrefNoOfAttendedLiveExams = "liveExamSize"
const val PrefSnippetsReview = "PrefSnippetsReview"
const val PrefExamTourShown = "PrefExamTourShown"
const val PrefExamFontSize = "PrefExamFontSize"
const val AppPref = "sylanix"
const val AppLastOpenedDate = "AppLastOpenedDate"
const val PrefCurrentOrientation = "PrefCurrentOrientation"
const val PrefOrientationChanged = "PrefOrientationChanged"
const val PrefCurrenPlaybackSpeed = "PrefCurrenPlaybackSpeed"
const val PrefSelectedTnpscExam = "tnpscexams"
const val PrefLastExamScore = "lastExamScore"
const val PrefLastExamTitle = "PrefLastExamTitle"
const val PrefAllNotifPromoShown = "IS_NOTIf_PROMO_SHOWN"
const val PrefFCMDeviceToken = "PrefFCMDeviceTokenV2"
const val PrefLastViewedWord = "PrefLastWord"
const val PrefHistoryWords = "PrefHistoryWords"
const val PrefFavoriteWords = "PrefFavoriteWords"
const val PrefArticleFontSize = "PrefArticleFontSize"
const val PrefArticleViewSeen = "ArticleViewSeen"
const val PrefResumeStudy = "resumeStudy"
const val PrefAdsShown = "PrefAdsShown"
const val PrefAdsRemoved = "ADS_REMOVED"
const val PrefRateUsTotalTimesOpened = "AppTotalTimesOpened"
const val PrefRateUsHasUserRated = "PrefRateUsHasUserRated"
const val PrefRateUsHasUserDenied = "PrefRateUsHasUserDenied"
const val PrefActivityOpenCount = "ACTIVITY_OPEN_COUNT"
const val PrefCurrentAffairsFontSize = "PrefCurrentAffairsFontSize"
const val PrefYearBookDownloadStatus = "YEAR_BOOK_DATA_DOWNLOAD_STATUS_2019"
const val PrefGKandTamilIconsDownload = "BACKGROUND_ICONS_DOWNLOAD_STATUS_GENERAL_KNOWLEDGE_AND_TAMIL"
const val PrefSnippetsSchoolsIconsDownload = "BACKGROUND_ICONS_DOWNLOAD_STATUS_SNIPPETS_AND_SCHOOLBOOKS"
const val PrefLastViewDate = "PrefLastViewDate"
const val PrefAppCurrentVersionNo = "PrefAppCurrentVersionNo"
const val PrefGeneralDataDownloadStatus = "PrefGeneralDataDownloadStatus"
const val PrefFilesDownloaded = "PrefFilesDownloaded"
const val PrefGeneralsVersion = "PrefGeneralsVersion"
const val PrefKattayaTamilDataDownloadStatus = "PrefKattayaTamilDataDownloadStatus"
const val PrefKattayaTamilVersion = "PrefKattayaTamilVersion"
const val PrefKattayaTamilFirstTime = "PrefKattayaTamilFirstTime"
const val PrefTnpscExpertsDialogShown = "PrefTnpscExpertsDialogShown"
const val PrefQPExpertsVersionNo = "PrefQPExpertsVersionNo"
const val PrefUserNAMEBanner = "PrefUserNAMEBanner"
const val PrefCurrentMediaPlayerId = "PrefCurrentMediaPlayerId"
const val PrefCurrentAffairsId = "PrefCurrentAffairsId"
const val PrefFavoriteArticles = "PrefFavoriteArticles"
const val PrefLikedArticles = "PrefLikedArticles"
const val PrefDisLikedArticles = "PrefDisLikedArticles"
const val PrefTnpscExpertsQpIdsList = "PrefTnpscExpertsQpIdsList"
const val PrefArticleFirstTime = "IS_ARTICLE_OPENED"
const val prefAdsRemainingTime = "prefAdsRemainingTime"
const val PrefStudyReviewUpdated = "PrefStudyReviewUpdated"
const val PrefStudyReview = "PrefStudyReview"

/**
 * Tag shared by log and logE, so that every message from these helpers can be filtered together.
 */
const val WHILOGS = "WHILOGS"
const val isTestAds: Boolean = false
/**
 * Mutable top-level settings with one copy per process, visible to every caller. They hold these
 * defaults until other code assigns them.
 */
var InterstitalFrequency: Int = 3
var IsAdmobPriority: Boolean = false
var IsAdsFallback: Boolean = false


fun log(message: String) {
    Log.d(WHILOGS, message)
}

/**
 * Error-level log. When e is null, only the message is written.
 */
fun logE(e: Throwable?, message: String) {
    Log.e(WHILOGS, message, e)
}

/**
 * Reads the named array as strings and returns an empty array when the key is absent, instead of
 * throwing. A key that is present but does not hold an array makes getJSONArray throw
 * JSONException. getString turns numbers into their text, so [1, "a"] gives ["1", "a"].
 */
fun JSONObject.getStringArray(argument: String): Array<String> {
    val list: MutableList<String> = ArrayList()
    if (this.has(argument)) {
        val json_array: JSONArray = this.getJSONArray(argument)
        val size = json_array.length()
        var i = 0
        while (i < size) {
            val element = json_array.getString(i)
            list.add(element)
            i++
        }

    }
    return list.toTypedArray()
}

/**
 * Same walk as getStringArray but without the has() guard. A missing key throws JSONException from
 * getJSONArray, so callers must know the key exists.
 */
fun JSONObject.stringArray(arg: String): Array<String> {
    val json_array: JSONArray = getJSONArray(arg)
    val size = json_array.length()
    val list: MutableList<String> = ArrayList()
    var i = 0
    while (i < size) {
        val element = json_array.getString(i)
        list.add(element)
        i++
    }
    return list.toTypedArray()
}

/**
 * Integer counterpart of getStringArray: an absent key gives an empty array. getInt truncates
 * numbers and parses numeric strings, so 3.7 and "3" both become 3. Any other element throws
 * JSONException.
 */
fun JSONObject.getIntArray(argument: String): Array<Int> {
    val list: MutableList<Int> = ArrayList()
    if (this.has(argument)) {
        val json_array: JSONArray = this.getJSONArray(argument)
        val size = json_array.length()
        var i = 0
        while (i < size) {
            val element = json_array.getInt(i)
            list.add(element)
            i++
        }

    }
    return list.toTypedArray()
}

/**
 * Converts every element with getInt, in order. An empty array gives an empty result, and a
 * non-numeric element throws JSONException.
 */
fun JSONArray.intArray(): Array<Int> {
    val list: MutableList<Int> = ArrayList()
    val size = this.length()

    var i = 0
    while (i < size) {
        val element = this.getInt(i)
        list.add(element)
        i++
    }

    return list.toTypedArray()
}


/**
 * Copies each map entry into this object and returns the same object, so calls can be chained. A
 * later entry overwrites an existing key. Under JSONObject.put, a null value removes the key
 * rather than storing a JSON null.
 */
fun JSONObject.arguments(values: Map<String, Any?>): JSONObject {
    for ((key, value) in values) {
        this.put(key, value)
    }
    return this
}

/**
 * isNull is true both when the key is missing and when it maps to JSON null, so either case yields
 * default. Otherwise the raw stored value is returned without type conversion.
 */
fun JSONObject.defaultIfNotFound(argumentName: String, default: Any): Any? {
    return if (this.isNull(argumentName)) default else get(argumentName)
}


/**
 * Loads an article image by appending url to a fixed base address. init runs on the shared
 * singleton at every call; after the first call, the library keeps its existing configuration.
 * Images are cached in memory and on disk, and no_image is shown when loading fails. The returned
 * loader is the same singleton every time.
 */
fun Activity.showArticleImage(context: Context, url: String, imageView: ImageView): ImageLoader {
    val mImageLoader = ImageLoader.getInstance()
    mImageLoader.init(ImageLoaderConfiguration.Builder(context).build())
    mImageLoader.displayImage(
        "https://media.example/articles/ta/" + url,
        imageView, DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.no_image).build())
    return mImageLoader
}

/**
 * Same flow as showArticleImage, but under the author-image base path.
 */
fun Activity.showAuthorImage(context: Context, url: String, imageView: ImageView): ImageLoader {
    val mImageLoader = ImageLoader.getInstance()
    mImageLoader.init(ImageLoaderConfiguration.Builder(context).build())
    mImageLoader.displayImage(
        "https://media.example/articles/author_image/" + url,
        imageView, DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.no_image).build())
    return mImageLoader
}

/**
 * Multiplies by the display density and truncates the fraction: 10 dp at density 2.75 gives 27.5,
 * returned as 27.
 */
fun Activity.dpToPixel(dp: Float): Int {
    val r = resources
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics).toInt()
}

/**
 * Every dialog helper here calls show() before setDialog. Anything a dialog builds when it is
 * first shown therefore exists before the title, message and action are applied.
 */
fun Activity.showMessage(title: String, message: String, action: () -> Unit) {
    val dialog = MessageDialog(this)
    dialog.show()
    dialog.setDialog(title, message, action)

}

/**
 * The score and percentage strings pass through unchanged; any formatting is up to the caller.
 */
fun Activity.showUserStats(lastExamScore: String, percentage: String, action: () -> Unit) {
    val dialog = UserStatsDialog(this)
    dialog.show()
    dialog.setDialog(lastExamScore, percentage, action)

}

fun Activity.showCurrentAffairsFavouritesDialog(titles: List<String>, action: (String) -> Unit) {
    val dialog = CurrentAffairsFavouritesDialog(this)
    dialog.show()
    dialog.setDialog(titles, action)

}

/**
 * A null okHandler is replaced by an empty lambda, so MessageDialog always receives a callable
 * action.
 */
fun Activity.showMessageDialog(title: String, message: String, okHandler: (() -> Unit)? = null) {
    val dialog = MessageDialog(this)
    dialog.show()
    dialog.setDialog(title, message, okHandler ?: {})
}

/**
 * activity!! requires the fragment to be attached. Calling this after detach throws
 * NullPointerException before any dialog is created.
 */
fun Fragment.showMessageDialog(title: String, message: String, okHandler: (() -> Unit)? = null) {
    val dialog = MessageDialog(activity!!)
    dialog.show()
    dialog.setDialog(title, message, okHandler ?: {})
}

/**
 * Logs one SELECT_CONTENT event with value as its CONTENT_TYPE parameter. Every call reports under
 * the same event name and differs only by that parameter.
 */
fun sendFirebaseEvent(analytics: FirebaseAnalytics, value: String) {
    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value)
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
}

/**
 * Replaces the image's click listener. A click plays the on_click animation, and handler runs only
 * when the animation ends, so the action is delayed by the animation's length. One Animation
 * object is reused for every click.
 */
fun ImageView.buttonPress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            handler()
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })

    setOnClickListener {
        startAnimation(animation)
    }
}

/**
 * Same as ImageView.buttonPress, but with the on_click_lite animation.
 */
fun ImageView.buttonLitePress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click_lite)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            handler()
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })

    setOnClickListener {
        startAnimation(animation)
    }
}

/**
 * Generic View form of buttonPress; any earlier OnClickListener on the view is replaced.
 */
fun View.clickAnimation(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            handler()
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })

    setOnClickListener {
        startAnimation(animation)
    }
}

/**
 * on_click_lite variant of clickAnimation. handleFavorite uses it, so the favourite toggle runs
 * after the animation finishes.
 */
fun View.liteClickAnimation(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.on_click_lite)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            handler()
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })

    setOnClickListener {
        startAnimation(animation)
    }
}

/**
 * Button form using the button_click animation; handler still fires from onAnimationEnd.
 */
fun Button.buttonPress(context: Context, handler: () -> Unit) {
    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.button_click)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            handler()
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })

    setOnClickListener {
        startAnimation(animation)
    }
}

/**
 * Tries the market: scheme first, which resolves only when a store app can handle it, then falls
 * back to the https store page. If neither resolves, nothing happens and no error is raised. Work
 * is posted to the UI thread, so this can be called from background callbacks.
 */
fun Activity.openPlayStore(appId: String) {
    runOnUiThread {
        val mpStore = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId))
        mpStore.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (mpStore.resolveActivity(packageManager) != null) {
            startActivity(mpStore)
        } else {
            val storeIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appId)
            )
            storeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (storeIntent.resolveActivity(packageManager) != null) {
                startActivity(storeIntent)
            }
        }
    }
}

/**
 * Same two-step fallback as openPlayStore, but pointed at a publisher search instead of a single
 * app.
 */
fun Activity.openPlayStoreChannel() {
    runOnUiThread {
        val mpStore =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example_Developer"))
        mpStore.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (mpStore.resolveActivity(packageManager) != null) {
            startActivity(mpStore)
        } else {
            val storeIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=Example_Developer")
            )
            storeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (storeIntent.resolveActivity(packageManager) != null) {
                startActivity(storeIntent)
            }
        }
    }
}


/**
 * Same computation as the top-level pixelsToSp below. scaledDensity includes the user's font
 * scale.
 */
fun Activity.pixelsToSp(context: Context, px: Float): Float {
    val scaledDensity = context.resources.displayMetrics.scaledDensity
    return px / scaledDensity
}

/**
 * Loads flip_in_left, overrides its duration with the given value in milliseconds, then starts it
 * on this button.
 */
fun Button.slideInAnimation(context: Context, duration: Long) {
    val animation = AnimationUtils.loadAnimation(
        context,
        R.anim.flip_in_left
    )
    animation.duration = duration
    this.startAnimation(animation)
}

/**
 * Plays flip_in_right on this button, then hides btnOption (not necessarily this button) when the
 * animation ends. INVISIBLE keeps btnOption's layout space. The listener is attached within the
 * same call, before any frame is drawn, so the end callback still fires.
 */
fun Button.slideOutAnimation(context: Context, duration: Long, btnOption: Button) {
    val animation = AnimationUtils.loadAnimation(
        context,
        R.anim.flip_in_right
    )
    animation.duration = duration
    this.startAnimation(animation)

    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            btnOption.visibility = View.INVISIBLE
        }

        override fun onAnimationStart(p0: Animation?) {


        }
    })
}

fun Activity.openFaceBook() {
    runOnUiThread {
        var uri = Uri.parse("https://www.facebook.com/examplepage")
        try {
            if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage")
            }
        } catch (e: PackageManager.NameNotFoundException) {

        }

        startActivity(Intent(Intent.ACTION_VIEW, uri))

    }

}

/**
 * ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email. The subject is
 * built from the app_name string.
 */
fun Activity.mailNow() {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
    intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + resources.getString(R.string.app_name) + " - Suggestions")
    intent.putExtra(Intent.EXTRA_TEXT, "Hi Developer, \n")
    startActivity(Intent.createChooser(intent, "Send email..."))
}

/**
 * Parses a UTC timestamp with milliseconds and a literal Z, then formats it in the fixed GMT+05:30
 * zone regardless of the device zone, so 10:15 GMT becomes 03:45 PM. Input without the .SSS part
 * fails to parse, is logged, and yields an empty string. The output formatter takes the AM/PM
 * marker from the default locale.
 */
fun Fragment.convertISOtoLocal(ISODate: String): String {
    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val gmt = sdf.parse(ISODate)
        val sdfApt = SimpleDateFormat("dd/MM/yyyy, hh:mm a")
        sdfApt.timeZone = TimeZone.getTimeZone("GMT+05:30")
        return sdfApt.format(gmt)
    } catch (e: ParseException) {
        Log.e("Date Parse Error", "Date Format not supported")
        return ""
    }
}

/**
 * Activity copy of the Fragment version above, with the same pattern, zone and empty-string result
 * on parse failure.
 */
fun Activity.convertISOtoLocal(ISODate: String): String {
    try {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val gmt = sdf.parse(ISODate)
        val sdfApt = SimpleDateFormat("dd/MM/yyyy, hh:mm a")
        sdfApt.timeZone = TimeZone.getTimeZone("GMT+05:30")
        return sdfApt.format(gmt)
    } catch (e: ParseException) {
        Log.e("Date Parse Error", "Date Format not supported")
        return ""
    }
}

/**
 * Shows a ProgressBarDialog at 0 percent, then starts a ZipFileDownloader for url with fileName,
 * targetDir and fileSizeInKBs. Progress callbacks update the dialog. Completion dismisses it, then
 * calls onSuccess. On failure, a fixed Tamil error message is shown and onFailure runs right after
 * the message appears, not after the user closes it.
 */
fun Activity.downloadZipFile(
    fileName: String, targetDir: String, fileSizeInKBs: Int, title: String, message: String, url: String, onSuccess: () -> Unit,
    onFailure: () -> Unit
) {

    val dialog = ProgressBarDialog(this)
    dialog.show()
    dialog.setDialog(title, message)
    dialog.setProgress(0)

    ZipFileDownloader(this, fileName, targetDir, fileSizeInKBs, object : ZipFileDownloaderListener() {
        override fun zipFileDownloading(percentage: Int) {
            dialog.setProgress(percentage)
        }

        override fun zipFileDownloadCompleted() {
            dialog.dismiss()
            onSuccess()
        }

        // Only this callback wraps its work in runOnUiThread. The progress and completion
        // callbacks touch the dialog on whichever thread the downloader calls them from.
        override fun zipFileFailed() {
            val activity = this@downloadZipFile
            activity.runOnUiThread {
                dialog.dismiss()
                activity.showMessageDialog("பதிவிறக்கம் தோல்வி அடைந்தது", "தயவு செய்து தங்கள் மொபைலில் இன்டர்நெட்டை சரிசெய்து, மீண்டும் முயற்சிக்கவும்.") {
                }
                onFailure()
            }
        }

    }, true).execute(url)
}

/**
 * Like showArticleImage, but url is used as a full address and the Activity itself configures the
 * loader.
 */
fun Activity.showImage(url: String, imageView: ImageView): ImageLoader {
    val mImageLoader = ImageLoader.getInstance()
    mImageLoader.init(ImageLoaderConfiguration.Builder(this).build())
    mImageLoader.displayImage(
        url,
        imageView, DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.no_image).build())
    return mImageLoader
}

/**
 * The dialog receives the app details in its constructor, and only the OK handler through
 * setDialog after show().
 */
fun Activity.showPromoDialog(
    appTitle: String,
    appDescription: String,
    appImgUrl: String,
    okBtnHandler: () -> Unit
) {
    val dialog = PromoAppDialog(
        this,
        appTitle,
        appDescription,
        appImgUrl
    )
    dialog.show()
    dialog.setDialog(okBtnHandler)
}

/**
 * Builds an adaptive anchored banner sized to layout, starts loading it, and adds it to layout
 * right away, before any ad has arrived.
 */
fun Activity.showBanner(layout: ViewGroup) {
    // Uses the layout's width once it has been measured, else the full screen width, then converts
    // pixels to dp and truncates. For example, 1080 px at density 2.75 gives 392 dp, which is
    // requested for the current orientation.
    fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels =
            if (layout.width.toFloat() == 0.0f) outMetrics.widthPixels.toFloat() else layout.width.toFloat()
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    // Size and unit id are both set before loadAd, because AdView needs them before it can load.
    val ad_view = AdView(this)
    ad_view.adSize = getAdSize()
    ad_view.adUnitId = adIdBanner
    ad_view.loadAd(AdRequest.Builder().build())
    layout.addView(ad_view)
}

/**
 * With no action, the null pair is forwarded unchanged to CustomDialog.
 */
fun Activity.informUser(
    title: String,
    message: String,
    action: Pair<String, () -> Unit>? = null
) {
    val dialog = CustomDialog(this)
    dialog.show()
    dialog.setDialog(title, message, action)

}

/**
 * Each option pairs a button label with its handler; CustomDialog receives both pairs in the order
 * given.
 */
fun Activity.askUser(
    title: String,
    message: String,
    option1: Pair<String, () -> Unit>,
    option2: Pair<String, () -> Unit>
) {
    val dialog = CustomDialog(this)
    dialog.show()
    dialog.setDialog(title, message, option1, option2)

}

/**
 * GET that reports every outcome through responder(success, statusCode, jsonObject, jsonArray). A
 * JSON object body fills the third argument, an array fills the fourth, and a non-JSON body gives
 * success with both null. Every failure reports false with both null, whatever body came back, so
 * error bodies reach only the log.
 */
fun Activity.httpGetJSON(url: String, responder: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    // false leaves the library's NoHttpResponseException workaround off; 80 and 443 are the HTTP
    // and HTTPS ports.
    val client = AsyncHttpClient(false, 80, 443)
    // Allows up to two retries, with no sleep between attempts.
    client.setMaxRetriesAndTimeout(2, 0)
    // Kotlin's indexing syntax here calls AsyncHttpClient.get(context, url, handler), with the
    // Activity as the request's context.
    client[this, url, object : JsonHttpResponseHandler() {
        override fun onSuccess(
            statusCode: Int,
            headers: Array<Header?>?,
            response: JSONArray?
        ) {
            responder(true, statusCode, null, response)
        }

        override fun onSuccess(
            statusCode: Int,
            headers: Array<Header?>?,
            response: JSONObject?
        ) {
            responder(true, statusCode, response, null)
        }

        override fun onSuccess(
            statusCode: Int,
            headers: Array<Header?>?,
            responseString: String?
        ) {
            responder(true, statusCode, null, null)
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<Header?>?,
            responseString: String?,
            throwable: Throwable?
        ) {
            log("HTTP Error: Code: $statusCode, Response: $responseString")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<Header?>?,
            throwable: Throwable?,
            errorResponse: JSONArray?
        ) {
            log("HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<Header?>?,
            throwable: Throwable?,
            errorResponse: JSONObject?
        ) {
            log("HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }
    }]
}

/**
 * POST counterpart of httpGetJSON. jsonData is serialised once into a UTF-8 body sent as
 * application/json, and responses map to responder the same way. The client uses its default
 * constructor settings.
 */
fun Activity.httpPostJSON(
    url: String, jsonData: JSONObject, responder: (Boolean,
                                                   Int, JSONObject?, JSONArray?) -> Unit
) {
    val client = AsyncHttpClient()
    client.setMaxRetriesAndTimeout(2, 0)
    val entity =
        StringEntity(jsonData.toString(), "UTF-8")
    client.post(
        this,
        url,
        entity,
        "application/json",
        object : JsonHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                response: JSONArray?
            ) {
                responder(true, statusCode, null, response)
            }

            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                response: JSONObject?
            ) {
                responder(true, statusCode, response, null)
            }

            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseString: String?
            ) {
                responder(true, statusCode, null, null)
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header?>?,
                responseString: String?,
                throwable: Throwable?
            ) {
                log("HTTP Error: Code: $statusCode, Response: $responseString")
                Log.e(WHILOGS, "HTTP Error", throwable)
                responder(false, statusCode, null, null)
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header?>?,
                throwable: Throwable?,
                errorResponse: JSONArray?
            ) {
                log("HTTP Error: Code: $statusCode, Response: $errorResponse")
                Log.e(WHILOGS, "HTTP Error", throwable)
                responder(false, statusCode, null, null)
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header?>?,
                throwable: Throwable?,
                errorResponse: JSONObject?
            ) {
                log("HTTP Error: Code: $statusCode, Response: $errorResponse")
                Log.e(WHILOGS, "HTTP Error", throwable)
                responder(false, statusCode, null, null)
            }
        })
}

/**
 * Plain-text GET. On success, responder gets the raw body; on failure, the body is logged and
 * responder gets null.
 */
fun Activity.httpGetText(url: String, responder: (Boolean, Int, String?) -> Unit) {
    val client = AsyncHttpClient()
    client.setMaxRetriesAndTimeout(2, 0)
    client[this, url, object : TextHttpResponseHandler() {
        override fun onSuccess(
            statusCode: Int,
            headers: Array<out Header?>?,
            responseString: String?
        ) {
            responder(true, statusCode, responseString)
        }

        override fun onFailure(
            statusCode: Int,
            headers: Array<out Header?>?,
            responseString: String?,
            throwable: Throwable?
        ) {
            log("HTTP Error: Code: $statusCode, Response: $responseString")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null)
        }
    }]
}


/**
 * 2021 selects the 2021 archive and folder; every other year falls back to the 2020 archive. The
 * numbers passed are the fileSizeInKBs argument of downloadZipFile.
 */
fun Activity.downloadYearBook(year: Int, onSuccess: () -> Unit, onFailure: () -> Unit) {
    if (year == 2021) {
        downloadZipFile(
            "year-book-2021.zip",
            "year-2021",
            345200,
            getString(R.string.please_wait),
            "2021ம் ஆண்டு பற்றிய தகவல்களை பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
            "https://cdn.example/calendar/tamil/year_book/2021_1/year-book-2021.zip", onSuccess, onFailure
        )
    } else {
        downloadZipFile(
            "year-book-2020.zip", "year-2020", 120000, getString(R.string.please_wait), "2020ம் ஆண்டு பற்றிய தகவல்களை பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
            "https://cdn.example/calendar/tamil/year_book/2020/year-book-2020.zip", onSuccess, onFailure
        )
    }
}

/**
 * Fixed archive, folder and size for the general data set. Progress, error dialog and callbacks
 * all come from downloadZipFile.
 */
fun Activity.downloadTnpscGenerals(onSuccess: () -> Unit, onFailure: () -> Unit) {

    downloadZipFile(
        "TamilGeneralData.zip", "tnpsc-generals", 120000, getString(R.string.please_wait), "Tnpsc Question Bank சம்பந்தமான" +
                " தகவல்களை பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
        "https://storage.example/tnpsc/tnpsc_generals/TamilGeneralData.zip", onSuccess, onFailure
    )
}

fun Activity.downloadKattayaTamilData(onSuccess: () -> Unit, onFailure: () -> Unit) {
    downloadZipFile(
        "kattaya_tamil.zip", "kattaya-tamil", 149731, getString(R.string.please_wait), "Tnpsc கட்டாய தமிழ் சம்பந்தமான" +
                " தகவல்களை பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
        "https://cdn.example/tnpsc/kattaya_tamil/kattaya_tamil.zip", onSuccess, onFailure
    )
}

/**
 * Shares fileName and targetDir with downloadTNPSCQPExpertsNextSet, so every set downloads into
 * the same folder.
 */
fun Activity.downloadTNPSCQPExperts(onSuccess: () -> Unit, onFailure: () -> Unit) {
    downloadZipFile(
        "tnpscQPExperts.zip", "tnpscQPExperts", 120000, getString(R.string.please_wait), "TNPSC Question paper சம்பந்தமான" +
                " தகவல்களை பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
        "https://cdn.example/tnpsc/questionbank/tnpscQPExperts.zip", onSuccess, onFailure
    )
}

/**
 * id picks the archive by number, so id 7 fetches 7.zip. Everything else matches
 * downloadTNPSCQPExperts.
 */
fun Activity.downloadTNPSCQPExpertsNextSet(id: Int, onSuccess: () -> Unit, onFailure: () -> Unit) {
    downloadZipFile(
        "tnpscQPExperts.zip", "tnpscQPExperts", 120000, getString(R.string.please_wait), "TNPSC Question paper " +
                " பதிவிறக்கம் செய்கிறோம், சற்று காத்திருக்கவும்.",
        "https://cdn.example/tnpsc//questionbank/$id.zip", onSuccess, onFailure
    )
}


/**
 * Span that reports the tagId captured when it was created, and forces blue text over the default
 * link colour.
 */
private fun clickableTagSpan(click: (tagId: Int) -> Unit, tagId: Int): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(view: View) {
            click(tagId)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
        }
    }

}

/**
 * Displays tagNames with each double backtick turned into two spaces. The replacement keeps the
 * length, so offsets found in tagNames match the shown text. The i-th piece split on lineBreaker
 * gets blue, underline and a click span reporting tagIds[i], so tagIds needs at least as many
 * entries as there are pieces. Pieces are located with indexOf from 0, so a repeated piece marks
 * its first occurrence.
 */
fun TextView.setTagClickable(tagNames: String, lineBreaker: String, tagIds: Array<Int>, click: (tagId: Int) -> Unit) {
    setText(SpannableStringBuilder(tagNames.replace("``", "  ")), TextView.BufferType.SPANNABLE)
    val spans = text as Spannable
    val wordList = tagNames.split(lineBreaker)

    if (!wordList.isEmpty()) {
        for (i in 0 until wordList.size) {
            val start = tagNames.indexOf(wordList[i], 0, false)
            spans.setSpan(ForegroundColorSpan(Color.BLUE), start, start + wordList[i].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spans.setSpan(UnderlineSpan(), start, start + wordList[i].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spans.setSpan(clickableTagSpan(click, tagIds[i]), start, start + wordList[i].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Each pass sets LinkMovementMethod, which makes ClickableSpans react to taps. It then
            // re-sets the text from the same Spannable, trimmed of outer whitespace, so after the
            // last pass every span is shown.
            val clickable = LinkMovementMethod.getInstance()
            movementMethod = clickable
            setText(spans.trim())
        }
    }
}

/**
 * Divides device pixels by scaledDensity, so 36 px at 2.0 gives 18.
 */
fun pixelsToSp(context: Context, px: Float): Float {
    val scaledDensity = context.resources.displayMetrics.scaledDensity
    return px / scaledDensity
}


/**
 * day follows Calendar.DAY_OF_WEEK numbering, where 2 is Monday and 7 is Saturday. 1, and any
 * value outside 2 to 7, falls into the else branch and gives Sunday. isEn picks English over Tamil
 * and isShorter picks the short form, so (3, true, true) gives Tue.
 */
fun getWeekDay(day: Int, isEn: Boolean = false, isShorter: Boolean = false): String {
    return when (day) {
        2 -> if (isEn) if (isShorter) "Mon" else "Monday" else if (isShorter) "திங்கள்" else "திங்கட்கிழமை"
        3 -> if (isEn) if (isShorter) "Tue" else "Tuesday" else if (isShorter) "செவ்வாய்" else "செவ்வாய்க்கிழமை"
        4 -> if (isEn) if (isShorter) "Wed" else "Wednesday" else if (isShorter) "புதன்" else "புதன்கிழமை"
        5 -> if (isEn) if (isShorter) "Thu" else "Thursday" else if (isShorter) "வியாழன்" else "வியாழக்கிழமை"
        6 -> if (isEn) if (isShorter) "Fri" else "Friday" else if (isShorter) "வெள்ளி" else "வெள்ளிக்கிழமை"
        7 -> if (isEn) if (isShorter) "Sat" else "Saturday" else if (isShorter) "சனி" else "சனிக்கிழமை"
        else -> if (isEn) if (isShorter) "Sun" else "Sunday" else if (isShorter) "ஞாயிறு" else "ஞாயிற்றுக்கிழமை"
    }
}

/**
 * Uses the default locale and time zone. Text that does not match format makes parse throw
 * ParseException, which is not caught here.
 */
@SuppressLint("SimpleDateFormat")
fun dateFromString(value: String, format: String): Date? {
    val sdf = SimpleDateFormat(format)
    return sdf.parse(value)
}

/**
 * Absolute difference truncated to whole days, so argument order does not matter: 36 hours apart
 * gives 1, and 23 hours gives 0.
 */
fun Date.diffInDays(target: Date): Int {
    val diffInMillies = abs(time - target.time)
    return TimeUnit.MILLISECONDS.toDays(diffInMillies).toInt()
}

/**
 * Each display property builds a fresh SimpleDateFormat on every access, in the default locale and
 * time zone; only the pattern differs between them.
 */
@get:SuppressLint("SimpleDateFormat")
val Date.displayStringWithSlash: String
    get() {
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        return sdf.format(this)
    }

@get:SuppressLint("SimpleDateFormat")
val Date.displayStringWithSlashCurrentAffairs: String
    get() {
        // Day and month are not zero-padded, and the year shows only two digits.
        val sdf = SimpleDateFormat("d/M/yy")
        return sdf.format(this)
    }

@get:SuppressLint("SimpleDateFormat")
val Date.displayStringWithSlashShortYear: String
    get() {
        val sdf = SimpleDateFormat("dd/MM/yy")
        return sdf.format(this)
    }

@get:SuppressLint("SimpleDateFormat")
val Date.displayStringWithHyphen: String
    get() {
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        return sdf.format(this)
    }

@get:SuppressLint("SimpleDateFormat")
val Date.displayStringNoSeparator: String
    get() {
        // Eight digits with no separators, day first.
        val sdf = SimpleDateFormat("ddMMyyyy")
        return sdf.format(this)
    }

@get:SuppressLint("SimpleDateFormat")
val Date.displayString: String
    get() {
        val sdf = SimpleDateFormat("dd.MM.yyyy")
        return sdf.format(this)
    }


/**
 * 12-hour clock with an unpadded hour and the AM/PM marker from the default locale.
 */
@get:SuppressLint("SimpleDateFormat")
val Date.timeHHMM: String
    get() {
        val sdf = SimpleDateFormat("h:mm a")
        return sdf.format(this)
    }

/**
 * Reads DAY_OF_WEEK in the default zone and maps it through getWeekDay to the short Tamil name.
 */
val Date.dayTa: String
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        return getWeekDay(dayOfWeek, isShorter = true)
    }

/**
 * Same lookup as dayTa, but returns the full Tamil day name.
 */
val Date.dayTaLengthier: String
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        return getWeekDay(dayOfWeek, isShorter = false)
    }

/**
 * Calendar.add moves by calendar days in the default zone, so the time of day is kept even across
 * a daylight-saving change.
 */
val Date.nextDay: Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.DATE, 1)
        return calendar.time
    }

val Date.prevDay: Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.DATE, -1)
        return calendar.time
    }

/**
 * Seven calendar days back, with the same time of day.
 */
val Date.prevWeek: Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.DATE, -7)
        return calendar.time
    }

/**
 * Moves one month forward, then pins day 1. The result is always the first of the following month,
 * with the original time of day, so a 31st never spills into the month after.
 */
val Date.nextMonth: Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.MONTH, 1)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        return calendar.time
    }

/**
 * Mirror of nextMonth: the first of the previous month, with the time kept. January wraps to
 * December of the year before.
 */
val Date.prevMonth: Date
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.add(Calendar.MONTH, -1)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        return calendar.time
    }

/**
 * Calendar.MONTH is zero-based: January gives 0 and December gives 11, matching getMonthIndex's
 * results.
 */
val Date.currentMonth: Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar[Calendar.MONTH]
    }

val Date.currentYear: Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar[Calendar.YEAR]
    }

/**
 * Day of the month, from 1 to 31.
 */
val Date.currentDate: Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar[Calendar.DATE]
    }

/**
 * Week numbering follows the default locale's first day of the week and minimal-days rule, so the
 * same date can give different numbers on different devices.
 */
val Date.week: Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = this
        return calendar[Calendar.WEEK_OF_YEAR]
    }

/**
 * Sets DAY_OF_WEEK within the week as the default locale defines it, keeping the time of day.
 * Where weeks start on Monday, the Sunday found falls after this date.
 */
val Date.startOfWeek: Date
    get() {
        val cal = Calendar.getInstance()
        cal.time = this
        cal[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        return cal.time
    }

/**
 * Saturday of the same locale week, with the same time of day.
 */
val Date.endOfWeek: Date
    get() {
        val cal = Calendar.getInstance()
        cal.time = this
        cal[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
        return cal.time
    }

/**
 * Returns a non-null Date. A string that does not fit format throws ParseException to the caller.
 */
fun String.date(format: String): Date {
    @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat(format)
    return sdf.parse(this)
}

/**
 * Matches exact upper-case three-letter codes only: "MAR" gives 2, while "Mar" or "MARCH" gives
 * -1.
 */
fun Activity.getMonthIndex(month: String): Int {
    val months = arrayOf(
        "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
        "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
    )
    return months.indexOf(month)
}

/**
 * True only for years in the inclusive range, read in the default time zone.
 */
val Date.hasData: Boolean
    get() {
        val c = Calendar.getInstance()
        c.time = this
        return c[Calendar.YEAR] in 2020..2025
    }

/**
 * Same check as hasData, but the range starts one year later.
 */
val Date.hasDataForDownload: Boolean
    get() {
        val c = Calendar.getInstance()
        c.time = this
        return c[Calendar.YEAR] in 2021..2025
    }

/**
 * 1 for the first day of the year, up to 365 or 366.
 */
val Date.dayOfYear: Int
    get() {
        val c = Calendar.getInstance()
        c.time = this
        return c[Calendar.DAY_OF_YEAR]
    }

/**
 * Returns the index of the first element object that has key, or null when none does. An element
 * that is not an object makes getJSONObject throw JSONException.
 */
fun getContentIndex(articleContentArray: JSONArray, key: String): Int? {
    val size = articleContentArray.length()
    for (i in 0 until size) {
        val item = articleContentArray.getJSONObject(i)
        if (item.has(key)) {
            return i
        }
    }
    return null
}

/**
 * Greedily packs tags into display rows of up to three. The usable width is the screen pixel width
 * divided by scaledDensity, minus 24 dp converted to pixels. At each position it tries three tags
 * when at least three remain, then two, then one. Unused slots hold "" and -1, and tagIds must be
 * at least as long as tags.
 */
fun divideTags(activity: Activity, tags: Array<String>, tagIds: Array<Int>): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
    val splitTags = ArrayList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>>()

    val displayMetrics = DisplayMetrics()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // because of display class
        activity.display?.getRealMetrics(displayMetrics)

    } else {
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
    }

    val scales = activity.resources.displayMetrics.scaledDensity
    var screenWidth = (displayMetrics.widthPixels / scales)

    screenWidth -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, activity.resources.displayMetrics)

    var i = 0

    while (i < tags.size) {
        // A fresh Paint at 18 px measures each candidate, and the test is strict, so a sum equal
        // to the width does not fit. For example, with width 300, widths 100+120+90=310 fail as a
        // triple, then 220 fits as a pair, so i advances by 2.
        val paint = Paint()
        paint.textSize = 18f
        if (tags.size - i >= 3) {
            if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) + paint.measureText(tags[i + 2]) < screenWidth) {
                splitTags.add(
                    Pair(
                        Triple(tags[i], tags[i + 1], tags[i + 2]),
                        Triple(tagIds[i], tagIds[i + 1], tagIds[i + 2])
                    )
                )
                i += 3
                continue
            }
            if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) < screenWidth) {
                splitTags.add(
                    Pair(
                        Triple(tags[i], tags[i + 1], ""),
                        Triple(tagIds[i], tagIds[i + 1], -1)
                    )
                )
                i += 2
                continue
            }
        } else if (tags.size - i == 2) {
            if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) < screenWidth) {
                splitTags.add(
                    Pair(
                        Triple(tags[i], tags[i + 1], ""),
                        Triple(tagIds[i], tagIds[i + 1], -1)
                    )
                )
                i += 2
                continue
            }
        }

        // Reached when no grouping fits: a single remaining tag, a pair too wide when two remain,
        // or a lone tag wider than the row.
        splitTags.add(
            Pair(
                Triple(tags[i], "", ""),
                Triple(tagIds[i], -1, -1)
            )
        )

        i += 1
    }

    return splitTags
}


/**
 * Signed result, positive when this date is later than date. TimeUnit.convert truncates toward
 * zero, so -36 hours gives -1 and +23 hours gives 0.
 */
fun Date.daysBetween(date: Date): Int {
    val diff = this.time - date.time
    return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
}

/**
 * Counts truncated days from midnight at the start of 2020, in the default zone, to this date. A
 * null parse result gives 0.
 */
fun Date.totalDaysSince2020(): Int {
    val firstDate = dateFromString("01/01/2020", "dd/MM/yyyy") ?: return 0
    return daysBetween(firstDate)
}

/**
 * A null parse result gives 1. A string that does not fit dd/MM/yyyy makes SimpleDateFormat throw
 * ParseException.
 */
fun Date.totalDays(dateString: String): Int {
    val firstDate = dateFromString(dateString, "dd/MM/yyyy") ?: return 1
    return daysBetween(firstDate)
}

/**
 * Text form of clickableTagSpan: the click reports the captured text itself.
 */
private fun clickableTextSpan(click: (text: String) -> Unit, text: String): ClickableSpan {
    return object : ClickableSpan() {
        override fun onClick(view: View) {
            click(text)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
        }
    }

}

/**
 * Splits text on lineBreaker and makes clickable only the pieces whose lower-cased form is in
 * words, so words must hold lower-case entries. The click still reports the piece in its original
 * case. Offsets come from each piece's first occurrence, so a repeated word is marked once. The
 * movement method and trimmed text are set once after the loop.
 */
fun TextView.setTextClickable(text: String, lineBreaker: String, words: Array<String>, click: (text: String) -> Unit) {

    setText(SpannableStringBuilder(text), TextView.BufferType.SPANNABLE)
    val spans = getText() as Spannable

    val wordList = text.split(lineBreaker)

    if (!wordList.isEmpty()) {
        var i = 0
        val size = wordList.size

        while (i < size) {
            val index = i++

            if (words.contains(wordList[index].lowercase(Locale.getDefault()))) {
                val start = text.indexOf(wordList[index], 0, false)

                spans.setSpan(ForegroundColorSpan(Color.BLUE), start, start + wordList[index].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spans.setSpan(UnderlineSpan(), start, start + wordList[index].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spans.setSpan(clickableTextSpan(click, wordList[index]), start, start + wordList[index].length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        }
        movementMethod = LinkMovementMethod.getInstance()
        setText(spans.trim())
    }
}

/**
 * Shows the selected icon when the lower-cased word is in the application's favoriteWords. After
 * each lite click animation, it flips a local flag, swaps the icon, adds or removes the
 * lower-cased word and calls saveFavoriteWords. The flag lives in this closure, so changes made to
 * favoriteWords elsewhere are not reflected in this view.
 */
fun ImageView.handleFavorite(word: String, activity: Activity) {
    // Requires the application object to be a TnpscApplication; any other type throws
    // ClassCastException.
    val application = activity.application as TnpscApplication
    var favorite = false
    if (application.favoriteWords.contains(word.lowercase(Locale.getDefault()))) {
        setImageResource(R.drawable.favorite_selected)
        favorite = true
    }

    this.liteClickAnimation(activity) {
        favorite = !favorite
        setImageResource(if (favorite) R.drawable.favorite_selected else R.drawable.favorite_default)
        if (favorite) {
            application.favoriteWords.add(word.lowercase(Locale.getDefault()))
        } else {
            application.favoriteWords.remove(word.lowercase(Locale.getDefault()))
        }
        application.saveFavoriteWords()
    }
}

/**
 * Renders view to a bitmap first, which also replaces the view's background, then shows the
 * preview with header. The dialog is returned so the caller can act on it later.
 */
fun Activity.showShareDialog(view: View, header: String): SharePreviewDialog {
    val dialog = SharePreviewDialog(this, createBitmapFromView(view))
    dialog.show()
    dialog.setDialog(header)
    return dialog
}

/**
 * Writes the bitmap as a PNG named by the current millisecond time into the cache directory; PNG
 * is lossless, so quality 100 has no effect. From Android N, the file: URI is swapped for a
 * FileProvider URI whose authority must match a manifest provider. If getUriForFile throws, the
 * earlier file: URI is returned. Any exception is printed, and the URI built so far, possibly
 * null, is returned.
 */
fun getImageUri(bitmap: Bitmap, mContext: Activity): Uri? {
    var uri: Uri? = null
    try {
        val file = File(mContext.cacheDir, System.currentTimeMillis().toString() + ".png")
        val fOut = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)

        fOut.flush()
        fOut.close()
        file.setReadable(true, false)
        uri = Uri.fromFile(file)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                mContext, "com.loopj.android.http.fileProvider", file)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return uri
}

fun Activity.createBitmapFromView(view: View): Bitmap {
    //Provide the height and width of the view
    val height = view.height
    // The view must already be laid out. A zero width or height makes createBitmap throw
    // IllegalArgumentException.
    val width = view.width
    //Create a bitmap to convert view to bitmap in it
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Assigns bg_rect_rounded as the view's background before drawing, so the on-screen view keeps
    // this background after the call.
    view.background = ContextCompat.getDrawable(this.applicationContext, R.drawable.bg_rect_rounded)
    val bgDrawable = view.background
    bgDrawable?.draw(canvas)
    // view.draw paints the view's own background and content over whatever bgDrawable drew.
    view.draw(canvas)
    return bitmap
}

/**
 * color is a colour resource id, resolved through ContextCompat.getColor, and below Lollipop
 * nothing changes. statusBarColor takes effect only while the window draws system bar backgrounds
 * and is not translucent, hence the flags are set first.
 */
fun Activity.setStatusBarColor(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val window = window
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, color)
    }
}

/**
 * handler runs only when the dialog reports a non-null date. The dialog is dismissed either way,
 * and the second callback argument is ignored.
 */
fun Activity.showDatePicker(handler: (date: Date) -> Unit) {
    val dialog = DatePickerDialog(this, false)
    dialog.show()
    dialog.setDialog { date, _ ->
        date?.let {
            handler(it)
        }
        dialog.dismiss()
    }

}

/**
 * Integer division drops leftover milliseconds, and minutes are never folded into hours: 125000
 * gives 02:05, and 3725000 gives 62:05.
 */
fun milliSecondsToMinutesAndSeconds(duration: Int): String {
    val seconds = duration / 1000
    val minutes = seconds / 60
    val remainderSeconds = seconds % 60
    return String.format("%02d", minutes) + ":" + String.format("%02d", remainderSeconds)
}

/**
 * Sends plain text with ACTION_SEND through a chooser whose title is in Tamil.
 */
fun Activity.shareText(shareText: String) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, shareText)
        type = "text/plain"
    }

    val shareIntent = Intent.createChooser(sendIntent, "பகிருங்கள்")
    startActivity(shareIntent)
}

/**
 * Opens the watch page for videoId with ACTION_VIEW, handled by whichever app claims that link.
 */
fun Activity.showYoutube(videoId: String) {

    val intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId"))
    startActivity(intent)
}

/**
 * The default drawable is resolved against this Activity. Passing null explicitly makes drawable!!
 * throw NullPointerException.
 */
fun Activity.showCommonListDialog(
    header: String,
    titles: Array<String>,
    drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.bg_rect_rounded),
    listener: (Int) -> Unit
) {
    val dialog = CommonListViewDialog(this)
    dialog.show()
    dialog.setDialog(header, titles, drawable!!, listener = listener)

}


/**
 * Finds className in the first array and returns the Tamil label at the same index, so 9 gives the
 * fourth entry. Numbers outside 6 to 12 get a fixed fallback label.
 */
fun Activity.getClassNameKattayaTamil(className: Int): String {
    val classes = Pair(arrayOf(6, 7, 8, 9, 10, 11, 12), arrayOf("ஆறாம் வகுப்பு",
        "ஏழாம் வகுப்பு",
        "எட்டாம் வகுப்பு",
        "ஒன்பதாம் வகுப்பு",
        "பத்தாம் வகுப்பு",
        "பதினொன்றாம் வகுப்பு",
        "பனிரெண்டாம் வகுப்பு"))
    val classIndex = classes.first.indexOf(className)
    return if (classIndex != -1) {
        classes.second[classIndex]
    } else {
        "மற்றவை"
    }
}


/**
 * Each getter returns a fixed string on every access. showBanner reads adIdBanner when it creates
 * the AdView.
 */
val adIdBanner: String
    get() = "YOUR_ADMOB_BANNER_UNIT_ID"
val adIdInterstitial: String
    get() = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
val adIdNative: String
    get() = "YOUR_ADMOB_NATIVE_UNIT_ID"
