/*
 * Fetches the author list as JSON when the view is created, turns each entry into an id/name/title
 * triple and shows the triples in a RecyclerView. If the fetch finishes while the fragment is
 * paused, the list waits in pendingAuthors until onResume shows it. Tapping an author opens
 * ArticlesListActivity for that author through an activity-result launcher. The launcher's result
 * goes to the host ArticlesHomeActivity's showArticleAd. onStart resets the application's
 * article-viewed flag, using the app reference assigned in onCreateView.
 */
package com.sylanix.apps.tamil.tnpsc.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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

class ArticlesAuthorsFragment : Fragment() {

    private lateinit var app: TnpscApplication
    private lateinit var fragment_articles_authors_list: RecyclerView

    /**
     * Set in onPause and cleared in onResume. It decides whether a finished fetch shows the list
     * at once or parks it.
     */
    var isPaused = false
    /**
     * Holds a list fetched while paused. onResume shows it once and then clears it.
     */
    private var pendingAuthors: MutableList<Triple<Int, String, String>>? = null
    private var rootView: View? = null

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment starts. The cast assumes the host activity is ArticlesHomeActivity.
     */
    private val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        ((activity as ArticlesHomeActivity)).showArticleAd(result)
    }

    companion object {
        fun newInstance(): ArticlesAuthorsFragment {
            return ArticlesAuthorsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_authors, container, false)

        fragment_articles_authors_list = rootView!!.findViewById(R.id.fragment_articles_authors_list)

        val activity = this.activity

        // activity is not null
        if (activity != null) {
            app = activity.application as TnpscApplication

            val authorsList = ArrayList<Triple<Int, String, String>>()
            // Only a successful 200 response with an object body is used, and arrData is ignored.
            // An empty object or a failed call leaves the list unset.
            activity.httpGetJSON(
                "https://api.vendor.example/articles/authors"
            ) { success, code, objData, arrData ->
                if (success && code == 200 && objData != null) {
                    if (objData.length() > 0) {
                        // Every entry needs id, name and title keys. A missing key makes
                        // org.json's getInt or getString throw.
                        val jsonArray = objData.getJSONArray("authors")

                        for (i in 0 until jsonArray.length()) {
                            authorsList.add(
                                Triple(
                                    jsonArray.getJSONObject(i).getInt("id"),
                                    jsonArray.getJSONObject(i).getString("name"),
                                    jsonArray.getJSONObject(i).getString("title")
                                )
                            )
                        }

                        // The adapter is set only after every author is added, so it never sees a
                        // half-filled list. While paused the list is shown on resume.
                        if (!isPaused) showAuthors(activity, authorsList) else pendingAuthors = authorsList
                    }
                }
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Runs each time the fragment starts and clears the viewed flag. It relies on app having
        // been set in onCreateView.
        app.setArticleViewed(false)
    }

    /**
     * Each call installs a new adapter that reads the given list directly, so the row count and
     * bound rows follow that list.
     */
    private fun showAuthors(activity: FragmentActivity, authorsList: MutableList<Triple<Int, String, String>>) {

        fragment_articles_authors_list.adapter = object : RecyclerView.Adapter<ArticlesAuthorsViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesAuthorsViewHolder {
                val itemView = LayoutInflater.from(
                    context
                ).inflate(R.layout.view_articles_authors, parent, false)

                // Every holder gets the whole list so its click handler can find the tapped author
                // by position.
                return ArticlesAuthorsViewHolder(
                    itemView, authorsList, startActivityForResult, activity
                )
            }

            override fun onBindViewHolder(holder: ArticlesAuthorsViewHolder, position: Int) {
                holder.setAuthor(authorsList[position], activity)
            }

            override fun getItemCount(): Int {
                return authorsList.size
            }

        }
    }

    public override fun onPause() {
        super.onPause()
        isPaused = true
    }

    public override fun onResume() {
        super.onResume()
        isPaused = false
        // pendingAuthors is cleared before showing, so a parked list is displayed only once.
        pendingAuthors?.let {
            pendingAuthors = null
            showAuthors(requireActivity(), it)
        }
    }

    private class ArticlesAuthorsViewHolder internal constructor(
        rootView: View,
        authors: MutableList<Triple<Int, String, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {

        lateinit var authorImageView: ImageView
        lateinit var authorNameTxt: TextView
        lateinit var authorDescTxt: TextView

        init {
            authorImageView = rootView.findViewById(R.id.view_article_view_author_img)
            authorNameTxt = rootView.findViewById(R.id.view_article_view_author_name_txt)
            authorDescTxt = rootView.findViewById(R.id.view_article_view_author_designation_txt)

            // adapterPosition is read at tap time, so the id comes from the row currently bound to
            // this holder. The author id and the Type9 value travel as extras.
            rootView.setOnClickListener {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("AUTHOR_ID", authors[adapterPosition].first)
                intent.putExtra("TYPE", ArticleType.Type9.value)

                startActivityForResult.launch(intent)
            }
        }

        fun setAuthor(author: Triple<Int, String, String>, activity: FragmentActivity) {
            // The image path is the author's id followed by .png, so author 12 loads 12.png.
            activity.showImage("https://cdn.vendor.example/articles/author_image/" + author.first.toString() + ".png", authorImageView)
            authorNameTxt.text = author.second
            authorDescTxt.text = author.third
        }
    }
}
