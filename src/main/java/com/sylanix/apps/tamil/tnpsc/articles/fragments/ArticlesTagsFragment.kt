/*
 * Fetches tag records from a server endpoint when the view is created and lays them out as rows of
 * up to three tappable labels that fit the screen width. Tapping a label opens a list activity for
 * that tag. The HTTP callback parses the response into parallel name and id arrays. If the
 * fragment is paused when the data arrives, the arrays are parked in pendingTags and drawn in
 * onResume instead. divideTags decides how many tags go in each row, and showTags inflates one
 * three-slot row layout per group.
 */
package com.sylanix.apps.tamil.tnpsc.articles.fragments

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesListActivity
import com.sylanix.apps.tamil.tnpsc.httpGetJSON

/**
 * Use the [ArticlesTagsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ArticlesTagsFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var article_view_root_layout: LinearLayout
    var isPaused: Boolean = false
    /**
     * Tag data that arrived while paused; onResume sets it back to null before drawing, so each
     * payload is rendered only once.
     */
    private var pendingTags: Pair<Array<String>, Array<Int>>? = null

    /**
     * Assigned only inside onCreateView when an activity is attached; onStart reads it, so it
     * relies on that assignment having happened first.
     */
    private lateinit var app: TnpscApplication

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. The callback casts the host to ArticlesHomeActivity, so a different
     * host would throw a ClassCastException when a result returns.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val activity = activity as ArticlesHomeActivity
            activity.showArticleAd(result)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_tags, container, false)

        article_view_root_layout = rootView.findViewById(R.id.article_view_root_layout)

        this.activity?.let { myActivity ->

            app = myActivity.application as TnpscApplication

            val tagsList = ArrayList<Triple<Int, String, String>>()
            //Loaded from server
            val getTagsUrl = "https://api.articles.example/articles/tags"
            // Only a successful call with status 200 and a non-empty object is handled; any other
            // outcome leaves the root layout without rows.
            myActivity.httpGetJSON(getTagsUrl) { status, statusCode, responseObj, responseArray ->
                if (status && statusCode == 200) {
                    if (responseObj != null) {
                        if (responseObj.length() > 0) {
                            val tagsArray = responseObj.getJSONArray("tags")

                            val tagNames = Array(tagsArray.length()) { "" }
                            for (iTag in tagNames.indices) {
                                tagNames[iTag] = ""
                            }
                            val tagIds = Array(tagsArray.length()) { 0 }
                            for (i in tagIds.indices) {
                                tagIds[i] = 0
                            }
                            // Names and ids are written at the same index, so position i in
                            // tagNames and in tagIds always describes the same tag; every element
                            // needs an "id" and a "name" field.
                            for (iTag in 0 until tagsArray.length()) {
                                tagsList.add(
                                    Triple(
                                        tagsArray.getJSONObject(iTag).getInt("id"),
                                        tagsArray.getJSONObject(iTag).getString("name"),
                                        tagsArray.getJSONObject(iTag).getString("desc")
                                    )
                                )
                                tagNames[iTag] = tagsArray.getJSONObject(iTag).getString("name")
                                tagIds[iTag] = tagsArray.getJSONObject(iTag).getInt("id")
                            }
                            // While paused the tags are shown on resume.
                            if (!isPaused) showTags(tagNames, tagIds) else pendingTags = tagNames to tagIds
                        }
                    }
                }
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Clears the application's article-viewed flag each time this fragment becomes visible.
        app.setArticleViewed(false)
    }

    /**
     * Appends rows to article_view_root_layout without removing existing ones, so each call adds a
     * full new set of rows.
     */
    private fun showTags(tagNames: Array<String>, tagIds: Array<Int>) {
        val tagsArr = divideTags(tagNames, tagIds)
        for (i in tagsArr.indices) {
            val inflater: LayoutInflater = this.layoutInflater
            val tagsContainer = inflater.inflate(
                R.layout.view_article_view_tag3, article_view_root_layout, false
            )
            val tag1Txt = tagsContainer.findViewById<TextView>(R.id.view_article_tag1_txt)
            val tag2Txt = tagsContainer.findViewById<TextView>(R.id.view_article_tag2_txt)
            val tag3Txt = tagsContainer.findViewById<TextView>(R.id.view_article_tag3_txt)
            // An empty string marks an unused slot, so that slot keeps the layout's own visibility
            // and gets no listener. A tag whose name is empty is also skipped here.
            if (tagsArr[i].first.first.isNotEmpty()) {
                tag1Txt.visibility = View.VISIBLE
                tag1Txt.text = tagsArr[i].first.first
                tag1Txt.tag = tagsArr[i].second.first
                tag1Txt.setOnClickListener {
                    this.tagClicked(tag1Txt.tag as Int)
                }
            }
            if (tagsArr[i].first.second.isNotEmpty()) {
                tag2Txt.visibility = View.VISIBLE
                tag2Txt.text = tagsArr[i].first.second
                tag2Txt.tag = tagsArr[i].second.second
                tag2Txt.setOnClickListener {
                    this.tagClicked(tag2Txt.tag as Int)
                }
            }
            if (tagsArr[i].first.third.isNotEmpty()) {
                tag3Txt.visibility = View.VISIBLE
                tag3Txt.text = tagsArr[i].first.third
                tag3Txt.tag = tagsArr[i].second.third
                tag3Txt.setOnClickListener {
                    this.tagClicked(tag3Txt.tag as Int)
                }
            }
            this.article_view_root_layout.addView(tagsContainer)
        }

    }

    /**
     * Opens the list screen with the tag id passed as CATEGORY_ID and the Type6 article type. The
     * result is delivered to the launcher above.
     */
    private fun tagClicked(tagId: Int) {
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tagId)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivityForResult.launch(intent)
    }

    /**
     * Groups tags greedily from the front: at each position it tries three, then two, then one tag
     * per row. A single tag always gets its own row, even when it is wider than the available
     * width. For example, with a width of 288 and measured widths 100, 120 and 90, the sum of
     * three is 310, which is not under 288; the sum of two is 220, so those two form a row and the
     * scan moves on by 2.
     */
    private fun divideTags(
        tags: Array<String>, tagIds: Array<Int>
    ): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val dividedTags: MutableList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> =
            mutableListOf()
        var iTag = 0
        // Newer platform versions get the display from the activity, older ones from the window
        // manager. With no activity attached, display is null.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display
        } else {
            @Suppress("DEPRECATION")
            activity?.windowManager?.defaultDisplay
        }
        val metrics = DisplayMetrics()
        // If no display was found, metrics stays at zero width, which makes screenWidth negative
        // and puts every tag on its own row.
        if (display != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display.getRealMetrics(metrics)
            } else {
                @Suppress("DEPRECATION")
                (display.getMetrics(metrics))
            }
        }
        // Pixel width is divided by scaledDensity, then 24dp converted to pixels is subtracted.
        // For example, widthPixels 1080, scaledDensity 3 and density 3 give 360 - 72 = 288.
        val screenWidth =
            metrics.widthPixels / this.resources.displayMetrics.scaledDensity - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                this.resources.displayMetrics
            )
        while (iTag < tags.size) {
            val paint = Paint()
            // Paint text size is in pixels; text is measured at 18 regardless of how the row
            // layout styles it.
            paint.textSize = 18f
            if (tags.size - iTag >= 3) {
                val text1 = paint.measureText(tags[iTag])
                val text2 = paint.measureText(tags[iTag + 1])
                val text3 = paint.measureText(tags[iTag + 2])
                // The comparison is strict, so a group whose total width exactly equals
                // screenWidth falls back to fewer tags.
                if (text1 + text2 + text3 < screenWidth) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[iTag], tags[iTag + 1], tags[iTag + 2]),
                            Triple(tagIds[iTag], tagIds[iTag + 1], tagIds[iTag + 2])
                        )
                    )
                    iTag += 3
                } else if (text1 + text2 < screenWidth) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[iTag], tags[iTag + 1], ""),
                            Triple(tagIds[iTag], tagIds[iTag + 1], -1)
                        )
                    )
                    iTag += 2
                } else {
                    dividedTags.add(Pair(Triple(tags[iTag], "", ""), Triple(tagIds[iTag], -1, -1)))
                    iTag += 1
                }
            } else if (tags.size - iTag == 2) {
                val text1 = paint.measureText(tags[iTag])
                val text2 = paint.measureText(tags[iTag + 1])
                if (text1 + text2 < screenWidth) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[iTag], tags[iTag + 1], ""),
                            Triple(tagIds[iTag], tagIds[iTag + 1], -1)
                        )
                    )
                    iTag += 2
                } else {
                    dividedTags.add(Pair(Triple(tags[iTag], "", ""), Triple(tagIds[iTag], -1, -1)))
                    iTag += 1
                }
            } else if (tags.size - iTag == 1) {
                dividedTags.add(Pair(Triple(tags[iTag], "", ""), Triple(tagIds[iTag], -1, -1)))
                iTag += 1
            }
        }
        return dividedTags
    }

    override fun onPause() {
        super.onPause()
        // Read by the HTTP callback in onCreateView to leave rendering to onResume while paused.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Cleared before drawing, so a later resume does not redraw the same tags.
        pendingTags?.let {
            pendingTags = null
            showTags(it.first, it.second)
        }
    }

    companion object {

        /**
         * Takes no arguments; the fragment needs nothing from the caller to run.
         */
        fun newInstance(
            ) =
            ArticlesTagsFragment()
    }
}
