/*
 * Holds the base addresses for the app's server, content and media hosts and the resource paths
 * built from them. Each path is a compile-time constant, so other code can read it without
 * creating an object.
 */
package com.sylanix.apps.tamil.tnpsc

object AppConstants {
    // Content Providers
    const val ServerURL: String = "https://api.vendor.example"
    const val ContentURL: String = "https://content.vendor.example"
    /**
     * String templates that use only other const vals stay compile-time constants. The trailing
     * slash lets callers append a resource name directly.
     */
    const val ArticlesUrl = "$ServerURL/articles/"

    // Tnpsc Exams
    const val tnpscExamsURL = "$ServerURL/tnpsc/"
    const val tnpscIconDownloadURL = "$ContentURL/tnpsc/"
    const val ArticleImagesUrl = "https://media.vendor.example/articles/"

    const val audioUrl = "https://media.vendor.example/audio-book/"
    const val audioArticleUrl = "https://media.vendor.example/audio-book/"

    const val PromoURL = "$ContentURL/samayal/promo_samayal.json"
    const val PromoImagesURL = "$ContentURL/promo/"

    const val YearBookURL = "$ContentURL/calendar/tamil/year_book"

}
