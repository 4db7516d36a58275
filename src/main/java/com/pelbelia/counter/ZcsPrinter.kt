package com.pelbelia.counter

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * ZCS pocket printer behind the [PrinterDevice] seam: [JobRenderer] builds the
 * job, a [PrinterHardware] facade draws it, and this class owns the policy —
 * rate-limited init with a power-on retry, status-code mapping, and turning
 * thrown failures (including a missing SDK) into error results.
 */
class ZcsPrinter(
    private val hw: PrinterHardware,
    private val sleep: (ms: Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) : PrinterDevice {

    private var ready = false // true after a successful sdkInit
    private var suspect = false // set when calls stop working; forces a re-init
    private var unavailable = false // sticky: the SDK cannot load on this device
    private var lastInitAttempt: Long? = null

    // Single daemon thread for the SDK calls.
    val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "printer").apply { isDaemon = true }
        }
    }

    @Synchronized
    override fun status(): PrinterState = try {
        // This may trigger a rate-limited init.
        if (ensureInit()) PrinterState.fromSdk(checkedStatus()) else PrinterState.UNKNOWN
    } catch (t: Throwable) {
        // Broader than Exception on purpose: the SDK calls are native, and any
        // failure is reported as an unknown state instead of escaping.
        noteFailure(t, "status")
        PrinterState.UNKNOWN
    }

    /**
     * Any failure, native ones included, is caught and mapped to an error result.
     */
    @Synchronized
    override fun print(job: PrintJob): PrintOutcome {
        return try {
            printChecked(job)
        } catch (t: Throwable) {
            noteFailure(t, "print")
            PrintOutcome(false, PrinterState.UNKNOWN, ERR_CRASH)
        }
    }

    private fun printChecked(job: PrintJob): PrintOutcome {
        if (!ensureInit()) return PrintOutcome(false, PrinterState.UNKNOWN, ERR_NO_PRINTER)

        // Refuses before rendering anything. The error is "printer_" plus the state's wire name.
        val status = PrinterState.fromSdk(checkedStatus())
        if (status.blocksPrinting) {
            return PrintOutcome(false, status, "printer_${status.wire}")
        }

        // Empties the buffer first, so this job never prints behind leftovers.
        hw.discard()
        try {
            JobRenderer.render(job, hw)
        } catch (t: Throwable) {
            hw.discard() // never leave a half-drawn job queued for the next one
            throw t
        }

        val code = hw.start()
        if (code == 0) return PrintOutcome(true, PrinterState.OK, null)
        Log.w(TAG, "setPrintStart code=$code")

        val state = PrinterState.fromSdk(code)
        // An unrecognized start code marks the link suspect, so the next call re-inits.
        if (state == PrinterState.UNKNOWN) needsInit("start", code)

        // The start code gives no specific state: query the printer instead.
        val report = if (state == PrinterState.UNKNOWN || state == PrinterState.OK) {
            safeStatus()
        } else {
            state
        }
        // The printer_ form is used only when the start code itself maps to a blocking state.
        // Otherwise the raw code is kept; a code of 99 that maps to UNKNOWN gives "sdk_99".
        val error = if (state.blocksPrinting) "printer_${state.wire}" else "sdk_$code"
        return PrintOutcome(false, report, error)
    }

    /** Query without ever failing — used after the outcome is already an error. */
    private fun safeStatus(): PrinterState = try {
        PrinterState.fromSdk(checkedStatus())
    } catch (t: Throwable) {
        PrinterState.UNKNOWN
    }

    private fun checkedStatus(): Int {
        val code = hw.statusCode()
        if (PrinterState.fromSdk(code) == PrinterState.UNKNOWN) needsInit("status", code)
        return code
    }

    /** A call failed: the link may be gone, so the next ensureInit re-inits. */
    private fun needsInit(where: String, code: Int) {
        // Logs once per suspect period, not on every failing call.
        if (ready && !suspect) Log.w(TAG, "$where code=$code, will init again")
        // Only a link that was ready is marked suspect. Before the first successful init,
        // ensureInit already retries because ready is false.
        if (ready) suspect = true
    }

    /** True when the SDK is initialized; (re)initializes if it is not. */
    private fun ensureInit(): Boolean {
        if (unavailable) return false
        if (ready && !suspect) return true
        val current = now()
        // Rate limit: within INIT_RETRY_MS of the last attempt, the previous result is returned
        // without calling the SDK. The first call always tries, because lastInitAttempt starts
        // null.
        lastInitAttempt?.let { if (current - it < INIT_RETRY_MS) return ready }
        lastInitAttempt = current

        // Cleared before trying, so after this attempt ready alone records whether the link works.
        suspect = false
        try {
            var code = hw.init()
            // A nonzero code gets exactly one more try, after powering on and waiting
            // POWER_ON_WAIT_MS.
            if (code != 0) { // retry once after powering on
                hw.powerOn()
                sleep(POWER_ON_WAIT_MS)
                code = hw.init()
            }
            ready = code == 0
            Log.i(TAG, "sdkInit code=$code")
        } catch (t: Throwable) {
            ready = false // an init that throws leaves the link not ready, so it is tried again
            noteFailure(t, "init")
        }
        return ready
    }

    /**
     * A LinkageError means the SDK cannot load on this device: give up for
     * good instead of retrying it forever.
     */
    private fun noteFailure(t: Throwable, where: String) {
        // NoClassDefFoundError and UnsatisfiedLinkError are LinkageErrors, raised when the SDK
        // classes or native library cannot load.
        if (t is LinkageError) {
            unavailable = true
            ready = false
        }
        Log.w(TAG, "$where failed: ${t::class.java.simpleName}")
    }

    companion object {
        private const val TAG = "ZcsPrinter"

        const val ERR_NO_PRINTER = "no_printer"
        const val ERR_CRASH = "crash"

        /** Minimum time between init attempts. */
        const val INIT_RETRY_MS = 30_000L
        const val POWER_ON_WAIT_MS = 1_000L
    }
}
