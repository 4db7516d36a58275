/*
 * Posts and removes the single update-ready notification. notifyReady checks canPost, makes sure
 * the channel exists, then posts a notification whose tap opens HomeActivity with the
 * install-update extra set. cancel removes it through the same fixed ID.
 */
package com.pelbelia.counter

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * The notification shown when an update is ready and needs a person to install it.
 *
 * Posting it needs the notification permission from Android 13 on; without the
 * permission nothing is posted.
 */
object UpdateNotifier {
    const val CHANNEL = "updates"
    /**
     * A fixed id means a repeated notifyReady replaces the shown notification rather than adding a
     * second one.
     */
    private const val ID = 1
    private const val TAG = "UpdateNotifier"

    /**
     * Below Android 13 the permission check is skipped and the result is true.
     */
    fun canPost(ctx: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun notifyReady(ctx: Context) {
        if (!canPost(ctx)) {
            Log.i(TAG, "update needs a person, but notifications are not allowed")
            return
        }
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not fail, so this runs on every call before
        // posting.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT))

        val open = Intent(ctx, HomeActivity::class.java)
            .putExtra(HomeActivity.EXTRA_INSTALL_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        val pi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        nm.notify(ID, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(ctx.getString(R.string.notif_ready_title))
            .setContentText(ctx.getString(R.string.notif_ready_text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build())
        Log.i(TAG, "update-ready notification posted")
    }

    /** Removes the update-ready notification. */
    fun cancel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }
}
