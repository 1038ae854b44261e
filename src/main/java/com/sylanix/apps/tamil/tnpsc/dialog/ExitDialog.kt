package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.adIdNative

/** Asks before leaving the app, with a slot for an ad. */
class ExitDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_exit) {

    fun refreshNativeAd() {
        removeNativeAd()
        val adView = AdView(activity)
        adView.adUnitId = adIdNative
        adView.loadAd(AdRequest.Builder().build())
        findViewById<FrameLayout>(R.id.dialog_exit_ad_layout).addView(adView)
    }

    fun removeNativeAd() {
        findViewById<FrameLayout>(R.id.dialog_exit_ad_layout).removeAllViews()
    }

    /** Exit closes the dialog and runs [onExit]; cancel only closes it. */
    fun setDialog(onExit: () -> Unit) {
        findViewById<Button>(R.id.dialog_exit_ok_btn).setOnClickListener {
            dismiss()
            onExit()
        }
        findViewById<Button>(R.id.dialog_exit_cancel_btn).setOnClickListener {
            dismiss()
        }
    }
}
