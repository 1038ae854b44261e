/*
 * Shows one current-affairs banner page, built through newInstance, with its values stored in
 * fields and in the arguments Bundle for restoring in onCreate. For Type11, onStart posts a paged
 * request and shows the first item returned, storing that item's id in activityId. A click sends
 * that id to the delegate. For other types, onStart shows the image name, title and description
 * that were passed in. Both paths load the image through the shared ImageLoader, with memory and
 * disk caching.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.tnpsc.LaunchBannerType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.arguments
import com.sylanix.apps.tamil.tnpsc.delegates.HomeWidgetDelegate
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import org.json.JSONObject

class LaunchCurrentAffairsFragment : Fragment() {
    private var delegate: HomeWidgetDelegate? = null
    private var url = ""
    private var currentAffairsTitle = ""
    private var currentAffairsDesc = ""
    private var type = -1
    private var position = -1

    /**
     * Public and not stored in the Bundle, so it stays -1 unless a Type11 response sets it. A
     * click before the response arrives, or on any other type, passes -1.
     */
    var activityId = -1

    companion object {
        fun newInstance(type: Int, url: String, currentAffairsTitle: String, currentAffairsDesc: String, delegate: HomeWidgetDelegate?, position: Int): LaunchCurrentAffairsFragment {
            val fragment = LaunchCurrentAffairsFragment()
            fragment.url = url
            fragment.currentAffairsTitle = currentAffairsTitle
            fragment.currentAffairsDesc = currentAffairsDesc
            fragment.type = type
            fragment.position = position
            fragment.delegate = delegate

            val args = Bundle()
            args.putString("CURRENT_AFFAIRS_IMAGE_URL", url)
            args.putString("CURRENT_AFFAIRS_TITLE", currentAffairsTitle)
            args.putString("CURRENT_AFFAIRS_DESC", currentAffairsDesc)
            args.putInt("TYPE", type)
            args.putInt("POSITION", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            currentAffairsTitle = args.getString("CURRENT_AFFAIRS_TITLE") ?: ""
            currentAffairsDesc = args.getString("CURRENT_AFFAIRS_DESC") ?: ""
            url = args.getString("CURRENT_AFFAIRS_IMAGE_URL") ?: ""
            type = args.getInt("TYPE")
            position = args.getInt("POSITION")
        }
        // A Bundle can't hold the delegate: a page re-created with its screen takes the host again.
        if (delegate == null) delegate = activity as? HomeWidgetDelegate
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_launch_banner_current_affairs, container, false)
        view.setOnClickListener {
            // Unlike the exam banner, only type, position and activityId are passed here.
            delegate?.widgetPressed(type, position, activityId)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Without a host activity nothing is loaded.
        activity?.let { hostActivity ->
            val imageLoader = ImageLoader.getInstance()
            val options = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()
            // ImageLoader is a shared singleton, and it is configured here with default settings
            // from this context before either displayImage call below.
            imageLoader.init(ImageLoaderConfiguration.Builder(context).build())
            if (type == LaunchBannerType.Type11.value) {
                // The arguments helper builds the paging object from offset 0 and limit 1, so the
                // request asks for a single item from the start of the list.
                val params = JSONObject().arguments(mapOf("offset" to 0, "limit" to 1))
                val args = JSONObject()
                args.put("paging", params)
                val URL = "https://api.examprep.example/affairs/list"
                hostActivity.httpPostJSON(URL, args) { success, statusCode, body, error ->
                    // The page may be gone by the time the answer arrives.
                    view ?: return@httpPostJSON
                    // Any failure, a status other than 200 or a missing body falls to the else
                    // branch and shows the alert text.
                    if (success && statusCode == 200 && body != null) {
                        body?.let { bdy ->
                            bdy.getJSONArray("affairs").also {
                                // An empty affairs array leaves the layout's default content and
                                // keeps activityId at -1.
                                if(it.length() > 0) {
                                    it.getJSONObject(0).let { obj ->
                                        imageLoader.displayImage("https://cdn.examprep.example/tnpsc_affairs/${obj.getString("thumbnail_url")}", requireView().findViewById<ImageView>(R.id.view_launch_current_affairs_img), options)
                                        requireView().findViewById<TextView>(R.id.view_launch_current_affairs_title_txt).text = obj.getString("title")
                                        requireView().findViewById<TextView>(R.id.view_launch_current_affairs_description_txt).text = obj.getString("short_desc")
                                        // Later clicks send this id to the delegate.
                                        activityId = obj.getInt("id")
                                    }
                                }
                            }
                        }
                    } else {
                        val alertText = requireView().findViewById<TextView>(R.id.view_launch_current_affairs_alert_txt)
                        alertText.visibility = View.VISIBLE
                    }

                }
            } else {
                // Here url is likewise only a name joined to the same base path as the Type11
                // thumbnails.
                imageLoader.displayImage("https://cdn.examprep.example/tnpsc_affairs/$url", requireView().findViewById<ImageView>(R.id.view_launch_current_affairs_img), options)
                requireView().findViewById<TextView>(R.id.view_launch_current_affairs_title_txt).text = currentAffairsTitle
                requireView().findViewById<TextView>(R.id.view_launch_current_affairs_description_txt).text = currentAffairsDesc
            }
        }
    }
}
