package com.pelbelia.counter

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.widget.Button
import java.io.File
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

class UpdateTest : AppTest() {
    /**
     * A built APK with version code 7, one above this build's 6.
     */
    private val version7 = File("target/update-7.apk")

    @Before
    fun allowInstallsAndSign() {
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        // Robolectric can't verify APK signatures: the device's answers are set here.
        fun signed() = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        for (name in listOf("download.part", "ready.apk")) {
            pm.setPackageArchiveInfo(File(app.noBackupFilesDir, "update/$name").path, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = 7
                signingInfo = signed()
            })
        }
    }

    /**
     * Launches home and presses Check for update; each result appears in the update line.
     */
    private fun pressCheck(): Activity =
        launch().get().also { it.findViewById<Button>(R.id.check_update).performClick() }

    @Test
    fun sameVersionIsNoUpdate() {
        val home = pressCheck()
        waitFor { home.text(R.id.update_line) == home.getString(R.string.update_none) }
    }

    @Test
    fun newerVersionIsStagedInstalledAndTheInstallerAnswersAreShown() {
        serve(version7)
        val home = pressCheck()
        var commit: PendingIntent? = null
        waitFor {
            // The commit PendingIntent is looked up with FLAG_NO_CREATE and the session id as
            // request code; it exists only once the session has been committed with a matching
            // intent to InstallResultReceiver.
            commit = app.packageManager.packageInstaller.allSessions.singleOrNull()?.let {
                PendingIntent.getBroadcast(app, it.sessionId, Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            }
            commit != null
        }
        assertEquals(7, UpdateStore(app).ready()?.versionCode)
        fun answer(status: Int, confirm: Intent? = null) =
            commit!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        // Sending the commit intent plays the installer: pending with a confirmation starts that
        // confirmation, since home is in front, and a storage failure is shown with its status
        // code.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("confirm.INSTALL"))
        waitFor { shadowOf(app).nextStartedActivity?.action == "confirm.INSTALL" }
        answer(PackageInstaller.STATUS_FAILURE_STORAGE)
        waitFor { home.text(R.id.update_line) == "Update failed: install_${PackageInstaller.STATUS_FAILURE_STORAGE}" }
    }

    @Test
    fun apkAlteredAfterTheManifestFailsTheChecksum() {
        // The file is served first and only then altered by one byte, so the download fails the
        // checksum and nothing is left ready.
        val apk = version7.copyTo(File(app.cacheDir, "altered.apk"))
        serve(apk)
        apk.appendBytes(byteArrayOf(0))
        val home = pressCheck()
        waitFor { home.text(R.id.update_line) == "Update failed: checksum" }
        assertNull(UpdateStore(app).ready())
    }

    @Test
    fun backgroundJobKeepsTheUpdateForTheNightOrInstallsInIt() {
        serve(version7)
        val job = Robolectric.setupService(UpdateJobService::class.java)
        // The outcome depends on the wall clock: inside the night window the job opens an install
        // session at once, otherwise it keeps the download and schedules the night job.
        job.onStartJob(JobParameters(null, null, UpdateScheduler.PERIODIC_JOB, null, null, null, 0, false, false, false, null, null, null))
        waitFor { shadowOf(job).isJobFinished }
        assertEquals(7, UpdateStore(app).ready()?.versionCode)
        if (UpdatePolicy.inNightWindow(LocalTime.now().hour)) {
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        } else {
            assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(UpdateScheduler.NIGHT_JOB))
        }
    }

    @Test
    fun confirmationWithHomeHiddenIsNotifiedAndTheNotificationOpensIt() {
        // No home screen is running, so a pending confirmation becomes a notification; opening it
        // shows the confirmation message, starts the confirmation and removes the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm.INSTALL")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.size == 1 }
        val home = launch(shadowOf(notifications.allNotifications[0].contentIntent).savedIntent).get()
        waitFor { home.text(R.id.update_line) == home.getString(R.string.update_confirm) }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals("confirm.INSTALL", shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun cleanUpDropsAStagedApkWithoutMeta() {
        // A ready.apk without its metadata is stray; cleanUp removes it, and the removal is polled
        // in case it happens off the main thread.
        val stray = File(app.noBackupFilesDir, "update/ready.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        Updater.cleanUp(app)
        waitFor { !stray.exists() }
    }
}
