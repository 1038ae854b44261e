/*
 * A rate-us dialog callback that only dismisses the dialog it was built with.
 */
package com.sylanix.apps.tamil.tnpsc

import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog

internal class RateUsNoAction(
    private val dialog: CustomDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
