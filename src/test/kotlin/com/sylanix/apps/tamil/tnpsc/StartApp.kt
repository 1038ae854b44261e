/*
 * Launches the app's launcher activity under Robolectric on a fixed 360 by 640 dp xhdpi screen
 * with native graphics. It lets the screen load for four seconds of real time, then prints every
 * visible non-blank text and renders the window to a PNG file. main runs this class through JUnit
 * and exits with 0 on success or 1 on any failure after printing the traces.
 */
package com.sylanix.apps.tamil.tnpsc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the program for a person (README "Start the program"; not a test, so Surefire skips it):
 * the launcher the manifest declares, with the server stand-in answering; prints the screen's
 * visible texts and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        server.ContentServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the manifest. The !! fails if the package declares
        // none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // let the screen load from the stand-in
        val end = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < end) {
            // Main-looper work is run between sleeps, so results posted from other threads are
            // applied.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val decor = activity.window.decorView
        println("== ${cls.simpleName}: visible texts")
        printTexts(decor)
        // The decor size follows the qualifiers: 360 dp at xhdpi (2x) is 720 pixels wide.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawing produces real pixels only because the class runs in NATIVE graphics mode.
        decor.draw(Canvas(bitmap))
        val png = File("target/home-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the class outside a test build, so the start method executes as an ordinary
            // program.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status lets a calling script tell success from failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
