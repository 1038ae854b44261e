/*
 * Fills the promo layout at construction, loading the image from the given URL, and leaves only
 * the button wiring to setDialog.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.showImage

/** Promotes an app: its image (full URL), title and description, with open and close buttons. */
class PromoAppDialog(activity: Activity, appTitle: String, appDescription: String, appImgUrl: String) :
    AppDialog(activity, R.layout.dialog_promo_app) {
    init {
        findViewById<TextView>(R.id.dialog_promo_title_txt).text = appTitle
        findViewById<TextView>(R.id.dialog_promo_description_txt).text = appDescription
        // The image is loaded through the activity passed in.
        activity.showImage(appImgUrl, findViewById(R.id.dialog_promo_img))
    }

    /**
     * The open button closes the dialog and then runs okBtnHandler; the close button only
     * dismisses, so no handler runs.
     */
    fun setDialog(okBtnHandler: () -> Unit) {
        findViewById<Button>(R.id.dialog_promo_ok_btn).setOnClickListener {
            dismiss()
            okBtnHandler()
        }
        findViewById<Button>(R.id.dialog_promo_cancel_btn).setOnClickListener {
            dismiss()
        }
    }
}
