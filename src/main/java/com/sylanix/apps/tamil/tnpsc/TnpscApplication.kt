/*
 * Holds app-wide state for the application process and wraps its persisted settings in one private
 * SharedPreferences file named "sylanix". Most methods are paired getters and setters. Each opens
 * that file, then reads one key with a fixed default or writes one key through apply or commit.
 * onCreate copies two flags into fields, and the matching setters update both the field and the
 * file so the two stay equal. Several mutable sets are filled by load methods that split a stored
 * string and written back by save methods that join them, so a load must run before a save or the
 * stored list is replaced by only what is in memory. JSON helpers read files under filesDir and
 * return null when a file is absent or does not parse.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import androidx.multidex.MultiDex
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance exists per process, so the public fields below act as shared in-memory state for
 * every component that reaches the application object, and they last as long as the process.
 */
@Suppress("KotlinConstantConditions")
class TnpscApplication : Application() {
    /**
     * Mirror of the "PrefFilesDownloaded" flag. onCreate loads it, and only setFilesDownloaded
     * changes it, which also writes the preference.
     */
    var hasFilesDownloaded: Boolean = false
    /**
     * Article ids kept in memory. loadFavouriteArticles fills this set, and saveFavoriteArticles
     * writes it as one "##"-joined string.
     */
    var favoriteArticles = mutableSetOf<String>()
    /**
     * Filled by loadFavouriteCurrentAffairs and saved by saveFavoriteCurrentAffairs, with the same
     * "##" joining as the article favorites.
     */
    var favoriteCurrentAffairs = mutableSetOf<String>()
    /**
     * Filled and saved by loadTnpscExpertsQpIdsList and saveTnpscExpertsQpIdsList under
     * "PrefTnpscExpertsQpIdsList", joined with "##".
     */
    var tnpscExamWrittenList = mutableSetOf<String>()
    /**
     * Empty until loadEnWordsData succeeds. It then holds every word of zip/en-words.json in lower
     * case, ordered by the letter keys a to z and then by position within each array.
     */
    var enWords: Array<String> = emptyArray()
    /**
     * Empty until loadTaWordsData succeeds. Each inner array is one item of the "words" array in
     * zip/ta-words.json, with its strings in file order.
     */
    var taWords: Array<Array<String>> = emptyArray()

    /**
     * Favorite and history words use "~~" as separator rather than "##". Both sets load together
     * in loadFavoritesAndHistory but are saved by separate methods.
     */
    var favoriteWords = mutableSetOf<String>()
    var historyWords = mutableSetOf<String>()
    /**
     * Copy of "ADS_REMOVED", read once in onCreate. setAdsRemoved turns it on in memory and in the
     * file, and no method here turns it back off.
     */
    var adsRemoved: Boolean = false


    /**
     * Called when the application is starting, before any other application objects have been
     * created. Overriding this method is totally optional!
     */
    override fun onCreate() {
        // The framework call runs first. The two reads after it cache persisted flags so callers
        // can check the fields without opening SharedPreferences.
        super.onCreate()
        adsRemoved = isAdsRemoved()
        checkFilesDownloaded()
    }

    /**
     * Called when the application context is starting, before any other application components.
     *
     * @param base - a [Context] object.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super so the base context exists. MultiDex has to be installed before any
        // class from a secondary dex file is loaded, which is why it sits here and not in
        // onCreate.
        MultiDex.install(this)
    }

    /**
     * Used to determine if rate popup option should be shown based on user data(number of app opened and has rated/denied or not)
     *
     * @return - returns true if rateus is shown else false.
     */
    fun canRatingNowShown(): Boolean {
        // All rate-popup state lives in the shared "sylanix" file. The stored version defaults to
        // 0, which is below any installed version code.
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val prefCurrentVersion: Int = sharedPreference.getInt("PrefAppCurrentVersionNo", 0)
        val packageManager: PackageManager = packageManager
        val info = packageManager.getPackageInfo(
            packageName, 0
        )
        // Installed version code, read the same way in resetRateusParams. From API 28 the long
        // code is converted to Int so it can be compared with the stored Int.
        val newVersion = if (SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
        // Because the stored version starts at 0, the first call after install, and the first
        // after each upgrade, take this branch and return false.
        if (newVersion > prefCurrentVersion) {
            // Order matters. resetRateusParams stores the new version and a count of 0, then
            // setTotalTimesPlayed(1) overwrites that 0, so the cycle restarts at 1. The
            // notification flags are cleared afterwards.
            resetRateusParams()
            setTotalTimesPlayed(1)
            resetNotificationPreferences()
        } else {
            //if already rated then don't show here
            val isUserRated = sharedPreference.getBoolean("PrefRateUsHasUserRated", false)
            val isUserDenied = sharedPreference.getBoolean("PrefRateUsHasUserDenied", false)
            val timesPlayedTillNow = sharedPreference.getInt("AppTotalTimesOpened", 0)
            // Worked cycle: after an upgrade the count is 1. The next call sees 1, which is not
            // above 1, and stores 2. The call after sees 2, resets the count to 0 and returns
            // true. Then 0 becomes 1, 1 becomes 2, and the popup is offered again on the following
            // call. Once rated or denied is true, only the increment below runs.
            if (!isUserRated && !isUserDenied && timesPlayedTillNow > 1) {
                resetTotalTimesPlayed()
                return true
            }
            // The key is read again here. It gives the same value as timesPlayedTillNow, since
            // nothing was written in between.
            setTotalTimesPlayed(sharedPreference.getInt("AppTotalTimesOpened", 0) + 1)
        }
        return false
    }

    /**
     * Reset the notification shown preference in preference.
     */
    private fun resetNotificationPreferences() {
        // Sets the install-date and promo notification flags back to false. Its only caller in
        // this class is the version-change branch of canRatingNowShown.
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("IS_INSTALL_DATE_RECEIVED", false)
        editor.apply()
        editor.putBoolean("IS_NOTIf_PROMO_SHOWN", false)
        editor.apply()
    }

    /**
     * Save the rate app - total times opened in app preference.
     */
    private fun setTotalTimesPlayed(totalTimesPlayed: Int) {
        // Writes the open counter that canRatingNowShown compares against 1. resetTotalTimesPlayed
        // stores 0 through this same method.
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("AppTotalTimesOpened", totalTimesPlayed)
        editor.apply()
    }

    /**
     * RateUs times total times opened - reset the value in preference to zero.
     */
    fun resetTotalTimesPlayed() {
        // After this sets the count to 0, the next two calls to canRatingNowShown only increment
        // it (0 to 1, then 1 to 2), and the third returns true, unless the user has rated or
        // denied.
        setTotalTimesPlayed(0)
    }

    /**
     * Persist the rateus given status on application preference.
     */
    fun setUserRated() {
        // Once true, canRatingNowShown no longer returns true until a version change runs
        // resetRateusParams, the only method here that clears this flag.
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefRateUsHasUserRated", true)
        editor.apply()
    }

    /**
     * Persist if user selected no from the rateus popup.
     */
    fun setUserDenied() {
        // Like setUserRated, this blocks the popup until the next version change resets the flag.
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefRateUsHasUserDenied", true)
        editor.apply()
    }

    /**
     * Reset the rateus required params (version no, rated, denied , total times opened) and recreate initial app state.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun resetRateusParams() {
        // The version and all three rate values go through one editor and one apply, so they are
        // saved as one batch.
        var sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        val packageManager: PackageManager = packageManager
        val info = packageManager.getPackageInfo(
            packageName, 0
        )
        val newVersion = if (SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
        // Storing the installed version is what makes later calls of canRatingNowShown take the
        // else branch until the app is upgraded again.
        editor.putInt("PrefAppCurrentVersionNo", newVersion)
        editor.putBoolean("PrefRateUsHasUserRated", false)
        editor.putBoolean("PrefRateUsHasUserDenied", false)
        editor.putInt("AppTotalTimesOpened", 0)
        editor.apply()
    }

    private fun isAdsRemoved(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to false, so ads count as present until setAdsRemoved has stored true.
        return sharedPreference.getBoolean("ADS_REMOVED", false)
    }

    fun setAdsRemoved() {
        // The field is set before the write, so code reading adsRemoved sees the change at once
        // while apply is still saving to disk in the background.
        adsRemoved = true
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("ADS_REMOVED", true)
        editor.apply()
    }

    fun isArticleSeen(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // One-way flag. setArticleSeen only ever stores true.
        return sharedPreference.getBoolean("IS_ARTICLE_OPENED", false)
    }

    fun setArticleSeen() {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("IS_ARTICLE_OPENED", true)
        editor.apply()
    }

    fun isAdShown(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Unlike the one-way flags such as "IS_ARTICLE_OPENED", setAdShown can store either value
        // here.
        return sharedPreference.getBoolean("PrefAdsShown", false)
    }

    fun setAdShown(isAdShown: Boolean) {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("PrefAdsShown", isAdShown)
        editor.apply()
    }

    fun setAppOpened() {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        // Stores the current time in milliseconds since the epoch. getNoOfDaysSinceLastOpened
        // measures elapsed time from this value.
        editor.putLong("AppLastOpenedDate", Date().time)
        editor.apply()
    }

    fun isDeviceOnline(): Boolean {
        // The as? cast yields null if the service is missing or of another type, and the method
        // then returns false.
        val connMgr = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        var isConnected: Boolean = false
        if (connMgr != null) {
            // Below API 23 the older NetworkInfo path is used. A connected network counts only if
            // its type is Wi-Fi or mobile, so any other type leaves isConnected false.
            if (SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connMgr.activeNetworkInfo ?: return false
                if (networkInfo.isConnected) {
                    isConnected =
                        networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE
                }
            } else {
                //Android >= 23
                // Returns a Network object corresponding to
                // the currently active default data network.
                val network = connMgr.activeNetwork ?: return false

                // Representation of the capabilities of an active network.
                val networkCapabilities = connMgr.getNetworkCapabilities(network) ?: return false

                // The or here evaluates both hasTransport calls. A network with any other
                // transport, such as Ethernet, matches no branch and falls through to the final
                // return.
                when {
                    // Indicates this network uses a Cellular transport. or
                    // Wi-Fi has network connectivity
                    networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) or networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) -> return true
                }
            }
        }
        // On the API 23 and later path this is reached only when neither transport matched, so
        // there it is always false.
        return isConnected
    }

    fun isOrientationChanged(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Either value can be stored through setOrientationChanged. False is returned until then.
        return sharedPreference.getBoolean("PrefOrientationChanged", false)
    }

    fun setOrientationChanged(status: Boolean) {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("PrefOrientationChanged", status)
        editor.apply()
    }

    fun getAdRemainingTimeInMillis(): Long {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The default 120000L * 5 is 600000 ms. It is returned until setAdRemainingTimeInMillis
        // has stored a value.
        return sharedPreference.getLong("prefAdsRemainingTime", 120000L * 5) // 10 mins
    }

    fun setAdRemainingTimeInMillis(timeInMillis: Long) {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putLong("prefAdsRemainingTime", timeInMillis)
        editor.apply()
    }

    @Throws(IOException::class)
    fun loadJSONFile(name: String): JSONObject? {
        // The name is resolved under the app's private files directory. Subfolders can be given in
        // the name, as loadEnWordsData does with "zip/".
        val file: File = File(filesDir.absolutePath + "/" + name)
        if (file.exists()) {
            // The whole file is read into one string, and use closes the reader even if reading
            // throws. Read errors are not caught and reach the caller.
            val content: String = file.inputStream().bufferedReader().use { it.readText() }
            try {
                return JSONObject(content)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun getNoOfDaysSinceLastOpened(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Using the current time as the default makes a never-set date give a difference near
        // zero, so the result is 0.
        val lastdate = sharedPreference.getLong("AppLastOpenedDate", Date().time)
        val diff = Date().time - lastdate
        // Integer division by 86,400,000 ms truncates: 36 hours (129,600,000 ms) gives 1, and 23
        // hours gives 0. If the stored time lies after the current clock, the result is 0 or
        // negative.
        return (diff / (24 * 60 * 60 * 1000)).toInt()
    }

    fun isUserIdSet(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // This flag and the "USER_ID" string are separate keys. setUUIDRegistered sets the flag
        // and setUserId stores the value, and neither method calls the other.
        return sharedPreference.getBoolean("IS_USER_RECEIVED_ID", false)
    }

    fun setUUIDRegistered() {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("IS_USER_RECEIVED_ID", true)
        editor.apply()
    }

    fun setUserId(uuid: String) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("USER_ID", uuid)
        editor.apply()
    }

    fun getStoredUserId(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns an empty string, not null, when no id has been stored.
        return sharedPreference.getString("USER_ID", "")
    }

    fun isUserBannerNameSet(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Flag only. The banner text itself is stored under "PrefUserNAMEBanner" by
        // setUserNameBanner.
        return sharedPreference.getBoolean("PrefIsUserNameSet", false)
    }

    fun setUserBannerNameRegistered() {
        var sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putBoolean("PrefIsUserNameSet", true)
        editor.apply()
    }

    fun setUserNameBanner(name: String) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefUserNAMEBanner", name)
        editor.apply()
    }

    fun getUserNameBanner(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Falls back to "THERE" when no banner name is stored.
        return sharedPreference.getString("PrefUserNAMEBanner", "THERE")
    }

    fun getLastStudy(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Stored as one string supplied by the caller. An empty string means nothing has been
        // saved.
        return sharedPreference.getString("resumeStudy", "")
    }

    fun setLastStudy(lastStudyInfo: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("resumeStudy", lastStudyInfo)
        editor.apply()
    }

    fun getProfileImagePath(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("profileImagePath", "")
    }

    fun setProfileImagePath(imagePath: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("profileImagePath", imagePath)
        editor.apply()
    }

    fun getActivityOpenCount(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // This key is shared with getArticleActivityOpenCount and setArticleActivityOpenCount
        // further down, so all four methods work on one counter.
        return sharedPreference.getInt("ACTIVITY_OPEN_COUNT", 0)
    }

    fun setActivityOpenCount(count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("ACTIVITY_OPEN_COUNT", count)
        editor.apply()
    }

    fun getLevelActivityIconsDownloadStatus(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Download flags for the level and category screens use separate keys, so setting one
        // leaves the other unchanged.
        return sharedPreference.getBoolean("BACKGROUND_ICONS_DOWNLOAD_STATUS_GENERAL_KNOWLEDGE_AND_TAMIL", false)
    }

    fun setLevelActivityIconsDownloadStatus(downloadStatus: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("BACKGROUND_ICONS_DOWNLOAD_STATUS_GENERAL_KNOWLEDGE_AND_TAMIL", downloadStatus)
        editor.apply()
    }

    fun isGeneralDataDownloaded(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // setGeneralDataDownloaded can store false as well as true, so this flag can be cleared.
        return sharedPreference.getBoolean("PrefGeneralDataDownloadStatus", false)
    }

    fun setGeneralDataDownloaded(downloadStatus: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefGeneralDataDownloadStatus", downloadStatus)
        editor.apply()
    }

    fun isKattayaTamilSeen(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // False until setKattayaTamilSeen runs. Nothing in this class sets it back to false.
        return sharedPreference.getBoolean("PrefKattayaTamilFirstTime", false)
    }

    fun setKattayaTamilSeen() {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefKattayaTamilFirstTime", true)
        editor.apply()
    }

    fun isKattayaTamilDataDownloaded(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getBoolean("PrefKattayaTamilDataDownloadStatus", false)
    }

    fun setKattayaTamilDataDownloaded(downloadStatus: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefKattayaTamilDataDownloadStatus", downloadStatus)
        editor.apply()
    }

    fun getKattayaTamilDownloadVersion(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to 1 when nothing is stored, so a first comparison runs against 1 rather than
        // 0.
        return sharedPreference.getInt("PrefKattayaTamilVersion", 1)
    }

    fun setKattayaTamilDownloadVersion(no: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("PrefKattayaTamilVersion", no)
        // commit writes to disk synchronously on the calling thread, unlike the apply used by most
        // setters here. Its boolean result is ignored.
        editor.commit()
    }

    fun getCategoryActivityIconsDownloadStatus(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getBoolean("BACKGROUND_ICONS_DOWNLOAD_STATUS_SNIPPETS_AND_SCHOOLBOOKS", false)
    }

    fun setCategoryActivityIconsDownloadStatus(downloadStatus: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("BACKGROUND_ICONS_DOWNLOAD_STATUS_SNIPPETS_AND_SCHOOLBOOKS", downloadStatus)
        editor.apply()
    }

    fun getLastExamScore(): Float {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns 0f until a score has been stored.
        return sharedPreference.getFloat("lastExamScore", 0f)
    }

    fun setLastExamScore(score: Float) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putFloat("lastExamScore", score)
        editor.apply()
    }

    fun getLastExamTitle(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns "-" as the title before any exam has been stored.
        return sharedPreference.getString("PrefLastExamTitle", "-")
    }

    fun setLastExamTitle(title: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefLastExamTitle", title)
        editor.apply()
    }

    fun getCurrentOrientation(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to true. The matching setter names its parameter isPortrait.
        return sharedPreference.getBoolean("PrefCurrentOrientation", true)
    }

    fun setCurrentOrientation(isPortrait: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefCurrentOrientation", isPortrait)
        editor.apply()
    }

    fun getLastBookSnippet(position: Int): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // One key per position: position 3 reads "lastSchoolBookSnippet3". Positions never written
        // return 5.
        return sharedPreference.getInt("lastSchoolBookSnippet" + position, 5)
    }

    fun setLastBookSnippet(position: Int, count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("lastSchoolBookSnippet" + position, count)
        editor.apply()
    }

    fun getLastGeneralSnippet(position: Int): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Same scheme as the school-book keys with the "lastGeneralSnippet" prefix: position 0
        // reads "lastGeneralSnippet0", and unset positions return 5.
        return sharedPreference.getInt("lastGeneralSnippet" + position, 5)
    }

    fun setLastGeneralSnippet(position: Int, count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("lastGeneralSnippet" + position, count)
        editor.apply()
    }

    fun getSelectedTnpscExams(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The selected exams are kept as one caller-built string. Nothing here splits or checks
        // it.
        return sharedPreference.getString("tnpscexams", "")
    }

    fun setSelectedTnpscExams(exams: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("tnpscexams", exams)
        editor.apply()
    }

    fun getLastQuoteDate(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The date is stored as text exactly as given, and no parsing happens here.
        return sharedPreference.getString("lastQuoteDAte", "")
    }

    fun setLastQuoteDate(date: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("lastQuoteDAte", date)
        editor.apply()
    }

    fun getLastQuoteCount(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns 0 until setLastQuoteCount has stored a value.
        return sharedPreference.getInt("qouteCount", 0)
    }

    fun setLastQuoteCount(count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("qouteCount", count)
        editor.apply()
    }

    fun getYearBookDownloadStatus(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The year is part of the key, so this flag is separate from any other download status
        // key.
        return sharedPreference.getBoolean("YEAR_BOOK_DATA_DOWNLOAD_STATUS_2019", false)
    }

    fun setYearBookDownloadStatus(status: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("YEAR_BOOK_DATA_DOWNLOAD_STATUS_2019", status)
        editor.apply()
    }

    fun isSignin(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to false until setSignIn stores a value. Either value can be stored.
        return sharedPreference.getBoolean("signInWithGoogle", false)
    }

    fun setSignIn(flag: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("signInWithGoogle", flag)
        editor.apply()
    }

    fun getUserName(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The user name, location and auth id getters below all return an empty string when
        // nothing is stored.
        return sharedPreference.getString("userName", "")
    }

    fun setUserName(name: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("userName", name)
        editor.apply()
    }

    fun getUserLocation(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("userLocation", "")
    }

    fun setUserLocation(location: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("userLocation", location)
        editor.apply()
    }

    fun getFireBaseUserId(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("firebaseAuthId", "")
    }

    fun setFireBaseUserId(id: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("firebaseAuthId", id)
        editor.apply()
    }

    fun getStoreAttendedOnlineExams(position: Int): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Online exams are kept as numbered keys, for example "onlineExam2" and "onlineExamId2".
        // The entry count is a separate key, "onlineExamSize", and none of these methods updates
        // it, so callers keep it in step with the entries.
        return sharedPreference.getString("onlineExam" + position, "")
    }

    fun setStoreAttendedOnlineExams(position: Int, exams: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("onlineExam" + position, exams)
        editor.apply()
    }

    fun getStoreAttendedOnlineExamsId(position: Int): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("onlineExamId" + position, "")
    }

    fun setStoreAttendedOnlineExamId(position: Int, exams: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("onlineExamId" + position, exams)
        editor.apply()
    }

    fun getNoOfAttendedOnlineExams(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns 0 until a count is stored. This value is not derived from the stored entries.
        return sharedPreference.getInt("onlineExamSize", 0)
    }

    fun setNoOfAttendedOnlineExams(count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("onlineExamSize", count)
        editor.apply()
    }

    fun getScoreSubmittedOfExamId(examId: String): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // The exam id itself is the key inside the shared "sylanix" file. An id equal to another
        // key used in this class, such as "liveExam", would read and overwrite that setting.
        return sharedPreference.getBoolean(examId, false)
    }

    fun setScoreSubmittedOfExamId(examId: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Stores true under the raw exam id. No method in this class writes false for it.
        editor.putBoolean(examId, true)
        editor.apply()
    }

    fun getNoOfAttendedLiveExams(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Count for the numbered live-exam entries, stored under "liveExamSize" and kept
        // separately from them.
        return sharedPreference.getInt("liveExamSize", 0)
    }

    fun setNoOfAttendedLiveExams(count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("liveExamSize", count)
        editor.apply()
    }

    fun getStoreAttendedLiveExams(position: Int): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Position 4 maps to "liveExam4". The plain "liveExam" key used by the offline-exam
        // methods below is a different key.
        return sharedPreference.getString("liveExam" + position, "")
    }

    fun setStoreAttendedLiveExams(position: Int, exams: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("liveExam" + position, exams)
        editor.apply()
    }

    fun getStoreAttendedOfflineExams(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Reads the plain "liveExam" key. The offline exams are kept as one string, not as
        // numbered entries.
        return sharedPreference.getString("liveExam", "")
    }

    fun setStoreAttendedOfflineExams(exams: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("liveExam", exams)
        editor.apply()
    }

    fun isRankStored(examId: String): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Per-exam keys add a fixed suffix to the exam id. For id E7 this flag lives at
        // "E7isRankStored", the rank at "E7rank", the attendance at "E7totalAttendencies" and the
        // top scorers at "E7topScorers".
        return sharedPreference.getBoolean(examId + "isRankStored", false)
    }

    fun setRankStored(examId: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean(examId + "isRankStored", true)
        editor.apply()
    }

    fun getRankOfExamId(examId: String): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns "" until setRankOfExamId has stored a rank for this id.
        return sharedPreference.getString(examId + "rank", "")
    }

    fun setRankOfExamId(examId: String, rank: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString(examId + "rank", rank)
        editor.apply()
    }

    fun getTotalAttendanceOfExam(examId: String): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString(examId + "totalAttendencies", "")
    }

    fun setTotalAttendanceOfExam(examId: String, total: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString(examId + "totalAttendencies", total)
        editor.apply()
    }

    fun getTopScorersOfExam(examId: String): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString(examId + "topScorers", "")
    }

    fun setTopScorersOfExam(examId: String, topScorers: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString(examId + "topScorers", topScorers)
        editor.apply()
    }

    fun getFCMDeviceToken(): String {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // toString turns the nullable result of getString into a non-null String for callers.
        return sharedPreference.getString(
            "PrefFCMDeviceTokenV2",
            ""
        ).toString()
    }

    fun setFCMDeviceToken(deviceToken: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefFCMDeviceTokenV2", deviceToken)
        // The token is written with commit, so it is on disk when this method returns.
        editor.commit()
    }

    fun hasLocalAssetFile(filePath: String, fileName: String): Boolean {
        // The two parts are joined with one slash and not resolved against filesDir, so filePath
        // must already be a full directory path.
        val file = "$filePath/$fileName"
        return File(file).exists()
    }

    @Throws(IOException::class)
    fun loadJSONArray(name: String): JSONArray? {
        // Same flow as loadJSONFile, but the content must be a top-level JSON array. An object or
        // text that does not parse gives null.
        val file: File = File(filesDir.absolutePath + "/" + name)
        if (file.exists()) {
            val content: String = file.inputStream().bufferedReader().use { it.readText() }
            try {
                return JSONArray(content)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun saveFavoriteArticles() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor = sharedPreference.edit()
        // Entries are joined with "##", and an empty set is stored as an empty string.
        editor.putString("PrefFavoriteArticles", favoriteArticles.joinToString("##"))
        editor.commit()
    }

    fun loadFavouriteArticles() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        // A missing key yields null and leaves the set untouched. Loaded entries are added to
        // those already in memory, so loading twice adds no duplicates. A stored empty string
        // splits into one empty entry, and an id containing "##" comes back as two entries.
        sharedPreference.getString("PrefFavoriteArticles", null)?.split("##")?.let {
            favoriteArticles.addAll(
                it
            )
        }
    }


    fun getArticleActivityOpenCount(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Reads the same "ACTIVITY_OPEN_COUNT" key as getActivityOpenCount, so the two methods
        // return the same number.
        return sharedPreference.getInt("ACTIVITY_OPEN_COUNT", 0)
    }

    fun setArticleActivityOpenCount(count: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("ACTIVITY_OPEN_COUNT", count)
        editor.apply()
    }

    fun isArticleViewed(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Either value can be stored through setArticleViewed. False is returned until then.
        return sharedPreference.getBoolean("ArticleViewSeen", false)
    }

    fun setArticleViewed(status: Boolean) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("ArticleViewSeen", status)
        editor.apply()
    }

    fun getLikedArticles(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Liked and disliked ids are stored as the caller's string. Unlike the favorite sets, no
        // joining or splitting happens here.
        return sharedPreference.getString("PrefLikedArticles", "")
    }

    fun setLikedArticles(likedIds: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefLikedArticles", likedIds)
        editor.apply()
    }

    fun getDisLikedArticles(): String? {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("PrefDisLikedArticles", "")
    }

    fun setDisLikedArticles(dislikedIds: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefDisLikedArticles", dislikedIds)
        editor.apply()
    }

    fun saveArticleViewFontSize(previousSizeAdd: Float) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Stores the float exactly as given, with commit. getArticleViewFontSize returns 0f until
        // this has run.
        editor.putFloat("PrefArticleFontSize", previousSizeAdd)
        editor.commit()
    }

    fun getArticleViewFontSize(): Float {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getFloat("PrefArticleFontSize", 0f)
    }

    fun saveTnpscExpertsQpIdsList() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor = sharedPreference.edit()
        // Saves the whole in-memory set, so loadTnpscExpertsQpIdsList must have run first or
        // earlier ids are replaced.
        editor.putString("PrefTnpscExpertsQpIdsList", tnpscExamWrittenList.joinToString("##"))
        editor.commit()
    }

    fun loadTnpscExpertsQpIdsList() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Same split-and-add behavior as loadFavouriteArticles: a missing key changes nothing, and
        // entries are merged into the existing set.
        sharedPreference.getString("PrefTnpscExpertsQpIdsList", null)?.split("##")?.let {
            tnpscExamWrittenList.addAll(
                it
            )
        }
    }

    fun saveFavoriteCurrentAffairs() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        var editor = sharedPreference.edit()
        // Joined with "##" and written with commit, so the string is on disk when this returns.
        editor.putString("PrefFavoriteCurrentAffairs", favoriteCurrentAffairs.joinToString("##"))
        editor.commit()
    }

    fun loadFavouriteCurrentAffairs() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Merges the stored ids into favoriteCurrentAffairs without clearing it first.
        sharedPreference.getString("PrefFavoriteCurrentAffairs", null)?.split("##")?.let {
            favoriteCurrentAffairs.addAll(
                it
            )
        }
    }

    fun saveCurrentAffairsFontSize(previousSizeAdd: Float) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Font size values for current affairs and exams use separate keys, and both read back as
        // 0f until saved.
        editor.putFloat("PrefCurrentAffairsFontSize", previousSizeAdd)
        editor.commit()
    }

    fun getCurrentAffairsFontSize(): Float {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getFloat("PrefCurrentAffairsFontSize", 0f)
    }

    fun saveExamFontSize(previousSizeAdd: Float) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putFloat("PrefExamFontSize", previousSizeAdd)
        editor.commit()
    }

    fun getExamFontSize(): Float {
        val sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getFloat("PrefExamFontSize", 0f)
    }

    fun getGeneralsDownloadVersion(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to 1, like the Kattaya Tamil version, and setGeneralsDownloadVersion writes
        // with commit.
        return sharedPreference.getInt("PrefGeneralsVersion", 1)
    }

    fun setGeneralsDownloadVersion(no: Int) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("PrefGeneralsVersion", no)
        editor.commit()
    }

    fun saveStudyReview(category: Int, level: Int, position: Int, reviewQuestions: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // The key is the prefix followed by the three numbers with no separator: category 2, level
        // 1 and position 5 give "PrefStudyReview215".
        editor.putString("PrefStudyReview" + category + level + position, reviewQuestions)
        editor.commit()
    }

    fun getStudyReview(category: Int, level: Int, position: Int): String {
        val sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns "" when no review is stored for that key.
        return sharedPreference.getString("PrefStudyReview" + category + level + position, "").toString()
    }

    fun getStudyReview(fileName: String): String {
        val sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Reads entries keyed by file name under "PrefStudyReviewUpdated", written by the String
        // overload of saveStudyReview.
        return sharedPreference.getString(
            "PrefStudyReviewUpdated" + fileName, ""
        ).toString()
    }

    fun saveStudyReview(fileName: String, reviewQuestions: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Entries are keyed by file name under the "PrefStudyReviewUpdated" prefix. They stay
        // apart from the integer-keyed entries of the other overload.
        editor.putString("PrefStudyReviewUpdated" + fileName, reviewQuestions)
        editor.commit()
    }

    fun saveSnippetsReview(category: Int, position: Int, reviewQuestions: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // The key joins category and position directly: category 3 and position 12 give
        // "PrefSnippetsReview312".
        editor.putString("PrefSnippetsReview" + category + position, reviewQuestions)
        editor.commit()
    }

    fun getSnippetsReview(category: Int, position: Int): String {
        val sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns "" when no snippet review is stored.
        return sharedPreference.getString("PrefSnippetsReview" + category + position, "").toString()
    }

    fun loadEnWordsData(): Unit? {
        // Returns null when the file is missing or not a JSON object, and leaves enWords
        // unchanged. Callers can check the Unit? result with ?:.
        val jsonObj = loadJSONObject("zip/en-words.json") ?: return null
        val words = mutableListOf<String>()

        // The object must hold an array under each single-letter key a to z. A missing key makes
        // getJSONArray throw JSONException, which is not caught here.
        for(i in "abcdefghijklmnopqrstuvwxyz") {
            val wordsArray = jsonObj.getJSONArray(i.toString())
            val len = wordsArray.length()
            for(j in 0 until len){
                // Lower-casing follows the device's default locale, so the same file can give
                // different strings under different locales; in a Turkish locale, for example, "I"
                // becomes a dotless i.
                val word= wordsArray.get(j).toString().lowercase(Locale.getDefault())
                words.add(word)
            }
        }
        // enWords is replaced only after all 26 arrays have been read, so an exception part way
        // through leaves the previous array in place.
        enWords = words.toTypedArray()
        return Unit
    }

    fun loadTaWordsData(): Unit? {
        val jsonObj = loadJSONObject("zip/ta-words.json") ?: return null
        val words = mutableListOf<Array<String>>()

        // Expects a "words" array whose items are themselves arrays. A missing key or a non-array
        // item throws JSONException.
        val wordsArray = jsonObj.getJSONArray("words")
        val len1 = wordsArray.length()
        val meaningsList = mutableListOf<String>()
        for(j in 0 until len1) {
            val word = wordsArray.getJSONArray(j)
            val len2 = word.length()
            // The list is reused for every entry and cleared here. toTypedArray below copies it,
            // so the stored arrays do not change when the list is cleared. Example:
            // [["a","b"],["c"]] gives two arrays, ["a","b"] and ["c"].
            meaningsList.clear()
            for (k in 0 until len2) {
                val meaning = word.getString(k)
                meaningsList.add(meaning)
            }
            words.add(meaningsList.toTypedArray())
        }

        // taWords is replaced only when the whole "words" array has been read.
        taWords = words.toTypedArray()
        return Unit
    }

    fun loadJSONObject(name: String): JSONObject? {
        val file: File = File(filesDir.absolutePath + "/" + name)
        if (file.exists()) {
            val content: String = file.inputStream().bufferedReader().use { it.readText() }
            try {
                return JSONObject(content)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun saveLastTabTitleAffairs(tabTitle: String) {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString("PrefLastSavedAffairsFavouriteTitle", tabTitle)
        editor.apply()
    }

    fun getLastTabTitleAffairs(): String {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // toString gives a non-null String. "" is returned until a tab title is saved.
        return sharedPreference.getString(
            "PrefLastSavedAffairsFavouriteTitle",
            ""
        ).toString()
    }

    fun saveLastViewedWord(word: String) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Stores the word as given under "PrefLastWord", with apply.
        editor.putString("PrefLastWord", word)
        editor.apply()
    }

    fun loadFavoritesAndHistory() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        // Favorites and history use separate keys but the same "~~" split. Each set is added to
        // rather than replaced, and a missing key leaves that set as it is.
        sharedPreference.getString("PrefFavoriteWords", null)?.split("~~")?.let {
            favoriteWords.addAll(it)
        }
        sharedPreference.getString("PrefHistoryWords", null)?.split("~~")?.let {
            historyWords.addAll(it)
        }
    }

    fun saveFavoriteWords() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Saves the whole in-memory set joined with "~~", so loadFavoritesAndHistory should run
        // first or stored favorites are lost.
        editor.putString("PrefFavoriteWords", favoriteWords.joinToString("~~"))
        editor.commit()
    }

    fun saveHistoryWords() {
        val sharedPreference = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Same scheme as saveFavoriteWords for the history set, under "PrefHistoryWords".
        editor.putString("PrefHistoryWords", historyWords.joinToString("~~"))
        editor.commit()
    }

    fun checkTourShown(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // One-way flag. setTourShown only stores true, and with commit.
        return sharedPreference.getBoolean("PrefTourShown", false)
    }

    fun setTourShown() {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefTourShown", true)
        editor.commit()
    }

    private fun checkFilesDownloaded(){
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Copies the stored flag into hasFilesDownloaded. It runs from onCreate, so the field
        // reflects the file as it was at process start.
        hasFilesDownloaded = sharedPreference.getBoolean("PrefFilesDownloaded", false)
    }

    fun setFilesDownloaded(){
        // The field is set first, then the preference, with commit, so the flag is on disk when
        // this returns.
        hasFilesDownloaded = true
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefFilesDownloaded", true)
        editor.commit()
    }

    fun getCurrentMediaPlayerId() : Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Returns 0 until an id has been stored.
        return sharedPreference.getInt("PrefCurrentMediaPlayerId", 0)
    }

    fun setCurrentMediaPlayerId(id: Int) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("PrefCurrentMediaPlayerId", id)
        editor.commit()
    }

    fun getLastPlayedTiming(audioId: Int): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Each audio id has its own key: id 7 reads "VoiceOver7". Ids never written return 0.
        return sharedPreference.getInt(
            "VoiceOver" + audioId,
            0
        )
    }

    fun setLastPlayedTiming(audioId: Int, duration: Int) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("VoiceOver" + audioId, duration)
        editor.commit()
    }

    fun getMediaPlayerPlayBackSpeed(): Float {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to 1.0f until a speed has been stored.
        return sharedPreference.getFloat("PrefCurrenPlaybackSpeed", 1.0f)
    }

    fun setMediaPlayerPlayBackSpeed(speed: Float) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putFloat("PrefCurrenPlaybackSpeed", speed)
        editor.commit()
    }

    fun setLastViewedDate() {
        var sharedPreference: SharedPreferences = getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        // Stores the text produced by the displayStringWithSlash property of Date.
        // getLastViewedDate returns that text unchanged.
        editor.putString("PrefLastViewDate", Date().displayStringWithSlash)
        editor.commit()
    }

    fun getLastViewedDate(): String {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        return sharedPreference.getString("PrefLastViewDate", "").toString()
    }
    fun isExamTourShown(): Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // One-way flag, separate from "PrefTourShown". setExamTourShown only stores true.
        return sharedPreference.getBoolean("PrefExamTourShown", false)
    }

    fun setExamTourShown() {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefExamTourShown", true)
        editor.commit()
    }

    fun getQPExpertsVersionNo(): Int {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // Defaults to 1 when no version has been stored.
        return sharedPreference.getInt("PrefQPExpertsVersionNo", 1)
    }

    /**
     * Writes with apply, while the Kattaya Tamil and generals version setters write with commit.
     */
    @Suppress("SameParameterValue")
    fun setQPExpertsVersionNo(version: Int) {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putInt("PrefQPExpertsVersionNo", version)
        editor.apply()
    }

    fun isExpertsTnpscDialogShown() :Boolean {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        // One-way flag. setExpertsTnpscDialogShown only stores true, and with commit.
        return sharedPreference.getBoolean("PrefTnpscExpertsDialogShown", false)
    }

    fun setExpertsTnpscDialogShown() {
        val sharedPreference: SharedPreferences =
            getSharedPreferences("sylanix", MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putBoolean("PrefTnpscExpertsDialogShown", true)
        editor.commit()
    }

}
