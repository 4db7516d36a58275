package com.pelbelia.counter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives PackageInstaller's answer and routes it through the pure
 * [InstallOutcome] so every outcome has exactly one user-visible answer.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads -999 and is reported as "install_-999".
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        Log.i(TAG, "install status=$status")
        // A fresh router per broadcast; nothing is kept between callbacks. The application context
        // is passed because the receiver's own context is only valid during onReceive.
        InstallOutcome(
            homeVisible = { HomeActivity.visible },
            ui = AndroidInstallUi(context.applicationContext),
        ).onStatus(status, confirmIntent(intent))
    }

    /** Reads Intent.EXTRA_INTENT with the typed getter where it exists. */
    private fun confirmIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getter exists from API 33.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object { private const val TAG = "InstallResult" }
}
