/*
 * A rate-us callback that dismisses its dialog, then calls the activity's openPlayStore with this
 * app's own package name.
 */
package com.sylanix.apps.tamil.tnpsc

import com.sylanix.apps.tamil.tnpsc.dialog.CustomDialog

internal class RateUsYesAction(
    private val dialog: CustomDialog,
    private val activity: LaunchActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.openPlayStore(activity.packageName)
    }
}
