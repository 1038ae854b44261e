/*
 * A shared click callback that does nothing, for handlers that need no action.
 */
package com.sylanix.apps.tamil.tnpsc

internal object NoOpClickAction : () -> Unit {
    override fun invoke() {}
}
