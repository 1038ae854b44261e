package com.sylanix.apps.tamil.tnpsc

/**
 * Click action whose invocation has no effect.
 */
internal object LaunchActivityOnClick7 : () -> Unit {
    override fun invoke() {}
}
