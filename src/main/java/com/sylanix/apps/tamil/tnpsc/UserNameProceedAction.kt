/*
 * Handles a confirmed user name. It closes the dialog and stores the name and the registered flag
 * in the application. Then it launches image picking through the activity's result launcher.
 */
package com.sylanix.apps.tamil.tnpsc

import com.sylanix.apps.tamil.tnpsc.dialog.UserNameDialog

internal class UserNameProceedAction(
    private val dialog: UserNameDialog,
    private val activity: LaunchActivity
) : (String) -> Unit {
    override fun invoke(userName: String) {
        dialog.dismiss()
        activity.app.setUserNameBanner(userName)
        activity.app.setUserBannerNameRegistered()
        activity.startActivityForResult.launch(activity.getPickImageIntent())
    }
}
