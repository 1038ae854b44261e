/*
 * Callback contract reporting a zip download's progress percentage, completion or failure.
 */
package com.sylanix.apps.tamil.tnpsc.util

abstract class ZipFileDownloaderListener {

    abstract fun zipFileDownloadCompleted()
    abstract fun zipFileDownloading(
        percentage: Int,
    )
    abstract fun zipFileFailed()
}
