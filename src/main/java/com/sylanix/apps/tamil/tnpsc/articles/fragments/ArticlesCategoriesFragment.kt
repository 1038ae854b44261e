/*
 * Fetches the article categories as JSON when the view is created, keeps each category's id and
 * description, and shows one image tile per category in a RecyclerView. If the response arrives
 * while the fragment is paused, the tiles are held back by a pending flag and shown from onResume.
 * Tapping a tile opens the articles list for that category through a result launcher. When that
 * activity returns, its result goes to the hosting home activity.
 */
package com.sylanix.apps.tamil.tnpsc.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesListActivity
import com.sylanix.apps.tamil.tnpsc.httpGetJSON
import com.sylanix.apps.tamil.tnpsc.showImage

class ArticlesCategoriesFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var fragment_articles_categories_list: RecyclerView
    private lateinit var app: TnpscApplication
    /**
     * Each pair holds a category id and its description. Only the id is read, to build the image
     * URL and the click extra.
     */
    private var categories: MutableList<Pair<Int, String>> = mutableListOf()

    var isPaused: Boolean = false
    /**
     * Set only when the HTTP callback runs while isPaused is true, and cleared by onResume once
     * the tiles are shown.
     */
    private var isCategoriesPending = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_categories_title, container, false)

        fragment_articles_categories_list = rootView.findViewById(R.id.fragment_articles_categories_list)

        this.activity?.let { activity ->
            app = activity.application as TnpscApplication
            // Clearing the list first means a recreated view does not append a second copy of the
            // categories to entries left from an earlier fetch.
            categories = mutableListOf()
            activity.httpGetJSON("https://api.example/articles/categories") { success, status, responseJson, responseJSONArray ->
                if (success && status == 200 && responseJson != null) {
                    // An empty object leaves the list empty. Otherwise the "categories" array is
                    // required, and getJSONArray throws if it is absent.
                    if (responseJson.length() > 0) {
                        val categoriesArray = responseJson.getJSONArray("categories")
                        // Entries keep their array order, so tile position n maps to array entry
                        // n. For example, three entries give three tiles.
                        for (categoriesIndex in 0 until categoriesArray.length()) {
                            categories.add(
                                Pair(
                                    categoriesArray.getJSONObject(categoriesIndex).getInt("id"),
                                    categoriesArray.getJSONObject(categoriesIndex).getString("desc")
                                )
                            )
                        }
                        // While paused the tiles are shown on resume.
                        if (!isPaused) showCategories(activity) else isCategoriesPending = true
                    }
                }
            }
        }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        if (isCategoriesPending) {
            isCategoriesPending = false
            // Runs only when the response arrived during a pause, so tiles appear as soon as the
            // fragment is visible again.
            showCategories(requireActivity())
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including the return from the list activity. It uses app, which is
        // assigned in onCreateView and so is set before onStart.
        app.setArticleViewed(false)
    }

    private fun showCategories(activity: FragmentActivity) {
        // The adapter reads the shared categories list directly, so its item count is the list
        // size at the time of binding.
        fragment_articles_categories_list.adapter = object : RecyclerView.Adapter<ArticlesCategoriesViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesCategoriesViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.view_article_category, parent, false)
                // The holder receives the list and the launcher so that its click listener can
                // look up the tapped id itself.
                return ArticlesCategoriesViewHolder(view, categories, startActivityForResult, activity)
            }

            override fun onBindViewHolder(holder: ArticlesCategoriesViewHolder, position: Int) {
                holder.setCategoryTitle(categories[position].first, activity)
            }

            override fun getItemCount(): Int {
                return categories.size
            }
        }
    }

    private class ArticlesCategoriesViewHolder(
        rootView: View,
        categories: List<Pair<Int, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {
        var imageView: ImageView

        init {
            this.imageView = rootView.findViewById(R.id.view_article_category_img)
            rootView.setOnClickListener {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                // adapterPosition gives the holder's current row. Tapping the third tile, for
                // example, sends the id in categories[2].
                intent.putExtra("CATEGORY_ID", categories[this.adapterPosition].first)
                intent.putExtra("TYPE", ArticleType.Type7.value)
                startActivityForResult.launch(intent)
            }
        }

        fun setCategoryTitle(id: Int, activity: FragmentActivity) {
            // The id goes straight into the file name, so id 5 loads category_5.png.
            val imageUrl = "https://images.example/articles/ta/CategoryImages/category_${id}.png"
            activity.showImage(imageUrl, imageView)
        }
    }

    // Returning from the articles list gives the home activity a chance to show an ad
    private val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val activity = this.activity as ArticlesHomeActivity
        // The cast assumes the fragment is hosted by ArticlesHomeActivity whenever a launched list
        // activity returns.
        activity.showArticleAd(result)
    }

    companion object {
        fun newInstance(categoryClick: (Int) -> Unit) = ArticlesCategoriesFragment().let {
            // The callback is stored only here, so a fragment built through the plain constructor
            // keeps categoryClick null.
            it.categoryClick = categoryClick
            it
        }
    }

    private var categoryClick: ((Int) -> Unit)? = null
}
