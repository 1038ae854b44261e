/*
 * Shows one tab's slice of the current-affairs items in a RecyclerView. newInstance stores the tab
 * index, the full item list and the tab title on a new fragment. onCreate sets up the shared image
 * loader and takes the host activity as the click delegate. Each onStart builds a
 * CurrentAffairsAdapter from the items whose tabTitle matches this fragment's title.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.currentaffairs.delegate.CurrentAffairsDelegate
import com.sylanix.apps.tamil.tnpsc.currentaffairs.models.CurrentAffairsData
import com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter
import com.sylanix.apps.tamil.tnpsc.log

class CurrentAffairsFragment : Fragment() {

    /**
     * Stays -1 until newInstance sets it. onCreate only falls back to the saved-state bundle while
     * it is still -1.
     */
    private var tabIndex = -1
    private var title = ""

    private val app: TnpscApplication by lazy { activity?.application as TnpscApplication }
    private val imageLoader = ImageLoader.getInstance()
    private var imageOptions: DisplayImageOptions? = null
    private var currentAffairsDelegate: CurrentAffairsDelegate? = null

    /**
     * Set only by newInstance and kept only in this field. Only the index and the title go into
     * the arguments bundle.
     */
    private var currentAffairsTotalList = listOf<CurrentAffairsData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("$tabIndex")
        if (savedInstanceState != null && tabIndex == -1) {
            tabIndex = savedInstanceState.getInt("INDEX")
        }
        // ImageLoader is a process-wide singleton, so it is initialised only once, by the first
        // fragment that needs it.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        }
        // Images are cached in memory and on disk, and a placeholder drawable is shown when a load
        // fails.
        imageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).showImageOnFail(R.drawable.no_image)
                .build()

        // The host activity must implement CurrentAffairsDelegate; otherwise this cast throws
        // ClassCastException.
        currentAffairsDelegate = activity as CurrentAffairsDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_current_affairs, container, false)
    }

    override fun onStart() {
        super.onStart()
        val mContext = activity
        if (mContext != null) {
            // The adapter is rebuilt on every start. If the delegate is null, the list gets no
            // adapter.
            view!!.findViewById<RecyclerView>(R.id.fragment_current_affairs_home_list)
                .adapter =
                    currentAffairsDelegate?.let { delegate ->
                        CurrentAffairsAdapter(getList(), mContext, delegate)
                    }
        }
    }

    /**
     * Keeps the items whose tabTitle equals this tab's title, in their original order. With
     * tabTitles ["A","B","A"] and title "A", it returns items 0 and 2. If none match, the list is
     * empty.
     */
    private fun getList(): List<CurrentAffairsData>{
        val data = mutableListOf<CurrentAffairsData>()
        for(i in 0 until currentAffairsTotalList.size){
            if(currentAffairsTotalList[i]?.tabTitle == title) {
                data.add(currentAffairsTotalList[i])
            }
        }
        return data
    }

    companion object {
        fun newInstance(tabIndex: Int, currentAffairsTotalList: List<CurrentAffairsData>, title: String): CurrentAffairsFragment {
            val f = CurrentAffairsFragment()
            f.tabIndex = tabIndex
            f.currentAffairsTotalList = currentAffairsTotalList
            f.title = title
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            args.putString("TITLE", title)
            f.arguments = args
            return f
        }
    }
}
