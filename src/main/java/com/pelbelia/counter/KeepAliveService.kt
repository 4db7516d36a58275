package com.pelbelia.counter

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** An empty service that only hands out a plain [Binder]. */
class KeepAliveService : Service() {
    /**
     * One Binder serves every bind; it carries no interface.
     */
    private val binder = Binder()
    override fun onBind(intent: Intent?): IBinder = binder
}
