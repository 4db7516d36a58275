/*
 * Every call that reaches the Stub first passes fromChrome. That check reads the calling uid of
 * the current transaction and tests it against a fresh PackageManager lookup of Chrome through
 * CallerCheck. A refused call returns without touching the callback, logs a warning and is counted
 * in CounterDiag. An accepted call is relayed unchanged to the callback it came with.
 */
package com.pelbelia.counter

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.IPostMessageService
import android.util.Log

import androidx.browser.customtabs.PostMessageService

/**
 * PostMessage service that forwards calls only when they come from Chrome
 * and refuses anything else. See [CallerCheck].
 */
class ChromeOnlyPostMessageService : PostMessageService() {

    /**
     * Built once per service instance; onBind hands this same object to every client that binds.
     */
    private val binder = object : IPostMessageService.Stub() {
        override fun onMessageChannelReady(callback: ICustomTabsCallback, extras: Bundle?) {
            if (!fromChrome()) return
            callback.onMessageChannelReady(extras)
        }
        override fun onPostMessage(callback: ICustomTabsCallback, message: String, extras: Bundle?) {
            if (!fromChrome()) return
            callback.onPostMessage(message, extras)
        }
        override fun getInterfaceVersion(): Int = 1
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Records the refusal on the same counters the diagnostics read. */
    private fun fromChrome(): Boolean {
        // Read here, inside the binder call, where it names the process whose transaction is being
        // handled.
        val uid = Binder.getCallingUid()
        if (CallerCheck.isAllowed(uid, CallerCheck.installedChrome(packageManager))) return true
        Log.w(TAG, "rejected caller uid=$uid")
        val pkg = runCatching { packageManager.getNameForUid(uid) }.getOrNull()
        CounterDiag.callerRejected(uid, pkg)
        return false
    }

    private companion object {
        const val TAG = "PostMessageService"
    }
}
