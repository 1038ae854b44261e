/*
 * A drawer toggle for OfflineExam1Activity. It casts the given views to DrawerLayout and Toolbar,
 * uses app_name for both description strings, and calls the owner's prepareDrawerList on every
 * drawer open before the default handling.
 */
package com.sylanix.apps.tamil.tnpsc

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

class OfflineExamDrawerToggle(private val owner: OfflineExam1Activity, drawerLayout: View, toolbar: View) :
        ActionBarDrawerToggle(owner, drawerLayout as DrawerLayout,
                toolbar as Toolbar, R.string.app_name, R.string.app_name) {

    /**
     * Called when a drawer is opened. Refreshes the drawer list.
     */
    public override fun onDrawerOpened(drawerView: View) {
        owner.prepareDrawerList()
        super.onDrawerOpened(drawerView)
    }
}
