/*
 * Drives the home screen under Robolectric: the version, Chrome, NFC and printer lines, the
 * test-page button, the setup card for install permission, and the notification question that
 * holds back the till. Each test launches through AppTest, which starts with installs not allowed
 * and the printer ready.
 */
package com.pelbelia.counter

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.chrome.ChromeStandIn

class HomeTest : AppTest() {
    @Test
    fun launchShowsVersionChromePrinterAndSchedulesUpdates() {
        val home = launch().get()
        assertEquals("Version 1.0.5 (6)", home.text(R.id.version_line))
        assertEquals(home.getString(R.string.chrome_missing), home.text(R.id.message))
        assertEquals("NFC: not available", home.text(R.id.nfc_line))
        // The printer line is filled asynchronously, so it is polled rather than read once.
        waitFor { home.text(R.id.printer_line) == "Printer: ready" }
        assertNotNull(app.getSystemService(android.app.job.JobScheduler::class.java).getPendingJob(UpdateScheduler.PERIODIC_JOB))
    }

    @Test
    fun printTestPageReportsOkThenThePrinterError() {
        val home = launch().get()
        home.findViewById<Button>(R.id.print_test).performClick()
        waitFor { home.text(R.id.update_line) == "Test page printed" }
        // Printer status -1403 makes the next test page fail with printer_out; AppTest puts the
        // status back to 0 after each test.
        sdkPrinter.printerStatus = -1403
        home.findViewById<Button>(R.id.print_test).performClick()
        waitFor { home.text(R.id.update_line) == "Test page failed: printer_out" }
    }

    @Test
    fun nfcLineFollowsTheAdapter() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        val home = launch().get()
        // With both NFC features declared but the adapter off, the line reads off.
        assertEquals("NFC: off", home.text(R.id.nfc_line))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // The line changes only after the main looper's clock moves two seconds, so the screen
        // picks up the adapter state through delayed work, not a new launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("NFC: " + home.getString(R.string.nfc_conflict), home.text(R.id.nfc_line))
    }

    @Test
    fun setupCardOpensTheSettingAndGivesWayOnceInstallsAreAllowed() {
        val screen = launch()
        val home = screen.get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.setup_card).visibility)
        // While installs are not allowed, both the allow button and Check for update open the
        // unknown-sources setting for this package.
        home.findViewById<Button>(R.id.setup_allow).performClick()
        val setting = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.pelbelia.counter", setting.dataString)
        home.findViewById<Button>(R.id.check_update).performClick()
        assertEquals(setting.action, shadowOf(home).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The card changes only after the screen is stopped and started again, as on return from
        // the setting.
        screen.pause().stop().restart().start().resume()
        assertEquals(View.GONE, home.findViewById<View>(R.id.setup_card).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.auto_update_line).visibility)
    }

    @Test
    fun notificationsAskedOnceAndTheTillWaitsForTheAnswer() {
        ChromeStandIn.install(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val home = launch().get()
        waitFor { home.findViewById<Button>(R.id.check_update).isEnabled }
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertFalse(TwaBridge.tillShown)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { TwaBridge.tillShown }
        // A second launch asks nothing, so the question is put only once.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }
}
