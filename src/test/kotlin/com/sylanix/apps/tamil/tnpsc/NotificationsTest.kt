/*
 * Tests both ends of a push message. FCMNotifService turns message data into a posted notification
 * whose tap intent names a screen, and LaunchActivity reads the same keys as extras and starts the
 * screen they pick. notify() hands a message to the service and unwraps the tap's PendingIntent.
 * home() builds the launch screen with chosen extras and returns the first activity it started.
 * Launcher shortcuts are checked the same way, after their extra names are read from the shortcuts
 * XML.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.currentaffairs.CurrentAffairsHomeActivity
import com.sylanix.apps.tamil.tnpsc.service.FCMNotifService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser

/** Push messages, the extras a notification or a launcher shortcut hands the home screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    @Before
    fun server() = server.ContentServer.start()

    /** Hands [data] to the messaging service; returns the intent the posted notification's tap sends. */
    private fun notify(data: Map<String, String>): Intent {
        // Earlier notifications are cancelled so that single() below sees only the one this
        // message posts; it fails if there are none or more than one.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Robolectric.setupService(FCMNotifService::class.java).onMessageReceived(RemoteMessage(data, "TNPSC", "புதிய செய்தி"))
        // Runs the work the service posted to the main looper before the notification is read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The shadow returns the intent saved in the notification's PendingIntent, so its target
        // and extras can be checked without sending it.
        return shadowOf(posted.contentIntent).savedIntent
    }

    /** Starts home with the extras a notification tap (or a shortcut) carries; returns what it opened. */
    private fun home(vararg extras: Pair<String, String>): Pair<LaunchActivity, Intent?> {
        val intent = Intent(app, LaunchActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        val home = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        // nextStartedActivity is null when home opens nothing, which is why the second value is
        // nullable.
        return home to shadowOf(home).nextStartedActivity
    }

    @Test
    fun aMessagePostsANotificationWhoseTapOpensTheScreenItsDataNames() {
        // The notification's title is the message's title. An html_link sends the tap to
        // HTMLActivity with the address as notif_url.
        val tap = notify(mapOf("html_link" to "https://cdn.example/pages/notice.html"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("TNPSC", shadowOf(posted).contentTitle)
        assertEquals(HTMLActivity::class.java.name, tap.component?.className)
        assertEquals("https://cdn.example/pages/notice.html", tap.getStringExtra("notif_url"))
    }

    @Test
    fun theNotificationTapIsRoutedByTheFirstKeyItsDataHolds() {
        // app_id wins over an html_link in the same data, and the tap goes to the launcher
        // carrying app_id.
        notify(mapOf("app_id" to "org.example.sample.quiz", "html_link" to "x")).let {
            assertEquals(LaunchActivity::class.java.name, it.component?.className)
            assertEquals("org.example.sample.quiz", it.getStringExtra("app_id"))
        }
        notify(mapOf("is_youtube" to "true", "id" to "abc")).let {
            assertEquals(LaunchActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra("is_notif_youtube_promo", false))
        }
        val articles = ArticlesHomeActivity::class.java.name
        // The tamil_articles flag matches regardless of case, as TRUE shows. tag_id is passed on
        // as CATEGORY_ID, with type Type6.
        notify(mapOf("tamil_articles" to "TRUE", "tag_id" to "3", "category_id" to "2")).let {
            assertEquals(articles, it.component?.className)
            assertEquals(3, it.getIntExtra("CATEGORY_ID", -1))
            assertEquals(ArticleType.Type6.value, it.getIntExtra("TYPE", -1))
        }
        // keyword picks Type8 and is passed on as KEYWORD; article_id is passed on as ARTICLE_ID.
        notify(mapOf("tamil_articles" to "true", "keyword" to "தமிழ்")).let {
            assertEquals(ArticleType.Type8.value, it.getIntExtra("TYPE", -1))
            assertEquals("தமிழ்", it.getStringExtra("KEYWORD"))
        }
        notify(mapOf("tamil_articles" to "true", "article_id" to "5")).let { assertEquals(5, it.getIntExtra("ARTICLE_ID", -1)) }
        // no key it knows (or an empty link): the tap opens the launcher
        assertEquals(LaunchActivity::class.java.name, notify(mapOf("html_link" to "")).component?.className)
    }

    @Test
    fun homeRoutesTheNotificationExtrasItReads() {
        // Each extra opens its own screen: html_link as notif_url, live_exam as the online exam,
        // and is_youtube with id as a watch URL built from the id.
        assertEquals("https://cdn.example/pages/notice.html", home("html_link" to "https://cdn.example/pages/notice.html").second!!.getStringExtra("notif_url"))
        assertEquals(OnlineExamDetailActivity::class.java.name, home("live_exam" to "1").second!!.component?.className)
        assertEquals("https://www.youtube.com/watch?v=abc", home("is_youtube" to "true", "id" to "abc").second!!.dataString)
        // Articles with only category_id open as Type7, flagged as coming from a notification.
        home("tamil_articles" to "true", "category_id" to "2").second!!.let {
            assertEquals(ArticlesHomeActivity::class.java.name, it.component?.className)
            assertEquals(ArticleType.Type7.value, it.getIntExtra("TYPE", -1))
            assertTrue(it.getBooleanExtra("IS_NOTIFICATION", false))
        }
        // a promo without its title, text and image opens the more-apps list
        assertEquals(PromotionalActivity::class.java.name, home("app_id" to "org.example.sample.quiz").second!!.component?.className)
    }

    @Test
    fun aPromoNotificationShowsThePromoDialogThatOpensTheAppsStorePage() {
        // The promo's OK button opens the app's store page, so that link must resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.sample.quiz")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" } }
        )
        // With title, description and image all present, home shows the promo dialog instead of
        // the more-apps list.
        val (home, _) = home(
            "app_id" to "org.example.sample.quiz", "app_title" to "மாதிரி வினாடி வினா",
            "app_description" to "தினசரி பொது அறிவு வினாக்கள்", "app_image_url" to "https://promo-cdn.example/promo/app.png"
        )
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("மாதிரி வினாடி வினா", dialog.findViewById<TextView>(R.id.dialog_promo_title_txt).text.toString())
        dialog.findViewById<Button>(R.id.dialog_promo_ok_btn).performClick()
        assertEquals("market://details?id=org.example.sample.quiz", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun launcherShortcutsSendTheExtrasHomeOpensScreensBy() {
        // Walks the shortcuts XML and collects the android:name of every extra tag in document
        // order, so the list below also fixes the order of the shortcuts.
        val parser = app.resources.getXml(R.xml.shortcuts)
        val extras = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "extra") {
                extras += parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
            }
        }
        assertEquals(listOf("online_exams", "current_affairs", "resume_study"), extras)
        // Each shortcut's extra, sent as the string true, opens its own screen.
        assertEquals(OnlineExamDetailActivity::class.java.name, home("online_exams" to "true").second!!.component?.className)
        assertEquals(CurrentAffairsHomeActivity::class.java.name, home("current_affairs" to "true").second!!.component?.className)
        // Resume needs a saved study, and a first field of 0 picks StudyActivity.
        app.setLastStudy("0~~~~/data.json~~~~3~~~~20~~~~1~~~~topic~~~~-1~~~~0~~~~20")
        assertEquals(StudyActivity::class.java.name, home("resume_study" to "true").second!!.component?.className)
    }
}
