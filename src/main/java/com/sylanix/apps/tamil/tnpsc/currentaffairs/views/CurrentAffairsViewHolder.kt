/*
 * Holds the views of one list row and looks up only those its row type uses. Type 1 rows find
 * title, description, date and thumbnail and report taps to the delegate; type 2 rows find only a
 * title; any other type finds nothing. setData fills whichever views were found and skips the
 * non-title fields for records with id -1.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate.CurrentAffairsDelegate
import com.sylanix.apps.tamil.tnpsc.currentaffairs.models.CurrentAffairsData
import com.sylanix.apps.tamil.tnpsc.date
import com.sylanix.apps.tamil.tnpsc.dayTaLengthier

class CurrentAffairsViewHolder(rootView: View, delegate: CurrentAffairsDelegate, currentAffairsDatas: List<CurrentAffairsData?>, viewType: Int):  RecyclerView.ViewHolder(rootView) {

    /**
     * These stay null for row types whose layouts were not searched, so every write in setData
     * goes through a safe call.
     */
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var dateView: TextView? = null
    private val thumbNailImageView: ImageView?

    init {
        when (viewType) {
            1 -> {   //For Current Affairs Item
                titleView = rootView.findViewById(R.id.txt_listView_news_title)
                descriptionView = rootView.findViewById(R.id.txt_listView_news_sub_title)
                dateView = rootView.findViewById(R.id.txt_listView_news_date)
                thumbNailImageView = rootView.findViewById(R.id.img_listView_news)
                // The record is read by adapterPosition at tap time, so the listener follows the
                // row as it moves; a record with id -1 is ignored, and any other sends its id and
                // position to the delegate.
                rootView.setOnClickListener {

                    var recordId = currentAffairsDatas[adapterPosition]?.recordId
                    if (recordId == -1) {
                        return@setOnClickListener
                    }

                    recordId = currentAffairsDatas[adapterPosition]!!.recordId

                    delegate.currentAffairsClicked(recordId, adapterPosition)
                }
            }
            2 -> { //For Header
                titleView = rootView.findViewById(R.id.txt_listView_news_title)
                thumbNailImageView = null
            }
            else -> { //For Loading
                thumbNailImageView = null
            }
        }

    }

    fun setData(currentAffairsData: CurrentAffairsData, imageLoader: ImageLoader, options: DisplayImageOptions) {

        if (currentAffairsData.recordId != -1) {
            descriptionView?.text = currentAffairsData.description

            val dateOn = currentAffairsData.date
            // Shows the raw date string, a space, then the value dayTaLengthier derives after date
            // parses the string with the dd/MM/yy pattern.
            dateView?.text = "" + dateOn + " " + dateOn.date("dd/MM/yy").dayTaLengthier

            if (thumbNailImageView != null) {
                // The stored imgURL is appended to a fixed base address before loading.
                imageLoader.displayImage(
                    "https://assets.example/tnpsc_affairs/" + currentAffairsData.imgURL,
                    thumbNailImageView,
                    options
                )
            }
        }

        // Runs for header records and ordinary records alike.
        titleView?.text = currentAffairsData.title
    }
}
