/*
 * Shows a bitmap under a header and lets the user share it. setDialog shows the dialog itself. On
 * tap it waits 1.5 seconds, hides the share button and captures the whole root layout as a new
 * bitmap. It then sends that image through an ACTION_SEND intent and dismisses.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.createBitmapFromView
import com.sylanix.apps.tamil.tnpsc.getImageUri

class SharePreviewDialog(val mContext: Activity, val bitmap: Bitmap) : AppDialog(mContext, R.layout.dialog_share_preview) {

    fun setDialog(header: String) {
        findViewById<TextView>(R.id.share_header).text = header
        // show() runs here before the image and click listener are set, so callers need only call
        // setDialog.
        show()
        findViewById<ImageView>(R.id.share_bitmap).setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.share_btn).setOnClickListener {
            // The 1500 ms delayed capture is posted on the main looper, so the view changes and
            // the capture run on the UI thread.
            Handler(Looper.getMainLooper()).postDelayed({
                // Hiding the button before capture keeps it out of the shared image.
                findViewById<ImageView>(R.id.share_btn).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.root_layout).apply {
                    val bitmap: Bitmap = mContext.createBitmapFromView(this)
                    val uri = getImageUri(bitmap, mContext)
                    // If getImageUri yields null, nothing is shared, but the dialog is still
                    // dismissed below.
                    uri?.let {
                        // share the captured image
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "image/*"
                        intent.putExtra(Intent.EXTRA_STREAM, it)
                        mContext.startActivity(intent)
                    }
                }
                dismiss()
            }, 1500)
        }
    }

}
