package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The screens the home screen opens: HTML page, more apps, settings, search. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as TnpscApplication

    @Before
    fun server() = server.ContentServer.start()

    private fun html(extra: String?, value: String?) = Robolectric.buildActivity(
        HTMLActivity::class.java, Intent(app, HTMLActivity::class.java).apply { if (extra != null) putExtra(extra, value) }
    ).setup().get()

    @Test
    fun htmlPageShowsABundledPageOrAUrl() {
        val bundled = html("HTML_URL", "articles_1/1.html")
        assertEquals("file:///android_asset/htm/articles_1/1.html", shadowOf(bundled.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val web = html("notif_url", "https://cdn.example/pages/notice.html")
        assertEquals("https://cdn.example/pages/notice.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun htmlPageWithoutAnAddressSaysSorryAndCloses() {
        val page = html(null, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("மன்னிக்கவும்", dialog.findViewById<TextView>(R.id.titleDialogTxt).text.toString())
        dialog.findViewById<Button>(R.id.maybeDialogBtn).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun moreAppsListsThePromoAppsAndOpensTheirStorePage() {
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
        val list = promo.findViewById<ListView>(R.id.list_promotional)
        waitFor { list.adapter != null }
        assertEquals(6, list.adapter.count) // two section titles, four apps
        assertEquals("மாதிரி வினாடி வினா", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.appTitle).text.toString())
        storeResolves("org.example.sample.quiz")
        shadowOf(list).performItemClick(1)
        assertEquals("market://details?id=org.example.sample.quiz", shadowOf(promo).nextStartedActivity.dataString)
    }

    private fun storeResolves(id: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" } }
    )
}
