package com.sylanix.apps.tamil.tnpsc

/**
 * Implements Function0<Unit> so it can stand in for a no-argument lambda callback.
 */
internal class OfflineExamNoOpCallback : Function0<Unit> {
    // no action needed after the message is dismissed
    override fun invoke() {
    }
}
