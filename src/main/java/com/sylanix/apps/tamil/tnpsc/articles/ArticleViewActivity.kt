/*
 * Shows one article as a screen of views built from JSON fetched by its id, with like, dislike,
 * share, favourite, text-size and related-article controls. onCreate posts the id twice: once to
 * record that the article was opened and once to fetch it. The fetched object is kept in
 * articleData, and parseArticle turns its content array into title, banner, author, body, tag,
 * like-bar and related-article views, all appended to one LinearLayout. isPaused and
 * isArticlePending pass a result that arrives while the screen is paused over to onResume. Likes
 * and dislikes are kept through the application object as ~~-joined id strings and favourites as
 * ~~-joined keys, and the menu handlers read articleData, so they rely on the fetch having
 * completed.
 */
package com.sylanix.apps.tamil.tnpsc.articles

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.tnpsc.articles.views.ArticleViewRelatedAdapter
import com.sylanix.apps.tamil.tnpsc.displayStringWithSlash
import com.sylanix.apps.tamil.tnpsc.getStringArray
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.intArray
import com.sylanix.apps.tamil.tnpsc.pixelsToSp
import com.sylanix.apps.tamil.tnpsc.shareText
import com.sylanix.apps.tamil.tnpsc.showImage
import com.sylanix.apps.tamil.tnpsc.showMessage
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat

/**
 * Also serves as the delegate for the related-articles adapter, so taps on related cards arrive at
 * articleClicked.
 */
class ArticleViewActivity : AppCompatActivity(), ArticleViewRelatedDelegate {

    private lateinit var preferences: SharedPreferences
    /**
     * Resolved on first use by casting the Application; it supplies the font-size offset and the
     * liked, disliked and favourite article lists used throughout.
     */
    private val app: TnpscApplication by lazy { application as TnpscApplication }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Replaced in onCreate before any request is sent; every posted id, stored like entry and
     * favourite key uses this value.
     */
    private var articleId = 1
    private var articleTitle = ""
    /**
     * Holds whichever view parseArticle inflated last; each section reassigns it before filling
     * it, so code after a reassignment no longer reaches the earlier section through it.
     */
    private lateinit var view: View
    /**
     * Scratch value: the inflated text view's layout size converted to sp, read again for each
     * view before the user offset is added.
     */
    private var viewArticleDefaultFontSize = 0F
    /**
     * Assigned only by the fetch callback in onCreate; parseArticle and both menu handlers read
     * it, and reading it before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var articleData: JSONObject
    /**
     * Result code handed to setResult when the user presses back.
     */
    private val loadInterstitialAd = 1001;

    /**
     * Set in onPause and cleared in onResume; the network callbacks check it to decide whether to
     * build views now or defer them.
     */
    public var isPaused: Boolean = false;
    /**
     * True only while a fetched article waits for onResume to build it.
     */
    private var isArticlePending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)

        // Called before the menu handlers below consult app.favoriteArticles.
        app.loadFavouriteArticles();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
        // Falls back to article id 40 when the launching intent carries no ARTICLE_ID extra.
        articleId = intent.getIntExtra("ARTICLE_ID", 40)

        // The same body, with only the id field, serves both requests below.
        val articleIdData = JSONObject().put("id", articleId)

        app.setArticleViewed(true);

        // Records that the article was opened; the response is not used.
        httpPostJSON(
            "https://api.articles-app.example/articles/opened",
            articleIdData
        ) { _, _, _, _ ->
            if (isPaused) return@httpPostJSON
        }

        // An article that comes while paused is kept and shown on resume; a failure then is
        // ignored. On failure the user is told and the screen closes once the message is dismissed.
        httpPostJSON(
            "https://api.articles-app.example/articles/get",
            articleIdData
        ) { result, statusCode, resultData, _ ->
            if (!isPaused) {

                // Only a successful call with status 200 and a body counts; any other outcome,
                // including a success with a different status, goes to the error dialog.
                if (result && statusCode == 200 && resultData != null) {
                    articleData = resultData
                    // Built straight away because the screen is in the foreground.
                    parseArticle()
                } else {
                    showMessage(
                        "Sorry",
                        "Please Check your internet connection and try again"
                    ) {
                        finish()
                    }
                }
            } else if (result && statusCode == 200 && resultData != null) {
                articleData = resultData
                isArticlePending = true
            }
        }

    }

    /*
    * Building the article views from the fetched json data
    *
    */
    private fun parseArticle() {
        // Rebuilds the whole screen from articleData; it runs after the fetch, on resume with a
        // pending article, and after each text-size change. When the device is offline it only
        // shows a notice and leaves the current views as they are.
        if (!app.isDeviceOnline()) {
            runOnUiThread {
                showMessage("Sorry!", "Please check your internet connection!") {}
            }
            return
        }

        // article.content is an array of single-purpose objects, each identified by the key it
        // holds, e.g. one with title, one with author_name and several with para.
        val article = articleData.getJSONObject("article")
        val articleContentArray: JSONArray = article.getJSONArray("content")

        // User offset in sp added to every text view's layout size; the text-size menu cycles it
        // through -4, -2, 0, 2 and 4.
        val articleViewFontSize = app.getArticleViewFontSize();

        // Cleared first so that a rebuild after a text-size change replaces the sections rather
        // than appending a second copy.
        if (findViewById<LinearLayout>(R.id.article_view_root_layout).childCount > 0) {
            findViewById<LinearLayout>(R.id.article_view_root_layout).removeAllViews()
        }

        // Only the first content object with a title key is used; without such an entry no title
        // view is added.
        val titleContentIndex = getContentIndex(articleContentArray, "title")
        titleContentIndex?.let {
            val titleObject = articleContentArray.getJSONObject(it)
            articleTitle = titleObject.getString("title")

            view = layoutInflater.inflate(
                R.layout.view_article_view_title, findViewById(R.id.article_view_root_layout),
                false
            )

            view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).text =
                articleTitle;

            // pixelsToSp turns the layout's pixel size back into sp so the offset can be added;
            // the textSize setter takes sp, so a 20sp title with offset 2 is shown at 22sp.
            viewArticleDefaultFontSize = pixelsToSp(
                this,
                view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).textSize
            )
            view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).textSize =
                viewArticleDefaultFontSize + articleViewFontSize
            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                view
            )
        }

        // The banner reuses the inline image layout with its caption hidden; an empty banner_url
        // means no banner view at all.
        if (article.getString("banner_url").isNotEmpty()) {
            view = layoutInflater.inflate(
                R.layout.view_article_view_image, findViewById(R.id.article_view_root_layout),
                false
            )
            view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility =
                View.GONE;

            viewArticleDefaultFontSize = pixelsToSp(
                this,
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize
            )
            view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize =
                viewArticleDefaultFontSize + articleViewFontSize

            viewArticleDefaultFontSize = pixelsToSp(
                this,
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize
            )

            // banner_url is a path relative to the image host; the full address is the fixed
            // prefix followed by this path.
            val bannerUrl = "https://cdn.articles-app.example/articles/ta/" +
                    article.getString("banner_url")

            val imageView: ImageView = view.findViewById(R.id.view_article_view_image_img)
            showImage(
                bannerUrl,
                imageView
            )
            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                view
            )
        }


        // The author-and-date block is always added, but its name and date are filled only when an
        // author_name entry exists in the content array.
        view = layoutInflater.inflate(
            R.layout.view_article_view_author_date, findViewById(R.id.article_view_root_layout),
            false
        )

        val authorContentIndex = getContentIndex(articleContentArray, "author_name")
        authorContentIndex?.let {
            val authorContentObject = articleContentArray.getJSONObject(it)
            view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).text =
                authorContentObject.getString("author_name");

            viewArticleDefaultFontSize = pixelsToSp(
                this,
                view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).textSize
            )
            view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).textSize =
                viewArticleDefaultFontSize + articleViewFontSize

            // createdAt must begin with a yyyy-MM-dd date; parse reads only that leading part, and
            // text whose beginning does not match throws ParseException.
            val formattedCreatedAt = SimpleDateFormat("yyyy-MM-dd")
                .parse(article.getString("createdAt"))
            view.findViewById<AppCompatTextView>(R.id.view_article_view_date).text =
                formattedCreatedAt?.displayStringWithSlash

            viewArticleDefaultFontSize = pixelsToSp(
                this,
                view.findViewById<AppCompatTextView>(R.id.view_article_view_date).textSize
            )
            view.findViewById<AppCompatTextView>(R.id.view_article_view_date).textSize =
                viewArticleDefaultFontSize + articleViewFontSize
        }

        // The author picture is looked up by author_id with a .png name, whether or not an
        // author_name entry exists.
        showImage(
            "https://cdn.articles-app.example/articles/author_image/" + article.getInt("author_id") + ".png",
            view.findViewById(R.id.view_article_view_author_img)
        )

        // Tapping the author block opens the article list filtered to this author, passing
        // AUTHOR_ID with the Type9 list type.
        view.findViewById<ConstraintLayout>(R.id.view_author_layout).setOnClickListener {
            val intent = Intent(this, ArticlesListActivity::class.java)
            intent.putExtra("AUTHOR_ID", article.getInt("author_id"))
            intent.putExtra("TYPE", ArticleType.Type9.value)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
            view
        )

        // Last valid index, so the range 0..articleContentLength covers the whole array and is
        // empty when the array is empty.
        val articleContentLength = articleContentArray.length() - 1;
        // Body sections are appended in array order. Every key of each object is checked, and keys
        // other than sub_title, para, quote and img_url are passed over here; title, author_name,
        // tag_names and relevance are handled outside this loop.
        for (currentArticleIndex in 0..articleContentLength) {
            val rootJsonObject = articleContentArray.getJSONObject(currentArticleIndex)
            val rootJsonKeyIterator: Iterator<String> = rootJsonObject.keys()

            while (rootJsonKeyIterator.hasNext()) {
                val currentKey = rootJsonKeyIterator.next()
                when (currentKey) {

                    "sub_title" -> {
                        view = layoutInflater.inflate(
                            R.layout.view_article_view_subtitle,
                            findViewById(R.id.article_view_root_layout),
                            false
                        )
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).text =
                            rootJsonObject.getString("sub_title");

                        viewArticleDefaultFontSize = pixelsToSp(
                            this,
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).textSize
                        )
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).textSize =
                            viewArticleDefaultFontSize + articleViewFontSize

                        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                            view
                        )
                    }
                    "para" -> {
                        view = layoutInflater.inflate(
                            R.layout.view_article_view_paragraph,
                            findViewById(R.id.article_view_root_layout),
                            false
                        )
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).text =
                            rootJsonObject.getString("para");

                        viewArticleDefaultFontSize = pixelsToSp(
                            this,
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).textSize
                        )
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).textSize =
                            viewArticleDefaultFontSize + articleViewFontSize

                        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                            view
                        )
                    }
                    "quote" -> {
                        view = layoutInflater.inflate(
                            R.layout.view_article_view_quote, findViewById(R.id.article_view_root_layout),
                            false
                        )
                        // The quote is wrapped in straight double quotes, so the text be brave is
                        // shown as "be brave".
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).text =
                            "\"${rootJsonObject.getString("quote")}\""

                        viewArticleDefaultFontSize = pixelsToSp(
                            this,
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).textSize
                        )
                        view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).textSize =
                            viewArticleDefaultFontSize + articleViewFontSize

                        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                            view
                        )

                    }
                    "img_url" -> {
                        // Inline image; its caption comes from img_desc in the same object, which
                        // must be present or getString throws.
                        view = layoutInflater.inflate(
                            R.layout.view_article_view_image, findViewById(R.id.article_view_root_layout),
                            false
                        )
                        val imageUrl = "https://cdn.articles-app.example/articles/ta/" +
                                rootJsonObject.getString("img_url")
                        val currentImageView: ImageView =
                            view.findViewById(R.id.view_article_view_image_img)
                        showImage(
                            imageUrl,
                            currentImageView
                        )
                        var desc = rootJsonObject.getString("img_desc");
                        // An empty img_desc hides the caption; otherwise the caption is shown with
                        // the user's size offset.
                        if (desc.isEmpty()) {
                            view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility =
                                View.GONE;
                        } else {
                            view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).text =
                                rootJsonObject.getString("img_desc")

                            viewArticleDefaultFontSize = pixelsToSp(
                                this,
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize
                            )
                            view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize =
                                viewArticleDefaultFontSize + articleViewFontSize
                        }
                        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                            view
                        )
                    }
                }
            }
            setupActionBar()
        }

        // Tag names come from the first tag_names entry in content, while their ids come from
        // article.tag_ids; names and ids are matched by position.
        val tagContentIndex = getContentIndex(articleContentArray, "tag_names")
        tagContentIndex?.let {
            val tagContentObject = articleContentArray.getJSONObject(it)
            val tagNames: Array<String> = tagContentObject.getStringArray("tag_names")

            if (tagNames.isNotEmpty()) {

                val tagIdsJsonArray: JSONArray = article.getJSONArray("tag_ids")

                val tagId = tagIdsJsonArray.intArray()

                // Rows are built only when the two arrays have equal, non-zero length, because tag
                // i takes its id from position i.
                if (tagId.isNotEmpty() && tagNames.size == tagId.size) {

                    // Each pair is one row: up to three names and their ids, with an empty name
                    // and -1 marking an unused slot.
                    val dividedTags: List<Pair<Triple<String, String, String>,
                            Triple<Int, Int, Int>>> = divideTags(tagNames, tagId)

                    var tagSize = dividedTags.size;
                    for (currentTag in 0 until tagSize) {
                        view = layoutInflater.inflate(
                            R.layout.view_article_view_tag3, findViewById(R.id.article_view_root_layout),
                            false
                        )

                        val tag1 = view.findViewById<TextView>(R.id.view_article_tag1_txt)
                        val tag2 = view.findViewById<TextView>(R.id.view_article_tag2_txt)
                        val tag3 = view.findViewById<TextView>(R.id.view_article_tag3_txt)

                        // A slot is shown and made clickable only when its name is non-empty;
                        // unused slots keep the layout's own visibility. The id stored in the
                        // view's tag is what tagClicked receives.
                        if (dividedTags[currentTag].first.first.isNotEmpty()) {
                            tag1.visibility = View.VISIBLE
                            tag1.text = dividedTags[currentTag].first.first
                            tag1.tag = dividedTags[currentTag].second.first

                            tag1.setOnClickListener {
                                tagClicked(tag1.tag as Int)
                            }
                        }

                        if (dividedTags[currentTag].first.second.isNotEmpty()) {
                            tag2.visibility = View.VISIBLE
                            tag2.text = dividedTags[currentTag].first.second
                            tag2.tag = dividedTags[currentTag].second.second
                            tag2.setOnClickListener {
                                tagClicked(tag2.tag as Int)
                            }
                        }

                        if (dividedTags[currentTag].first.third.isNotEmpty()) {
                            tag3.visibility = View.VISIBLE
                            tag3.text = dividedTags[currentTag].first.third
                            tag3.tag = dividedTags[currentTag].second.third
                            tag3.setOnClickListener {
                                tagClicked(tag3.tag as Int)
                            }
                        }
                        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                            view
                        )
                    }
                }
            }
        }

        // The like bar is added to the layout before its fields are filled; later changes to it
        // show directly.
        view = layoutInflater.inflate(
            R.layout.view_article_view_like, findViewById(R.id.article_view_root_layout),
            false
        )
        findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
            view
        )

        // Missing counts show as 0 rather than failing.
        view.findViewById<TextView>(R.id.view_article_view_like_text).text =
            if (article.has("likes")) article.getInt("likes").toString() else "0";

        view.findViewById<TextView>(R.id.view_article_view_dislike_text).text =
            if (article.has("dislikes")) article.getInt("dislikes").toString() else "0"

        view.findViewById<TextView>(R.id.view_article_view_count_txt).text =
            if (article.has("viewed")) article.getInt("viewed").toString() else "0";

        // Liked and disliked ids are each stored as one string joined by ~~, e.g. 12~~40.
        // Splitting and comparing whole tokens means id 4 does not match 40.
        var likedArticles = app.getLikedArticles();
        if (likedArticles != null) {
            if (likedArticles.split("~~").contains(articleId.toString())) {
                // Restores an earlier like: the like icon switches to its selected image and the
                // dislike icon is dimmed.
                handleLikeDislikebutton(
                    view.findViewById(R.id.view_article_view_like_btn),
                    view.findViewById(R.id.view_article_view_dislike_btn),
                    R.drawable.article_like_selected
                )
            }
        }

        var disLikedArticles = app.getDisLikedArticles();
        if (disLikedArticles != null) {
            // Same restore for an earlier dislike, with the roles of the two buttons swapped.
            if (disLikedArticles.split("~~").contains(articleId.toString())) {
                handleLikeDislikebutton(
                    view.findViewById(R.id.view_article_view_dislike_btn),
                    view.findViewById(R.id.view_article_view_like_btn),
                    R.drawable.article_dislike_selected
                )
            }
        }

        // Liking is refused when the article is already disliked or already liked. Otherwise the
        // id is stored, the icons are restyled, the like is posted and the shown count becomes the
        // loaded count plus one.
        view.findViewById<ImageView>(R.id.view_article_view_like_btn).setOnClickListener {
            var eleList = app.getDisLikedArticles();
            val containsEle = eleList?.split("~~")?.contains(articleId.toString()) ?: false
            if (!containsEle) {

                eleList = app.getLikedArticles();
                val list = eleList?.split("~~")
                val containsElement: Boolean = list?.contains(articleId.toString())!!
                if (!containsElement) {
                    // Joins the id onto the stored string with a ~~ separator, e.g. stored 12~~40
                    // and id 7 give 12~~40~~7.
                    app.setLikedArticles(
                        if (list!!.isEmpty()) "$articleId" else "$eleList" + "~~" + "$articleId");
                    handleLikeDislikebutton(
                        findViewById(R.id.view_article_view_like_btn),
                        findViewById(R.id.view_article_view_dislike_btn),
                        R.drawable.article_like_selected
                    )
                    var articleIdObject = JSONObject().put("id", articleId);

                    // The server response is ignored; the count shown below comes from the loaded
                    // article, not from the server.
                    httpPostJSON("https://api.articles-app.example/articles/liked", articleIdObject) { _, _, _, _ ->

                    }

                    // optInt gives 0 when likes is missing, so in that case the shown count
                    // becomes 1.
                    findViewById<TextView>(R.id.view_article_view_like_text).text =
                        (article.optInt("likes") + 1).toString()

                } else {
                    showMessage("Note", "You have already liked this article") {
                    }
                }
            } else {
                showMessage("Note", "You have already disliked this article") {
                }
            }
        }

        /*
        * Dislike button click event
        */
        view.findViewById<ImageView>(R.id.view_article_view_dislike_btn).setOnClickListener {
            // Mirror of the like handler with the two lists swapped: refused when the article is
            // already liked or already disliked.
            var eleList = app.getLikedArticles();
            val containsEle = eleList?.split("~~")?.contains(articleId.toString()) ?: false
            if (!containsEle) {

                eleList = app.getDisLikedArticles();
                val list = eleList?.split("~~")
                val containsElement: Boolean = list?.contains(articleId.toString())!!
                if (!containsElement) {
                    app.setDisLikedArticles(
                        if (list!!.isEmpty()) "$articleId" else "$eleList" + "~~" + "$articleId");

                    handleLikeDislikebutton(
                        findViewById(R.id.view_article_view_dislike_btn),
                        findViewById(R.id.view_article_view_like_btn),
                        R.drawable.article_dislike_selected
                    )

                    var articleIdObject = JSONObject().put("id", articleId);

                    httpPostJSON(
                        "https://api.articles-app.example/articles/disliked",
                        articleIdObject
                    ) { _, _, _, _ ->

                    }

                    findViewById<TextView>(R.id.view_article_view_dislike_text).text =
                        (article.optInt("dislikes") + 1).toString()
                } else {
                    showMessage("Note", "You have already disliked this article") {
                    }
                }
            } else {
                showMessage("Note", "You have already liked this article") {
                }
            }
        }

        /*
         * Share button click event
         */
        view.findViewById<ImageView>(R.id.view_article_view_share_img).setOnClickListener {
            // Shares a link built from the article id.
            this.shareText("http://api.articles-app.example/articles-share/view?id=" + articleId)
        }

        // A related-articles strip is added only when a relevance entry exists and its array is
        // non-empty.
        val relevanceContentIndex = getContentIndex(articleContentArray, "relevance")
        relevanceContentIndex?.let {
            val relevanceContent = articleContentArray.getJSONObject(it)
            val relevanceArray: JSONArray = relevanceContent.getJSONArray("relevance")

            if (relevanceArray.length() > 0) {
                view = layoutInflater.inflate(
                    R.layout.view_article_view_related, findViewById(R.id.article_view_root_layout),
                    false
                )
                // The adapter gets the raw relevance array and this activity as its delegate, so a
                // tap on a card calls articleClicked.
                val relatedArticlesAdapter =
                    ArticleViewRelatedAdapter(applicationContext, relevanceArray, this)
                val recyclerView: RecyclerView =
                    view.findViewById(R.id.view_article_view_related_rv)
                recyclerView.layoutManager = LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL,
                    false
                )
                recyclerView.adapter = relatedArticlesAdapter
                // Horizontal list: the decorator draws vertical dividers between cards, and the
                // snap helper centres the nearest card after a fling.
                recyclerView.addItemDecoration(ArticleViewRelatedRvItemDecorator(applicationContext))
                val snapHelper = LinearSnapHelper()
                snapHelper.attachToRecyclerView(recyclerView)

                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(
                    view
                )
            }
        }
    }

    /*
    * Marking the selected button and dimming the other one.
    *
    */
    private fun handleLikeDislikebutton(
        primaryImageView: ImageView,
        secondaryImageView: ImageView,
        drawable: Int
    ) {
        primaryImageView.setImageResource(drawable)
        secondaryImageView.alpha = 0.5F
    }

    /*
    * Getting index of single data from list.
    *
    */
    private fun getContentIndex(articleContentArray: JSONArray, fieldToSearch: String): Int? {
        // Linear scan that returns the first matching position; an empty array gives the empty
        // range 0..-1 and so null, as does no match.
        for (currentContentIndex in 0..(articleContentArray.length() - 1)) {
            val currentContentObject = articleContentArray.getJSONObject(currentContentIndex)
            if (currentContentObject.has(fieldToSearch))
                return currentContentIndex
        }
        return null
    }

    /*
    * Initializing the action bar with a tinted back arrow.
    *
    */
    private fun setupActionBar() {
        // Uses the layout's toolbar as the action bar, showing an up arrow and no title.
        setSupportActionBar(findViewById(R.id.view_article_view_tool_bar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        // SRC_ATOP keeps the arrow's shape and paints it in the black colour resource.
        val filter =
            PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorBlack), PorterDuff.Mode.SRC_ATOP)
        upArrow?.colorFilter = filter;
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /*
    * Click event for related article.
    *
    */
    override fun articleClicked(id: Int) {
        // Starts this same activity with the related article's id as ARTICLE_ID.
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", id)
        startActivity(intent);
    }

    /*
   * Setting menu feed file in Action bar
   *
   */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /*
  * Setting favourite icon based on the saved favourites.
  *
  */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The favourite key is the id, title, short_desc and thumbnail_url joined by ~~, e.g.
        // 40~~Title~~Summary~~thumb.png. It must be built exactly as in setFavouriteIcon or the
        // lookup misses.
        val menuItem = menu.findItem(R.id.menu_article_view_favourites)
        var data = "";
        data += articleId.toString() + "~~";
        data += articleData.getJSONObject("article").getString("title") + "~~";
        data += articleData.getJSONObject("article").getString("short_desc") + "~~"
        data += articleData.getJSONObject("article").getString("thumbnail_url");

        // Membership is an exact match on the whole key, so an article whose title or description
        // has since changed no longer matches its saved entry.
        val containsElement = app.favoriteArticles.contains(data);

        if (containsElement) {
            menuItem.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        } else {
            menuItem.icon = ContextCompat.getDrawable(this, R.drawable.favorite_default)
        }
        return true
    }

    /*
    * On Item selected event in Action Bar menu files
    *
    */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, favourites toggles membership, and text size cycles the offset
        // and rebuilds the views.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_article_view_favourites -> {
                setFavouriteIcon(item)
                return true
            }
            R.id.menu_article_view_text_size -> {
                var articleViewFontSize = app.getArticleViewFontSize()
                // Steps the offset by 2 from -4 upward and wraps 4 back to -4, giving -4, -2, 0,
                // 2, 4, -4. A value above 4 is left unchanged.
                if (articleViewFontSize >= -4F && articleViewFontSize < 4F) {
                    articleViewFontSize += 2F
                } else if (articleViewFontSize == 4F) {
                    articleViewFontSize = -4F
                }
                app.saveArticleViewFontSize(articleViewFontSize)
                // The rebuild applies the new offset; this branch then returns the superclass
                // result.
                parseArticle()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /*
    * Toggling the article in the favourites and updating the icon.
    *
    */
    private fun setFavouriteIcon(item: MenuItem) {
        // Toggles membership using the same ~~ key as onPrepareOptionsMenu. The icon shows the new
        // state, adding also posts the id to the like endpoint, and the collection is saved in
        // both cases.
        var data = "";

        data += articleId.toString() + "~~";
        data += articleData.getJSONObject("article").getString("title") + "~~";
        data += articleData.getJSONObject("article").getString("short_desc") + "~~"
        data += articleData.getJSONObject("article").getString("thumbnail_url");

        val containsElement = app.favoriteArticles.contains(data)
        if (containsElement) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
        }

        // Shows the state after the toggle: selected when the article was not a favourite before.
        item.icon = ContextCompat.getDrawable(
            this,
            if (!containsElement) R.drawable.favorite_selected else R.drawable.favorite_default
        )
        /*
        * API call to increase liked count
         */
        if (!containsElement) {
            val articleIdObject = JSONObject().put("id", articleId);

            httpPostJSON(
                "https://api.articles-app.example/articles/liked",
                articleIdObject
            ) { _, _, _, _ ->
                if (isPaused) return@httpPostJSON

            }
            app.favoriteArticles.add(data);
        } else {
            app.favoriteArticles.remove(data);
        }
        // Saved after both adding and removing.
        app.saveFavoriteArticles();
    }

    /*
    * Item decoration drawing dividers between related articles
    *
    */
    class ArticleViewRelatedRvItemDecorator(applicationContext: Context) :
        RecyclerView.ItemDecoration() {
        /**
         * Divider drawable taken from the ArticleView style's android:divider attribute; its
         * intrinsic width sets the width of each divider.
         */
        private val mDivider: Drawable
        private val ATTRS = intArrayOf(android.R.attr.divider)

        init {
            // Read once at construction; the style must supply a divider, or the !! on the result
            // throws.
            val typedArray = applicationContext.obtainStyledAttributes(
                R.style.ArticleView,
                ATTRS
            )
            mDivider = typedArray.getDrawable(0)!!
        }

        /**
         * Overrides the two-argument form of onDraw, which the default three-argument form calls;
         * dividers are drawn beneath the item views.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView) {
            drawVerticleLine(c, parent)
        }


        private fun drawVerticleLine(canvas: Canvas, parent: RecyclerView) {
            val top = parent.paddingTop
            val bottom = parent.height - parent.paddingBottom

            // One divider fewer than the visible children, so with three cards on screen dividers
            // follow the first two and none follows the last.
            val childCount = parent.childCount - 1
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // Each divider starts at the child's right edge plus its right margin and spans
                // the list's padded height.
                val left = child.right + params.rightMargin
                val right: Int = left + mDivider.intrinsicWidth
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(canvas)
            }
        }

    }


    override fun onPause() {
        super.onPause()
        isPaused = true;
    }

    override fun onResume() {
        super.onResume()
        isPaused = false;
        // Builds an article that arrived while paused; the flag is cleared first so the article is
        // built only once.
        if (isArticlePending) {
            isArticlePending = false
            parseArticle()
        }
    }

    private fun divideTags(
        tagNames: Array<String>,
        tagIds: Array<Int>
    ): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        // Packs tags greedily into rows of up to three whose measured text widths together fit the
        // available width; each row is a pair of a name triple and an id triple.
        val dividedTags =
            mutableListOf<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>>()
        //Settings metrics to get screen width from system
        val metrics = DisplayMetrics()
        // Uses getRealMetrics on the activity's display from API 30 onward, and the window
        // manager's default display below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This should run on the API 30
            display?.getRealMetrics(metrics)
        } else {
            // This should run for API below 30
            windowManager.defaultDisplay.getMetrics(metrics)
        }

        //Assigning margin for tag view
        val marginEachTvInDp = 24F
        // Available width is the pixel width divided by scaledDensity, less 24dp expressed in
        // pixels. For example, 1080px at scaledDensity 3 gives 360, and with density 3 the 24dp
        // margin is 72, leaving 288.
        val screenWidth: Float =
            (metrics.widthPixels / resources.displayMetrics.scaledDensity) -
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, marginEachTvInDp, resources.displayMetrics
                    )

        //Divide tags in chunks by three and check it less than window width
        var index = 0;
        // Tag text is measured with an 18-pixel paint, not with the tag views' own text size.
        val textPaint = Paint().also {
            it.textSize = 18F
        }

        // Every step consumes at least one tag, so the loop ends; branching on the remaining count
        // keeps index+1 and index+2 within bounds.
        while (index < tagNames.size) {
            when (tagNames.size - index) {
                // A single remaining tag always gets a row of its own.
                1 -> {
                    dividedTags.add(
                        Pair(
                            Triple(tagNames[index], "", ""),
                            Triple(tagIds[index], -1, -1)
                        )
                    )
                    index += 1
                }
                2 -> {
                    if (textPaint.measureText(tagNames[index]) + textPaint.measureText(tagNames[index + 1])
                        < screenWidth
                    ) {
                        dividedTags.add(
                            Pair(
                                Triple(tagNames[index], tagNames[index + 1], ""),
                                Triple(tagIds[index], tagIds[index + 1], -1)
                            )
                        )
                        index += 2
                    } else {
                        dividedTags.add(
                            Pair(
                                Triple(tagNames[index], "", ""),
                                Triple(tagIds[index], -1, -1)
                            )
                        )
                        index += 1
                    }

                }
                else -> {
                    // Tries three tags, then two, then one. With widths 100, 120 and 90 against
                    // 288, the three total 310 and fail, the first two total 220 and fit, so a
                    // two-tag row is added and index advances by 2.
                    if ((textPaint.measureText(tagNames[index]) + textPaint.measureText(tagNames[index + 1]) + textPaint.measureText(
                            tagNames[index + 2]
                        )) < screenWidth
                    ) {
                        dividedTags.add(
                            Pair(
                                Triple(tagNames[index], tagNames[index + 1], tagNames[index + 2]),
                                Triple(tagIds[index], tagIds[index + 1], tagIds[index + 2])
                            )
                        )
                        index += 3
                    } else if ((textPaint.measureText(tagNames[index]) + textPaint.measureText(
                            tagNames[index + 1]
                        ))
                        < screenWidth
                    ) {
                        dividedTags.add(
                            Pair(
                                Triple(tagNames[index], tagNames[index + 1], ""),
                                Triple(tagIds[index], tagIds[index + 1], -1))
                        )
                        index += 2
                    } else {
                        // A tag wider than the available width on its own still gets a row of its
                        // own.
                        dividedTags.add(
                            Pair(
                                Triple(tagNames[index], "", ""),
                                Triple(tagIds[index], -1, -1)
                            )
                        )
                        index += 1
                    }
                }
            }
        }
        return dividedTags;
    }

    private fun tagClicked(tagId: Int) {
        // Opens the article list for the tapped tag's id, passed as CATEGORY_ID with the Type6
        // list type.
        val intent = Intent(this, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tagId)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivity(intent)
    }

    override fun onBackPressed() {
        val intent = Intent(); // returning the interstitial ad result code
        // The caller receives loadInterstitialAd as the result code, together with an empty
        // intent.
        setResult(loadInterstitialAd, intent);
        finish(); //finishing activity
        super.onBackPressed();
    }

}
