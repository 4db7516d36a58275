package com.pelbelia.counter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * [InstallOutcome.Ui] for Android. Each method wraps one side effect of the
 * install pipeline in a call that needs a real [Context].
 */
class AndroidInstallUi(private val ctx: Context) : InstallOutcome.Ui<Intent> {

    /**
     * Launches the system's confirmation [Intent]. `FLAG_ACTIVITY_NEW_TASK`
     * is added because the start happens outside an Activity.
     */
    override fun showConfirmation(confirm: Intent) {
        ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Stores the confirmation Intent so it can be shown later. */
    override fun keepForLater(confirm: Intent?) {
        // A null confirmation is dropped here, leaving whatever was stored before unchanged.
        if (confirm != null) Updater.pendingConfirmation = confirm
    }

    override fun notifyReady() {
        UpdateNotifier.notifyReady(ctx)
    }

    /** Hands the result to [Updater] on the main thread. */
    override fun report(ok: Boolean, code: String?) {
        // Posting means report returns before Updater sees the result, whatever thread the install
        // result arrives on.
        Handler(Looper.getMainLooper()).post { Updater.onInstallResult(ok, code) }
    }
}
