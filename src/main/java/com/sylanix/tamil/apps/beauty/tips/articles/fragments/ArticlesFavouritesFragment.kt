/*
 * Shows the user's saved favourite articles as a list that is rebuilt from the application's
 * stored favourite strings each time the fragment starts. onStart turns each stored string into an
 * article item of one fixed type, backed by a JSON object, and gives the list to the home adapter.
 * This fragment is passed to the adapter as both its click delegate and its media delegate. A
 * click opens the article viewer through a result launcher, and that result is handed back to the
 * hosting home activity.
 */
package com.sylanix.tamil.apps.beauty.tips.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.ArticleViewActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.tnpsc.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.articles.views.ArticlesHomeAdapter
import org.json.JSONObject

class ArticlesFavouritesFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {
    private lateinit var app: TnpscApplication
    var isPaused: Boolean = false

    private lateinit var rootView: View
    private lateinit var articles_favourites_list: RecyclerView

    /**
     * Created as a field initializer so it is registered before the fragment is created, as the
     * result API requires. The callback casts the host to ArticlesHomeActivity, so this fragment
     * must live in that activity.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            (activity as ArticlesHomeActivity).showArticleAd(result)
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_articles_favourites, container, false)
        // onStart reads this lateinit field, so it depends on onCreateView having run first, which
        // the fragment lifecycle ensures.
        articles_favourites_list = rootView.findViewById(R.id.articles_favourites_list)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        val activity = activity
        if (activity != null) {
            // Set here because it needs an attached activity, and convertFavouritesToJSON reads
            // it, so it must be assigned before that call.
            app = activity.application as TnpscApplication
            // Hidden until a favourite is listed, so removed ones do not stay on screen.
            articles_favourites_list.visibility = View.GONE
            if (app.favoriteArticles.size > 0) {
                val finalJsonList = convertFavouritesToJSON()
                // A non-empty favourites collection can still give an empty list, for example when
                // every entry is an empty string, and then the list stays hidden.
                if (finalJsonList.isNotEmpty()) {
                    articles_favourites_list.adapter = ArticlesHomeAdapter(
                        app,
                        finalJsonList,
                        activity,
                        this,
                        this
                    )
                    articles_favourites_list.visibility = View.VISIBLE
                }
            }
        }
    }

    // Each favourite is stored as "id~~title~~short_desc~~thumbnail_url"
    private fun convertFavouritesToJSON(): List<ArticlesData> {
        val articlesJsonList: MutableList<ArticlesData> = ArrayList()
        var tempItem: ArticlesData
        var jsonObject: JSONObject

        for (index in 0 until (app.favoriteArticles.size)) {
            if (app.favoriteArticles.elementAt(index).isNotEmpty()) {
                // For example, "5~~Oily skin~~Wash twice daily~~thumb.png" gives id 5 and three
                // text fields. An entry with fewer than four parts throws an index error, and a
                // non-numeric id throws NumberFormatException.
                val articleItem: List<String> = app.favoriteArticles.elementAt(index).split("~~")
                jsonObject = JSONObject().apply {
                    put("id", articleItem[0].toInt())
                    put("title", articleItem[1])
                    put("short_desc", articleItem[2])
                    put("thumbnail_url", articleItem[3])
                }
                // Every favourite gets the same type, looked up from Type11's value, and an entry
                // is dropped if that lookup returns null.
                val articleType = ArticleType.of(ArticleType.Type11.value)
                if (articleType != null) {
                    tempItem = ArticlesData(articleType)
                    tempItem.data = jsonObject
                    articlesJsonList.add(tempItem)
                }
            }
        }

        return articlesJsonList
    }

    /**
     * Only the id is passed to the viewer, so searchString and type have no effect here.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        val articlesIntent = Intent(activity, ArticleViewActivity::class.java).apply {
            putExtra("ARTICLE_ID", id)
        }
        startActivityForResult.launch(articlesIntent)
    }

    /**
     * Play requests from the adapter are ignored in this list.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {}

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    companion object {
        fun newInstance(): ArticlesFavouritesFragment {
            return ArticlesFavouritesFragment()
        }
    }
}
