/*
 * Feeds a RecyclerView from a list whose entries are records, header records with recordId -1, or
 * null placeholders for a loading row. getItemViewType picks one of three type codes per position.
 * onCreateViewHolder inflates the matching layout and gives the holder the delegate and the whole
 * list. onBindViewHolder passes each non-null record, with the shared image loader and display
 * options, to the holder's setData.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate.CurrentAffairsDelegate
import com.sylanix.apps.tamil.tnpsc.currentaffairs.models.CurrentAffairsData

class CurrentAffairsAdapter (val currentAffairsDatas: List<CurrentAffairsData?>, val context: Context, val delegate: CurrentAffairsDelegate) : RecyclerView.Adapter<CurrentAffairsViewHolder>() {

    /**
     * Row type codes. The holder's init matches on the literals 1 and 2, so these values must stay
     * in step with it.
     */
    private val loadingShown = 0
    private val currentAffairsShown = 1
    private val headerShown = 2


    /**
     * Process-wide singleton, so every adapter instance shares the same loader and its caches.
     */
    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    private val config: ImageLoaderConfiguration = ImageLoaderConfiguration.Builder(context).build()

    /**
     * The no_image drawable stands in while loading, on failure and for an empty URI; loaded
     * images are cached both in memory and on disk.
     */
    private val options: DisplayImageOptions = DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.no_image)
            .showImageForEmptyUri(R.drawable.no_image)
            .showImageOnLoading(R.drawable.no_image)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build()

    init {
        // The singleton may be initialised only once, so later adapters skip this and the
        // configuration built for them goes unused.
        if (!imageLoader.isInited)
            imageLoader.init(config)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentAffairsViewHolder {

        val viewHolder: CurrentAffairsViewHolder
        when (viewType) {
            currentAffairsShown -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.view_current_affairs_home, parent, false)
                viewHolder = CurrentAffairsViewHolder(itemView, delegate, currentAffairsDatas, viewType)
            }
            loadingShown -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.view_article_listloading, parent, false)
                viewHolder = CurrentAffairsViewHolder(itemView, delegate, currentAffairsDatas, viewType)
            }
            headerShown -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.view_current_affairs_home_header, parent,
                        false)
                viewHolder = CurrentAffairsViewHolder(itemView, delegate, currentAffairsDatas, viewType)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.view_article_listloading, parent, false)
                viewHolder = CurrentAffairsViewHolder(itemView, delegate, currentAffairsDatas, viewType)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: CurrentAffairsViewHolder, position: Int) {

        // Loading rows hold null and have nothing to bind, so they keep their inflated layout
        // unchanged.
        val currentAffairsData = currentAffairsDatas[position] ?: return
        holder.setData(currentAffairsData, imageLoader, options)
    }

    override fun getItemCount(): Int {
        return currentAffairsDatas.size
    }

    override fun getItemViewType(position: Int): Int {
        // null entries are loading rows, a record id of -1 marks a header row
        return if (currentAffairsDatas[position] == null)
            loadingShown
        else if (currentAffairsDatas[position]?.recordId == -1)
            headerShown
        else
            currentAffairsShown
    }
}
