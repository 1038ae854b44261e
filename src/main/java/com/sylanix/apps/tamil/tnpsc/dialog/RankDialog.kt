/*
 * Single-button dialog: tapping the certificate button closes it, then calls the handler given to
 * setDialog.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.tnpsc.R

class RankDialog(context: Activity) : AppDialog(context,R.layout.dialog_rank_details) {

    fun setDialog(btnGetCertificateRankHandler: () -> Unit){
        findViewById<Button>(R.id.btnGetCertificateRank).setOnClickListener {
            dismiss()
            btnGetCertificateRankHandler()
        }
    }
}
