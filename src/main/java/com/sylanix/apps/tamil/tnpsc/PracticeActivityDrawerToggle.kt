/*
 * Drawer toggle for PracticeActivity that ties its DrawerLayout to its Toolbar and rebuilds the
 * activity's drawer list whenever the drawer opens.
 */
package com.sylanix.apps.tamil.tnpsc

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

class PracticeActivityDrawerToggle(
    private val activity: PracticeActivity,
    mainDrawerLayout: View,
    toolbarView: View
) : ActionBarDrawerToggle(activity,
                          mainDrawerLayout as DrawerLayout,
                          toolbarView as Toolbar,
                          R.string.app_name,
                          R.string.app_name) {

    /**
     * prepareDrawerList runs before the base handling, so the list is fresh on each open.
     */
    override fun onDrawerOpened(drawerView: View) {
        activity.prepareDrawerList()
        super.onDrawerOpened(drawerView)
    }
}
