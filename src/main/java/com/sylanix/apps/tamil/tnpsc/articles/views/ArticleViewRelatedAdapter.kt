package com.sylanix.apps.tamil.tnpsc.articles.views

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.tnpsc.showArticleImage
import org.json.JSONArray

/**
 * The related-articles strip: one tile (thumbnail, title) per relevance entry
 * {id, title, short_desc, thumbnail_url}; a tap reports the id.
 */
class ArticleViewRelatedAdapter(
    private val context: Context,
    private val relevance: JSONArray,
    private val delegate: ArticleViewRelatedDelegate
) : RecyclerView.Adapter<ArticleViewRelatedAdapter.RelatedViewHolder>() {

    class RelatedViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = relevance.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedViewHolder =
        RelatedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_article_related, parent, false))

    override fun onBindViewHolder(holder: RelatedViewHolder, position: Int) {
        val item = relevance.getJSONObject(position)
        holder.itemView.findViewById<TextView>(R.id.view_article_related_title_txt).text = item.getString("title")
        // The strip is given the application context; images need the activity the list lives in.
        (holder.itemView.context as? Activity)?.let {
            it.showArticleImage(context, item.getString("thumbnail_url"), holder.itemView.findViewById(R.id.view_article_related_img))
        }
        holder.itemView.setOnClickListener { delegate.articleClicked(item.getInt("id")) }
    }
}
