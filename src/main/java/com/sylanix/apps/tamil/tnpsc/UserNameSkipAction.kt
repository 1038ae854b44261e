/*
 * The skip path of the user-name dialog. It closes the dialog and goes straight to image picking,
 * storing no name and no registered flag.
 */
package com.sylanix.apps.tamil.tnpsc

import com.sylanix.apps.tamil.tnpsc.dialog.UserNameDialog

internal class UserNameSkipAction(
    private val dialog: UserNameDialog,
    private val activity: LaunchActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.startActivityForResult.launch(activity.getPickImageIntent())
    }
}
