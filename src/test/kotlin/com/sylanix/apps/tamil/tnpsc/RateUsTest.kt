/*
 * Checks the rate prompt's launch counter in the application. canRatingNowShown returns true on
 * every third call until the user declines. A higher installed version code restarts the cycle,
 * stores that version and resets the install-date flag.
 */
package com.sylanix.apps.tamil.tnpsc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateUsTest {
    private val app = RuntimeEnvironment.getApplication() as TnpscApplication

    /**
     * Each call counts as one launch.
     */
    private fun launches(n: Int) = (1..n).map { app.canRatingNowShown() }

    @Test
    fun rateDialogEveryThirdLaunchUntilDeniedAndAgainAfterAnUpdate() {
        assertEquals(listOf(false, false, true, false, false, true), launches(6))
        app.setUserDenied()
        // Once declined, even the ninth launch shows nothing.
        assertEquals(listOf(false, false, false), launches(3))

        // Raising the package's version code to 2 stands for an app update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        // The counter restarts at the update, so the third launch after it shows the prompt again.
        assertEquals(listOf(false, false, true), launches(3))
        val prefs = app.getSharedPreferences("sylanix", 0)
        assertEquals(2, prefs.getInt("PrefAppCurrentVersionNo", 0))
        assertFalse(prefs.getBoolean("IS_INSTALL_DATE_RECEIVED", true))
    }
}
