/*
 * Tests downloadZipFile against the content server: a bundle that exists is downloaded, unpacked
 * under the app's files folder and the zip removed, calling the success callback. For a missing
 * bundle it calls the failure callback, shows a failure dialog and leaves no unpacked folder.
 */
package com.sylanix.apps.tamil.tnpsc.utils

import android.app.Activity
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.downloadZipFile
import com.sylanix.apps.tamil.tnpsc.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ZipFileDownloaderTest {
    /**
     * A bare Activity taken through setup is enough to receive downloadZipFile and host its
     * dialogs.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun startServer() {
        server.ContentServer.start()
    }

    /**
     * Downloads into "bundle.zip" and unpacks into "icons"; each callback sets the result, and
     * waitFor holds the test until one of them has run.
     */
    private fun download(url: String): Boolean? {
        var result: Boolean? = null
        activity.downloadZipFile("bundle.zip", "icons", 1, "title", "message", url, { result = true }, { result = false })
        waitFor { result != null }
        return result
    }

    @Test
    fun unpacksTheBundleIntoItsFolder() {
        assertEquals(true, download("https://cdn.example/tnpsc/general_knowledge_and_tamil.zip"))
        // The archive's icon is now under the "icons" folder, and the zip file itself has been
        // removed.
        assertTrue(File(activity.filesDir, "icons/icon.png").length() > 0)
        assertFalse(File(activity.filesDir, "bundle.zip").exists())
    }

    @Test
    fun aMissingBundleFailsWithAMessage() {
        // Expects the failure callback for a bundle the server does not have.
        assertEquals(false, download("http://cdn.example/tnpsc/no_such_bundle.zip"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("பதிவிறக்கம் தோல்வி அடைந்தது", dialog.findViewById<TextView>(R.id.dialog_message_title_txt).text)
        // After the failure, no "icons" folder exists.
        assertFalse(File(activity.filesDir, "icons").exists())
    }
}
