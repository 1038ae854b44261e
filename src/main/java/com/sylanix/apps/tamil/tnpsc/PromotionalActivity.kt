/*
 * Fetches a remote JSON catalogue of sections and apps and shows it as one scrolling list in which
 * each section title is followed by its apps. onCreate shows a banner unless ads are removed,
 * opens a loading dialog and starts the request through HTTPManager.getJSON. The callback closes
 * the dialog and either shows a connectivity message or flattens the response into AppDataPromo
 * rows and passes them to populateListView. populateListView then sets up, on the UI thread, an
 * adapter with two row layouts and a click listener that sends the tapped row's id to
 * openPlayStore.
 */
package com.sylanix.apps.tamil.tnpsc

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.utils.HTTPManager
import org.json.JSONObject

class PromotionalActivity : AppCompatActivity() {

    /**
     * One list row: a section header (isApp false, only title set) or an app entry filled from a
     * JSON object; the adapter picks the layout from isApp.
     */
    internal class AppDataPromo {

        var isApp = false

        var title: String = ""
        var subTitle: String = ""

        var id: String = ""
        var img: String = ""

        /**
         * The default of 10 only lasts on header rows, because setApp always overwrites it from
         * the "rating" key.
         */
        var rating: Int = 10

        fun setSection(title: String) {
            isApp = false
            this.title = title
        }

        /**
         * Uses org.json getString/getInt, which throw JSONException when a key is absent, so one
         * incomplete app entry stops the whole callback before populateListView runs.
         */
        fun setApp(app: JSONObject) {
            isApp = true
            title = app.getString("title")
            subTitle = app.getString("subtitle")
            id = app.getString("id")
            img = app.getString("img_url")
            rating = app.getInt("rating")
        }

    }

    private lateinit var app: TnpscApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotional)

        app = (application as TnpscApplication)

        // Sets the app-wide default night mode to light, not just this screen's.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        if (!(application as TnpscApplication).adsRemoved) {
            val bannerLayout = findViewById<LinearLayout>(R.id.promo_ad_banner)
            showBanner(bannerLayout)
        }

        val loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        // Posting to the main looper runs the request in a later message, after onCreate has
        // returned.
        Handler(Looper.getMainLooper()).post {
            HTTPManager.getJSON(
                activity = this,
                endPoint = "https://promo-cdn.example/samayal/promo_samayal.json",
                callback = callback@{ success, errorCode, response, _ ->
                    loadingDialog.dismiss()
                    // A failed call, a status other than 200 or a null body all lead to the same
                    // message; it goes through runOnUiThread because the callback's thread is not
                    // fixed here.
                    if (!success || errorCode != 200 || response == null) {
                        runOnUiThread {
                            showMessageDialog(
                                title = "Internet Issue",
                                message = "Please check your connectivity and try again."
                            )
                        }
                        return@callback
                    }

                    // Rows are kept flat in JSON order, e.g. section A with apps x, y and section
                    // B with app z give A, x, y, B, z, so list positions match indexes in this
                    // list.
                    val appDataList: ArrayList<AppDataPromo> = ArrayList()

                    val sectionsJSONArray = response.getJSONArray("sections")
                    for (i in 0 until sectionsJSONArray.length()) {

                        val sectionJSON = sectionsJSONArray.getJSONObject(i)

                        val section = AppDataPromo()
                        section.setSection(sectionJSON.getString("title"))
                        appDataList.add(section)

                        val appsJSONArray = sectionJSON.getJSONArray("apps")
                        for (i1 in 0 until appsJSONArray.length()) {
                            val appDataPromo = AppDataPromo()
                            val appJSON = appsJSONArray.getJSONObject(i1)
                            appDataPromo.setApp(appJSON)
                            appDataList.add(appDataPromo)
                        }
                    }
                    populateListView(appDataList)
                }
            )
        }

    }

    internal fun populateListView(apps: List<AppDataPromo>) {
        runOnUiThread {
            val listAdapter: BaseAdapter = object : BaseAdapter() {

                // With two view types (0 header, 1 app), ListView only offers a recycled
                // convertView of the same type, so getView can reuse it without checking which
                // layout it holds.
                override fun getViewTypeCount(): Int {
                    return 2
                }

                override fun getItemViewType(position: Int): Int {
                    if(apps[position].isApp)
                        return 1
                    return 0
                }

                override fun getItem(position: Int): Any {
                    return apps[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getCount(): Int {
                    return apps.size
                }

                override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
                    val isApp = apps[pos].isApp
                    val layoutResource = if(isApp)
                        R.layout.fragment_promo_app
                    else
                        R.layout.fragment_promo_title
                    // A view is inflated only when nothing is recycled; the recycled view is
                    // rebound with the current row's data below.
                    val layout = convertView ?: layoutInflater.inflate(layoutResource, null)
                    if(!isApp) {
                        layout.findViewById<TextView>(R.id.promoTitle).text = apps[pos].title
                    } else {
                        // img holds only the file part, which is appended to a fixed base address
                        // before loading.
                        val imageURL = "https://promo-cdn.example/promo/" + apps[pos].img
                        val imageView = layout.findViewById<ImageView>(R.id.appIcon)
                        this@PromotionalActivity.showImage(imageURL, imageView)

                        val appTitle = layout.findViewById<TextView>(R.id.appTitle)
                        appTitle.text = apps[pos].title

                        val appSubtitle = layout.findViewById<TextView>(R.id.appSubtitle)
                        appSubtitle.text = apps[pos].subTitle

                        val ratingView = layout.findViewById<ImageView>(R.id.appRating)
                        // Ratings map 9 to the nine drawable and 10 to the ten drawable; any other
                        // value, 8 or not, shows the eight drawable.
                        ratingView.setImageResource(
                            if (apps[pos].rating == 9)
                                R.drawable.rating_nine
                            else if (apps[pos].rating == 10)
                                R.drawable.rating_ten
                            else
                                R.drawable.rating_eight
                        )
                    }

                    return layout
                }
            }
            findViewById<ListView>(R.id.list_promotional).adapter = listAdapter
            // Header rows also respond to clicks and pass their id, which setSection never sets.
            findViewById<ListView>(R.id.list_promotional).setOnItemClickListener { _, _, position, _ ->
                openPlayStore(apps[position].id)
            }
        }
    }

}
