/*
 * Turns a list of ArticlesData, where null entries stand for loading rows, into three layouts
 * picked by view type: loading, label and article. The same article layout serves every non-label
 * type; binding fills title, description and click for all rows, and the image and audio parts
 * only where the type calls for them.
 */
package com.sylanix.apps.tamil.tnpsc.articles.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.tnpsc.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.milliSecondsToMinutesAndSeconds
import com.sylanix.apps.tamil.tnpsc.showArticleImage

/**
 * Rows of the articles lists. The view type is the item's ArticleType value; a null item is the
 * loading footer. Tag, category and keyword rows (6, 7, 8, 13, 14) are labels; audio rows (15) hand
 * their play button to the media delegate on every bind.
 */
class ArticlesHomeAdapter(
    private val app: TnpscApplication,
    private val articles: List<ArticlesData?>,
    private val context: Context?,
    private val articleDelegate: ArticleHomeDelegate,
    private val mediaDelegate: MediaPlayerDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val loadingViewType = -1
    private val labelTypes = listOf(ArticleType.Type6, ArticleType.Type7, ArticleType.Type8, ArticleType.Type13, ArticleType.Type14)

    class ArticleViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Example: a Type15 item returns Type15's value, and a null entry returns -1.
     */
    override fun getItemViewType(position: Int): Int = articles[position]?.type?.value ?: loadingViewType

    override fun getItemCount(): Int = articles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when {
            viewType == loadingViewType -> R.layout.view_articles_home_loading
            labelTypes.any { it.value == viewType } -> R.layout.view_articles_home_label
            else -> R.layout.view_articles_home_article
        }
        // A null context falls back to the parent's context for inflation.
        return ArticleViewHolder(LayoutInflater.from(context ?: parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows have nothing to bind.
        val article = articles[position] ?: return
        val view = holder.itemView
        view.findViewById<TextView>(R.id.view_articles_home_title_txt).text = article.title
        view.findViewById<TextView>(R.id.view_articles_home_desc_txt).text = article.shortDesc
        view.setOnClickListener {
            articleDelegate.articleClicked(article.id, article.keyword ?: "", article.type)
        }
        // Label rows stop after title, description and click, because their layout has no image.
        if (article.type in labelTypes) return
        // If neither context is an Activity, the thumbnail is skipped.
        val activity = (context ?: view.context) as? Activity
        activity?.showArticleImage(activity, article.thumbnailURL ?: "", view.findViewById(R.id.view_articles_home_img))
        // The view type is the item's own type value, and RecyclerView reuses holders only within
        // one view type, so the length and play views made visible here never show up in rows of
        // other types.
        if (article.type == ArticleType.Type15) {
            view.findViewById<TextView>(R.id.view_articles_home_length_txt).apply {
                visibility = View.VISIBLE
                // A null audioLength shows as a zero length.
                text = milliSecondsToMinutesAndSeconds(article.audioLength ?: 0)
            }
            val playButton = view.findViewById<ImageView>(R.id.view_articles_home_play_btn)
            playButton.visibility = View.VISIBLE
            // This runs on every bind, so a recycled holder hands its button over again with its
            // new position.
            mediaDelegate.onPlay(position, playButton)
        }
    }
}
