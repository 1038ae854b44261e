/*
 * Dialog with English and Tamil certificate buttons, where setDialog binds each button to its own
 * handler and neither click dismisses the dialog here.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.tnpsc.R

class CertificateDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_certificate_details) {

    fun setDialog(certificateEnglishHandler: () -> Unit, certificatTamilHandler: () -> Unit) {

        findViewById<Button>(R.id.btnCertificateEnglish).setOnClickListener {
            certificateEnglishHandler()
        }
        findViewById<Button>(R.id.btnCertificateTamil).setOnClickListener {
            certificatTamilHandler()
        }

    }
}
