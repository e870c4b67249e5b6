/*
 * Passes each Float progress value straight through to the wrapped callback.
 */
package com.zallevo.mobile.kotlin

private class SyncLockOnlineProgressListener(private val progress: (Float) -> Unit) : (Float) -> Unit {
    override fun invoke(progressValue: Float) {
        progress(progressValue)
    }
}
