package com.sylanix.apps.tamil.tnpsc

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (HTTP answers and downloads arrive on other threads). */
fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out waiting", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** FileProvider keeps each authority's folders statically: drop those of an earlier test's app. */
fun forgetFileProviderPaths() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs [block] with the stand-in server's certificate untrusted, so the https requests it starts fail. */
fun <T> withRequestsFailing(block: () -> T): T {
    val trustStore = System.getProperty("javax.net.ssl.trustStore")
    System.setProperty("javax.net.ssl.trustStore", "none-such")
    try { return block() } finally { System.setProperty("javax.net.ssl.trustStore", trustStore) }
}
