/*
 * Turns Firebase Cloud Messaging pushes that carry a notification payload into system
 * notifications. onMessageReceived drops data-only messages and posts sendNotification to the main
 * looper. sendNotification reads the message's data map to pick a target activity and its extras,
 * wraps that in a PendingIntent, and shows the notification on a high-importance channel. The data
 * keys are tested in a fixed order, so the first matching key decides the target even when later
 * keys are also present.
 */
package com.sylanix.apps.tamil.tnpsc.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.HTMLActivity
import com.sylanix.apps.tamil.tnpsc.LaunchActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import java.util.Date

class FCMNotifService : FirebaseMessagingService() {

    /**
     * Only defers to the superclass; the token is neither stored nor sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages have no notification block, so nothing is shown for them.
        if(remoteMessage.notification != null)
        {
            val handler = Handler(Looper.getMainLooper())
            // The notification is built and shown in a runnable on the main thread, not on the
            // thread that delivered the message.
            handler.post { sendNotification(remoteMessage) }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {

        // Stays null when no key matches or a branch declines; the PendingIntent below then falls
        // back to a plain LaunchActivity intent.
        var intent: Intent? = null
        if (remoteMessage.data.containsKey("app_id")) {
            val appId = remoteMessage.data["app_id"]
            var appTitle = remoteMessage.data["app_title"] ?: ""
            var appDesc = remoteMessage.data["app_description"] ?: ""
            var imageUrl = remoteMessage.data["app_image_url"] ?: ""

            if (appId != null) {
                intent = Intent(this, LaunchActivity::class.java)
                    .apply {
                        putExtra("app_title", appTitle)
                        putExtra("app_description", appDesc)
                        putExtra("app_image_url", imageUrl)
                        putExtra("app_id", appId)
                        putExtra("is_notif_promo", true)
                    }
            }

        } else if (remoteMessage.data.containsKey("html_link")) {

            val htmlLink = remoteMessage.data["html_link"]
            // A present but empty link leaves no target activity; the tap then opens the launcher.
            if (!htmlLink.isNullOrEmpty()) {
                intent = Intent(this, HTMLActivity::class.java)
                    .apply {
                        putExtra("notif_url", htmlLink)
                    }
            } else {
                intent = null
            }
        } else if (remoteMessage.data.containsKey("is_youtube")) {
            // If the message has no "id" key, the extra is stored as a null string.
            intent = Intent(this, LaunchActivity::class.java).apply {
                putExtra("id", remoteMessage.data["id"])
                putExtra("is_notif_youtube_promo", true)
            }
        } else if (remoteMessage.data.containsKey("tamil_articles")) {

            val tamil_articles = remoteMessage.data["tamil_articles"]
            // The comparison ignores case, so "TRUE" also matches; any other value leaves intent
            // null.
            if (tamil_articles?.lowercase() == "true") {

                val tag_id = remoteMessage.data["tag_id"] ?: ""
                val category_id = remoteMessage.data["category_id"] ?: ""
                val article_id = remoteMessage.data["article_id"] ?: ""
                val keyword = remoteMessage.data["keyword"] ?: ""

                // A non-empty tag_id wins over everything else; otherwise category_id, then
                // keyword, then article_id is used. Example: tag_id "", category_id "12", keyword
                // "x" opens the category view with CATEGORY_ID 12 and TYPE Type7.
                if (tag_id.isEmpty()) {
                    if (!category_id.isEmpty()) {
                        intent = Intent(this, ArticlesHomeActivity::class.java).apply {
                            // toInt throws NumberFormatException for non-numeric text such as
                            // "12a".
                            putExtra("CATEGORY_ID", category_id.toInt())
                            putExtra("TYPE", ArticleType.Type7.value)
                            putExtra("IS_NOTIFICATION", true)
                        }
                    } else if (!keyword.isEmpty()) {
                        intent = Intent(this, ArticlesHomeActivity::class.java).apply {
                            putExtra("KEYWORD", keyword)
                            putExtra("TYPE", ArticleType.Type8.value)
                            putExtra("IS_NOTIFICATION", true)
                        }
                    } else if (article_id.isEmpty()) {
                        // With all four fields empty, the articles home opens with no extras, not
                        // even IS_NOTIFICATION.
                        intent = Intent(this, ArticlesHomeActivity::class.java)
                    } else {
                        intent = Intent(this, ArticlesHomeActivity::class.java).apply {
                            putExtra("ARTICLE_ID", article_id.toInt())
                            putExtra("IS_NOTIFICATION", true)
                        }
                    }
                } else {
                    intent = Intent(this, ArticlesHomeActivity::class.java).apply {
                        // The tag id travels under the CATEGORY_ID key; only TYPE Type6 tells it
                        // apart from the category case.
                        putExtra("CATEGORY_ID", tag_id.toInt())
                        putExtra("TYPE", ArticleType.Type6.value)
                        putExtra("IS_NOTIFICATION", true)
                    }
                }
            }

        }

        // The opened activity is kept out of the back stack once left; the fallback LaunchActivity
        // intent below does not get this flag.
        intent?.apply { addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY) }

        // With request code 0 and FLAG_UPDATE_CURRENT, notifications aimed at the same activity
        // share one PendingIntent, whose extras ignore differences in Intent extras. Each new
        // message overwrites those extras, so tapping an older notification opens with the newest
        // message's data.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* request code */, intent ?: Intent(this, LaunchActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else PendingIntent.FLAG_UPDATE_CURRENT
        )


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                "ID_NOTIF_PROMO",
                "NOTIF_PROMO_MESSAGE", NotificationManager.IMPORTANCE_HIGH
            )

            // Recreating a channel with an existing id keeps its importance, so this can run on
            // every message.
            notificationManager.createNotificationChannel(mChannel)

            notificationBuilder = NotificationCompat.Builder(this, mChannel.id)
        } else {
            notificationBuilder = NotificationCompat.Builder(this)
        }

        // Milliseconds truncated to Int keep the low 32 bits and may be negative. Each message
        // gets its own notification, but two arriving in the same millisecond share an id, and the
        // second replaces the first.
        val notif_id =
            Date().time.toInt() /* ID of notification */

        // setPriority and setSound take effect only below API 26; from then on the channel's
        // settings decide sound and importance.
        notificationBuilder.setContentTitle(remoteMessage.notification?.title)
            .setContentText(remoteMessage.notification?.body)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        notificationManager.notify(notif_id, notificationBuilder.build())
    }
}
