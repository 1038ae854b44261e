/*
 * Callback for a pressed home widget, given its type and position.
 */
package com.sylanix.apps.tamil.tnpsc.delegates

interface HomeWidgetDelegate {
    fun widgetPressed(type: Int, position: Int, activityId: Int = -1, webViewUrl: String = "")
}
