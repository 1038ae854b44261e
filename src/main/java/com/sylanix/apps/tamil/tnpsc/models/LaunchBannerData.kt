/*
 * Holds a launch banner's text, image and link, and the LaunchBannerType given at construction
 * decides which JSON keys are read. All fields stay null until setData runs.
 */
package com.sylanix.apps.tamil.tnpsc.models

import com.sylanix.apps.tamil.tnpsc.LaunchBannerType
import org.json.JSONObject

class LaunchBannerData(val type: LaunchBannerType) {
    var bannerType: Int? = null
    var title: String? = null
    var shortDesc: String? = null
    var bannerUrl: String? = null
    var webViewUrl: String? = null
    var articleId: Int? = null

    /**
     * Type1 adds webView_url, Type2 and Type4 add the integer id, and Type2 reads its image from
     * banner_url instead of img_url.
     */
    fun setData(jsonObject: JSONObject) {
        // bannerType is set before the when, so a type that matches no branch still fills it while
        // the other fields stay null.
        bannerType = type.value
        when (type) {
            LaunchBannerType.Type1 -> {
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                webViewUrl = jsonObject.getString("webView_url")
                bannerUrl = jsonObject.getString("img_url")
            }
            LaunchBannerType.Type2 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                bannerUrl = jsonObject.getString("banner_url")
            }
            LaunchBannerType.Type3 -> {
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                bannerUrl = jsonObject.getString("img_url")
            }
            LaunchBannerType.Type4 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                bannerUrl = jsonObject.getString("img_url")
            }
            else -> {
            }
        }
    }
}
