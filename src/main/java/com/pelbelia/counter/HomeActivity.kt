package com.pelbelia.counter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Home screen of the counter app: shows the state of Chrome, the printer, NFC
 * and updates, and opens the till.
 */
class HomeActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private var openAfterInstall = false

    private lateinit var message: TextView
    private lateinit var openTill: Button
    private lateinit var chromeLine: TextView
    private lateinit var printerLine: TextView
    private lateinit var nfcLine: TextView
    private lateinit var printTest: Button
    private lateinit var checkUpdate: Button
    private lateinit var updateLine: TextView
    private lateinit var setupCard: View
    private lateinit var autoLine: TextView
    private lateinit var diagText: TextView

    /** Chrome has to be present and new enough before the till opens. */
    private var chromeUsable = false
    private var updateBusy = false
    private var destroyed = false

    /** Refreshes the diagnosis and NFC lines while the screen is started. */
    private val diagTick = object : Runnable {
        override fun run() {
            refreshDiag()
            refreshNfc()
            // The chain keeps going until onStop or onDestroy removes it.
            main.postDelayed(this, DIAG_REFRESH_MS)
        }
    }
    private val installWait = Runnable { installOver() }
    /**
     * Kept in a field so onDestroy can compare it by identity; a new lambda would never match what
     * was handed to Updater.
     */
    private val installListener: (Boolean, String?) -> Unit = { ok, err -> onInstallResult(ok, err) }

    /**
     * Set while the notification permission dialog is up. Opening the till
     * waits behind it until the answer comes back.
     */
    private var askingNotifications = false
    private var openWhenAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)

        message = findViewById(R.id.message)
        openTill = findViewById(R.id.open_till)
        chromeLine = findViewById(R.id.chrome_line)
        printerLine = findViewById(R.id.printer_line)
        nfcLine = findViewById(R.id.nfc_line)
        printTest = findViewById(R.id.print_test)
        checkUpdate = findViewById(R.id.check_update)
        updateLine = findViewById(R.id.update_line)
        setupCard = findViewById(R.id.setup_card)
        autoLine = findViewById(R.id.auto_update_line)
        diagText = findViewById(R.id.diag_text)

        findViewById<TextView>(R.id.version_line).text =
            getString(R.string.app_version, "1.0.5", 6)

        openTill.setOnClickListener { openTill() }
        printTest.setOnClickListener { printTestPage() }
        checkUpdate.setOnClickListener { updateButton() }
        findViewById<Button>(R.id.setup_allow).setOnClickListener { openInstallSettings() }

        Updater.installListener = installListener
        Updater.attach(this)
        UpdateScheduler.schedulePeriodic(this)

        val usable = refreshChrome()
        refreshPrinter()
        refreshSetup()

        // Startup work runs only on a fresh start, not when the activity is recreated.
        if (savedInstanceState != null) return

        // Comparing with true also treats a null intent as false.
        val installUpdate = intent?.getBooleanExtra(EXTRA_INSTALL_UPDATE, false) == true
        // Runs after onCreate has returned; the destroyed check covers the activity going away
        // before then.
        main.post {
            if (destroyed) return@post
            if (installUpdate) {
                // Opened from the update notification: drop it and run the update.
                UpdateNotifier.cancel(this)
                updateButton()
                return@post
            }
            askNotificationsOnce()
            // The till opens after the startup update check.
            if (usable) startupUpdateThenOpen()
        }
    }

    override fun onStart() {
        super.onStart()
        // Read by openAfterStartup and the permission result before the till opens.
        visible = true
        refreshSetup()
        // Tick only while the screen is started.
        main.removeCallbacks(diagTick)
        diagTick.run()
    }

    override fun onStop() {
        main.removeCallbacks(diagTick)
        visible = false
        super.onStop()
    }

    private fun refreshDiag() {
        // Any exception becomes a short text, so the repeating tick keeps going.
        diagText.text = try {
            CounterDiag.report(this)
        } catch (e: Exception) {
            "unavailable (${e.javaClass.simpleName})"
        }
    }

    private fun refreshSetup() {
        val ready = Updater.canInstall(this)
        // The setup card and the auto-update line are always shown one at a time.
        setupCard.visibility = if (ready) View.GONE else View.VISIBLE
        autoLine.visibility = if (ready) View.VISIBLE else View.GONE
    }

    private fun openInstallSettings() {
        // Opens this package's install-from-unknown-sources setting; onStart calls refreshSetup
        // again on return.
        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
    }

    override fun onRestart() {
        super.onRestart()
        // Clears an old message; refreshChrome shows it again if the problem is still there.
        message.visibility = View.GONE
        refreshChrome()
        refreshPrinter()
        // A confirmation left pending while the screen was stopped is shown again on return.
        if (Updater.pendingConfirmation != null) showUpdate(getString(R.string.update_needs_confirm))
        askNotificationsOnce()
    }

    /**
     * Asks for the notification permission once per install; the flag is kept
     * in preferences. Returns whether the request was made.
     */
    private fun askNotificationsOnce(): Boolean {
        // POST_NOTIFICATIONS is only a runtime permission from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (UpdateNotifier.canPost(this)) return false
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(ASKED_NOTIFICATIONS, false)) return false
        // The flag is saved before the dialog appears, so a dismissed or interrupted request is
        // never repeated.
        prefs.edit().putBoolean(ASKED_NOTIFICATIONS, true).apply()
        askingNotifications = true
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_NOTIFICATIONS) return
        // Cleared whether or not the permission was granted.
        askingNotifications = false
        // The answer does not matter; the till may open now if it was waiting.
        if (openWhenAnswered) {
            openWhenAnswered = false
            // If the screen is no longer started, the pending open is dropped instead of kept.
            if (visible) openTill()
        }
    }

    /**
     * Opens the till after the startup update check when installs are allowed,
     * deferring it while the notification permission dialog is up.
     */
    private fun openAfterStartup() {
        // The till opens automatically only once installs are allowed; otherwise the setup card
        // stays in view.
        if (!Updater.canInstall(this)) return
        if (askingNotifications) {
            openWhenAnswered = true
            return
        }
        if (visible) openTill()
    }

    override fun onDestroy() {
        destroyed = true
        // Stops the timeout and the tick from running on a destroyed activity.
        main.removeCallbacks(installWait)
        main.removeCallbacks(diagTick)
        // Only clear the listener if it is still ours.
        if (Updater.installListener === installListener) Updater.installListener = null
        super.onDestroy()
    }

    private fun refreshButtons() {
        openTill.isEnabled = chromeUsable && !updateBusy
        checkUpdate.isEnabled = !updateBusy
    }

    /** Read what is there and say what can be done about it. */
    private fun refreshChrome(): Boolean {
        val version = TwaBridge.chromeVersionName(this)
        val major = TwaBridge.chromeMajor(this)
        if (version == null || major == null) {
            chromeLine.text = getString(R.string.chrome_missing_line)
            showMessage(getString(R.string.chrome_missing), R.color.error)
            chromeUsable = false
            refreshButtons()
            return false
        }
        chromeLine.text = getString(R.string.chrome_line, version)

        // A major of 114 is refused here, even though Chrome is installed.
        if (major < MIN_CHROME) {
            showMessage(getString(R.string.chrome_too_old, major, GOOD_CHROME), R.color.error)
            chromeUsable = false
            refreshButtons()
            return false
        }

        chromeUsable = true
        refreshButtons()

        // Usable, but warn below the recommended version.
        val recommended = maxOf(GOOD_CHROME, Updater.lastMinChrome ?: 0)
        if (major < recommended) {
            showMessage(getString(R.string.chrome_update_warning, major, recommended), R.color.warn)
        }
        return true
    }

    private fun refreshPrinter() {
        // Shows "checking" until the status comes back from the printer's executor.
        printerLine.text = getString(R.string.printer_line, getString(R.string.printer_checking))
        val printer = TwaBridge.printer
        printer.executor.execute {
            val state = printer.status()
            runOnUiThread {
                // The status may arrive after the activity is gone.
                if (destroyed) return@runOnUiThread
                printerLine.text = getString(R.string.printer_line, label(state))
            }
        }
        refreshNfc()
    }

    private fun refreshNfc() {
        val which = when (NfcStatus.read(this)) {
            NfcState.ON -> R.string.nfc_on
            NfcState.OFF -> R.string.nfc_off
            NfcState.NONE -> R.string.nfc_none
            NfcState.CONFLICT -> R.string.nfc_conflict
        }
        nfcLine.text = getString(R.string.nfc_line, getString(which))
    }

    private fun label(state: PrinterState): String = getString(
        when (state) {
            PrinterState.OK -> R.string.printer_ok
            PrinterState.OUT -> R.string.printer_out
            PrinterState.FAULT -> R.string.printer_fault
            PrinterState.HEAT -> R.string.printer_heat
            PrinterState.UNKNOWN -> R.string.printer_unknown
        },
    )

    /**
     * Prints the test page on the printer's thread and reports the outcome on
     * the update line.
     */
    private fun printTestPage() {
        printTest.isEnabled = false
        showUpdate(getString(R.string.test_printing))

        val printer = TwaBridge.printer
        val job = TestPage.job(this)
        printer.executor.execute {
            // Parsing and printing both run on the printer's executor, off the main thread.
            val outcome = printer.print(JobParser.parse(job))
            runOnUiThread {
                if (destroyed) return@runOnUiThread
                printTest.isEnabled = true
                printerLine.text = getString(R.string.printer_line, label(outcome.printer))
                showUpdate(
                    if (outcome.ok) {
                        getString(R.string.test_ok)
                    } else {
                        // Falls back to the printer state label when the outcome has no error
                        // text.
                        getString(R.string.test_failed, outcome.error ?: label(outcome.printer))
                    },
                )
            }
        }
    }

    /** The startup check: look for an update, then open the till. */
    private fun startupUpdateThenOpen() {
        updateBusy = true
        refreshButtons()
        showUpdate(getString(R.string.update_checking))

        // On Installing, updateBusy stays true and the buttons stay disabled until installOver
        // runs.
        Updater.run(this, Trigger.STARTUP, ::showUpdate) { result ->
            if (destroyed) return@run
            when (result) {
                is UpdateResult.Installing -> {
                    openAfterInstall = true
                    // If no install result arrives within two minutes, installOver releases the
                    // buttons and opens the till.
                    main.postDelayed(installWait, INSTALL_WAIT_MS)
                    return@run // the till opens from installOver
                }
                is UpdateResult.NeedsPermission -> showUpdate(getString(R.string.update_allow_installs, result.versionName))
                is UpdateResult.Ready -> keptForTonight(result.versionName)
                is UpdateResult.NeedsUser -> showUpdate(getString(R.string.update_needs_confirm))
                is UpdateResult.Failed -> showUpdate(getString(R.string.update_failed, result.code))
                UpdateResult.UpToDate -> updateLine.visibility = View.GONE
            }
            // refreshChrome also refreshes the buttons before the till is opened.
            updateBusy = false
            refreshChrome()
            openAfterStartup()
        }
    }

    /** The check-for-updates button. */
    private fun updateButton() {
        // A pending confirmation is shown first rather than downloading again.
        val stored = Updater.pendingConfirmation
        if (stored != null) {
            // Cleared before starting, so the confirmation is offered once and a second press
            // checks again.
            Updater.pendingConfirmation = null
            showUpdate(getString(R.string.update_confirm))
            // The stored intent is started with FLAG_ACTIVITY_NEW_TASK.
            startActivity(stored.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }

        if (!Updater.canInstall(this)) {
            openInstallSettings()
            return
        }
        updateBusy = true
        refreshButtons()
        showUpdate(getString(R.string.update_checking))

        Updater.run(this, Trigger.USER, ::showUpdate) { result ->
            if (destroyed) return@run
            // The user path never sets openAfterInstall, so installOver only releases the buttons
            // here.
            if (result is UpdateResult.Installing) {
                // Release the buttons after a while if no install result arrives.
                main.postDelayed(installWait, INSTALL_WAIT_MS)
                return@run
            }
            updateBusy = false
            when (result) {
                UpdateResult.UpToDate -> showUpdate(getString(R.string.update_none))
                is UpdateResult.NeedsPermission -> showUpdate(getString(R.string.update_allow_installs, result.versionName))
                is UpdateResult.Ready -> keptForTonight(result.versionName)
                is UpdateResult.NeedsUser -> showUpdate(getString(R.string.update_needs_confirm))
                is UpdateResult.Failed -> showUpdate(getString(R.string.update_failed, result.code))
                is UpdateResult.Installing -> Unit
            }
            refreshButtons()
            refreshChrome()
        }
    }

    private fun keptForTonight(versionName: String) {
        showUpdate(getString(R.string.update_ready_tonight, versionName))
        UpdateScheduler.scheduleNight(this)
    }

    private fun onInstallResult(ok: Boolean, code: String?) {
        if (destroyed) return
        // A successful result returns early and changes nothing, so the installWait timeout is
        // what releases the buttons.
        if (ok) return
        // "needs_confirmation" gets the confirm text; any other failure shows its code, or
        // "install" when there is none.
        val text = if (code == InstallOutcome.NEEDS_CONFIRMATION) {
            getString(R.string.update_needs_confirm)
        } else {
            getString(R.string.update_failed, code ?: "install")
        }
        showUpdate(text)
        // Drop the pending timeout so it does not run after this result.
        main.removeCallbacks(installWait)
        installOver()
    }

    private fun installOver() {
        // After the first call clears updateBusy, later calls from the timeout or a late result do
        // nothing.
        if (!updateBusy) return
        updateBusy = false
        refreshButtons()
        if (openAfterInstall) {
            openAfterInstall = false
            openAfterStartup()
        }
    }

    /** Connects to Chrome and launches the till once the session is there. */
    private fun openTill() {
        // Chrome is read again on each open, and opening is refused while an update is running.
        if (updateBusy || !refreshChrome()) return
        showMessage(getString(R.string.opening_till), R.color.ink)
        TwaBridge.connect(this) { session ->
            if (destroyed) return@connect
            // A null session or a failed launch leaves the error message on screen.
            if (session == null || !TwaBridge.launch(this, session)) {
                showMessage(getString(R.string.chrome_connect_failed), R.color.error)
                return@connect
            }
            message.visibility = View.GONE
            refreshChrome()
        }
    }

    private fun showMessage(text: String, colour: Int) {
        message.text = text
        message.setTextColor(getColor(colour))
        message.visibility = View.VISIBLE
    }

    fun showUpdate(text: String) {
        updateLine.text = text
        updateLine.visibility = View.VISIBLE
    }

    companion object {
        /** The oldest Chrome major version the till opens in. */
        const val MIN_CHROME = 115

        /** The recommended Chrome major version; older ones get a warning. */
        const val GOOD_CHROME = 153

        const val EXTRA_INSTALL_UPDATE = "com.pelbelia.counter.INSTALL_UPDATE"

        private const val PREFS = "counter"
        private const val ASKED_NOTIFICATIONS = "asked_notifications"

        private const val REQUEST_NOTIFICATIONS = 1

        /** How long to wait for an install result before releasing the buttons. */
        private const val INSTALL_WAIT_MS = 120_000L

        /**
         * The diagnosis and NFC lines refresh every two seconds.
         */
        private const val DIAG_REFRESH_MS = 2_000L

        /** Whether this screen is currently started. */
        @Volatile
        var visible: Boolean = false
            private set
    }
}
