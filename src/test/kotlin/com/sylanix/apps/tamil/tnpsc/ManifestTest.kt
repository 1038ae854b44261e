/*
 * Checks that the launch intent is ACTION_MAIN aimed at LaunchActivity and that app_name reads
 * TNPSC Tamil, as the manifest and resources define them.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @Test
    fun launcherAndResourcesComeFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("com.sylanix.apps.tamil.tnpsc.LaunchActivity", launch.component!!.className)
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertEquals("TNPSC Tamil", app.getString(R.string.app_name))
    }
}
