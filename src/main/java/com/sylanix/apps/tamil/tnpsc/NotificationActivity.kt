/*
 * Loads every stored notification in onCreate. Unread rows are written back as read, and each row
 * is copied into notificationRecords. showNotifications binds that list to a ListView through an
 * inline BaseAdapter. Tapping a row prefixes its image field with https and opens it as a PDF when
 * the device is online. An empty list instead shows a message whose callback finishes the
 * activity.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.sylanix.apps.tamil.tnpsc.models.NotificationData
import com.sylanix.apps.tamil.tnpsc.utils.NotificationDatabaseUtil

class NotificationActivity : AppCompatActivity() {
    /**
     * Columns are read by index, so their order must match the query in getAllTitles: 0 is the row
     * id passed to update, 3 is compared with 0, and 1, 2, 4 and 5 are copied.
     */
    private var notificationCursor: Cursor? = null
    /**
     * Filled once in onCreate; list positions match adapter positions one to one, which the click
     * listener relies on.
     */
    val notificationRecords = mutableListOf<NotificationData>()
    private var isPaused = false
    private var app: TnpscApplication? = null

    /**
     * Initialization of the Elements.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        app = getApplication() as TnpscApplication
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val notificationDatabaseUtil = NotificationDatabaseUtil(this)
        notificationDatabaseUtil.open()
        // A second util instance is opened and closed around each single update, while the first
        // keeps the cursor open.
        val databaseUtilUpdate = NotificationDatabaseUtil(this)
        notificationCursor = notificationDatabaseUtil.getAllTitles()
        // moveToFirst returns false for an empty result, so the loop is skipped and
        // showNotifications gets an empty list.
        if (notificationCursor!!.moveToFirst()) {
            do {
                // mark unread notifications as read
                if (notificationCursor!!.getInt(3) == 0) {
                    databaseUtilUpdate.open()
                    val rowid = notificationCursor!!.getLong(0)
                    val notifTitle = notificationCursor!!.getString(1)
                    val notifDescription = notificationCursor!!.getString(2)
                    val imgDownloadUrl = notificationCursor!!.getString(4)
                    val notifDetails = notificationCursor!!.getString(5)
                    // Rewrites the row with the same title, description, URL and details, changing
                    // only the flag to true.
                    databaseUtilUpdate.update(rowid, notifTitle, notifDescription, true, imgDownloadUrl, notifDetails)
                    databaseUtilUpdate.close()
                }

                val notifTitle = notificationCursor!!.getString(1)
                val notifDescription = notificationCursor!!.getString(2)
                val imgDownloadUrl = notificationCursor!!.getString(4)
                val notifDetails = notificationCursor!!.getString(5)
                // Every record gets id 1 and a true flag, so every row passes the isNotif check in
                // the click listener.
                notificationRecords.add(NotificationData(1, notifTitle, notifDescription, imgDownloadUrl, notifDetails, true))
            } while (notificationCursor!!.moveToNext())
        }

        showNotifications()
    }

    private fun showNotifications() {
        if (notificationRecords.isNotEmpty()) {
            val adapter = object : BaseAdapter() {

                override fun getCount(): Int {
                    return notificationRecords.size
                }

                override fun getItem(position: Int): NotificationData {
                    return notificationRecords[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                // A recycled convertView already carries its ViewHolder in its tag. Only a newly
                // inflated row runs findViewById, then stores the holder for later reuse.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val view: View?
                    val holder: ViewHolder?
                    if (convertView != null) {
                        holder = convertView.tag as ViewHolder
                        view = convertView
                    } else {
                        view = layoutInflater.inflate(R.layout.layout_notification_list_view, null)
                        holder = ViewHolder()
                        holder.notificationTitle = view!!.findViewById(R.id.txt_notification_listView_title)
                        holder.notificationDesc = view.findViewById(R.id.txt_notification_listView_description)
                        view.tag = holder
                    }

                    val notification = getItem(position)
                    holder.notificationTitle!!.text = notification.title
                    holder.notificationDesc!!.text = notification.description

                    return view
                }
            }
            findViewById<ListView>(R.id.listViewNotification).adapter = adapter

            val listView = findViewById<ListView>(R.id.listViewNotification)
            listView.setOnItemClickListener { _, _, position, _ ->
                if (notificationRecords[position].isNotif) {
                    val url = "https://" + notificationRecords[position].imgURL
                    downloadPDF(url)
                }
            }
        } else {

            // The lambda passed to showMessage calls finish(), so this screen closes instead of
            // staying empty.
            showMessage(
                    "Sorry!",
                    "please check your internet connection and try again!."
            ) {
                finish()
            }
        }
    }

    private fun downloadPDF(notificationUrl: String) {

        // The online check comes first; when offline, no intent is built and the network message
        // is shown instead.
        if (app!!.isDeviceOnline()) {

            //view files from online
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(notificationUrl), "application/pdf")

            // resolveActivity returns null when no installed app handles application/pdf for this
            // Uri, which avoids calling startActivity with nothing to receive the intent.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)

            } else {
                showMessage(
                        "Sorry!",
                        "Pdf is not supported in your mobile."
                ) {
                }
            }
        } else {

            showMessage(
                    "Network Problem",
                    "Please check your internet connection and try again!..."
            ) {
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

    /**
     * Caches a row's two TextViews and is kept in the row view's tag for reuse.
     */
    private class ViewHolder {
        internal var notificationTitle: TextView? = null
        internal var notificationDesc: TextView? = null
    }
}
