/*
 * Each execute call starts one new thread, which runs the download and then the unpacking in
 * order. download streams the HTTP body into the zip file and posts each change in percentage;
 * execute then reads the zip entry by entry. Any exception from either step, a non-200 response
 * included, lands in the one catch block.
 */
package com.sylanix.apps.tamil.tnpsc.utils

import android.app.Activity
import com.sylanix.apps.tamil.tnpsc.util.ZipFileDownloaderListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip file into filesDir/[fileName] on a background thread and unpacks its entries flat
 * into filesDir/[targetDir]/. Progress (per cent of the content length, or of [fileSizeInKBs] when
 * the server sends none) and completion reach the listener on the UI thread; any failure calls
 * zipFileFailed from the background thread. With [deleteZip] the zip is removed after unpacking.
 */
class ZipFileDownloader(
    private val activity: Activity,
    private val fileName: String,
    private val targetDir: String,
    private val fileSizeInKBs: Int,
    private val listener: ZipFileDownloaderListener,
    private val deleteZip: Boolean
) {
    fun execute(url: String) {
        Thread {
            try {
                val zip = File(activity.filesDir, fileName)
                download(url, zip)
                val dir = File(activity.filesDir, targetDir)
                dir.mkdirs()
                ZipInputStream(zip.inputStream()).use { input ->
                    var entry = input.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Only the last path part of each entry name is kept, so folders are
                            // flattened and a later entry with the same base name replaces an
                            // earlier one.
                            File(dir, File(entry.name).name).outputStream().use { input.copyTo(it) }
                        }
                        entry = input.nextEntry
                    }
                }
                // The zip stays on disk when deleteZip is false or when any earlier step throws.
                if (deleteZip) zip.delete()
                activity.runOnUiThread { listener.zipFileDownloadCompleted() }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.zipFileFailed()
            }
        }.start()
    }

    private fun download(url: String, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is thrown as an IOException, which reaches execute's
                // catch.
                throw java.io.IOException("HTTP ${connection.responseCode} for $url")
            }
            // Example: with no content length and fileSizeInKBs 500, total is 512000 bytes, so the
            // first 8192-byte read gives 1 per cent. With fileSizeInKBs 0 as well, the division
            // throws and failure is reported.
            val total = if (connection.contentLength > 0) connection.contentLength.toLong() else fileSizeInKBs * 1024L
            var done = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var n = input.read(buffer)
                    while (n >= 0) {
                        output.write(buffer, 0, n)
                        done += n
                        // The cap matters when the estimate is too small: with a total of 102400,
                        // 204800 bytes would give 200, which is shown as 100.
                        val percent = (done * 100 / total).toInt().coerceAtMost(100)
                        // done only grows, so each percentage from 0 to 100 is posted at most
                        // once.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            activity.runOnUiThread { listener.zipFileDownloading(percent) }
                        }
                        n = input.read(buffer)
                    }
                }
            }
        } finally {
            // Runs whether the copy succeeds or throws.
            connection.disconnect()
        }
    }
}
