/*
 * Drives ZcsPrinter through a fake PrinterHardware and checks how status() and print() turn init,
 * status and start codes into PrinterState and PrintOutcome. The fake records its calls and takes
 * init codes from a queue. It can also throw, as a missing or broken SDK would. The printer gets a
 * sleep that only records delays and a clock the tests advance by hand, so retry timing is tested
 * without waiting.
 */
package com.pelbelia.counter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZcsPrinterTest {
    private class Hardware(vararg initCodes: Int) : PrinterHardware {
        val calls = ArrayList<String>()
        /**
         * Each init() takes the next code. Once the queue is empty it returns 0, which the printer
         * reads as ready.
         */
        val inits = ArrayDeque(initCodes.toList())
        var status = 0
        var startCode = 0
        var missing = false
        var broken = false
        override fun init(): Int {
            calls += "init"
            if (missing) throw NoClassDefFoundError("com/zcs/sdk/DriverManager")
            if (broken) throw IllegalStateException("link lost")
            return inits.removeFirstOrNull() ?: 0
        }
        override fun start() = startCode.also { calls += "start" }
        override fun statusCode() = status
        override fun discard() {}
        override fun powerOn() { calls += "powerOn" }
        override fun text(op: Op.Text) { calls += "text" }
        override fun row(op: Op.Row) {}
        override fun rule(width: Int) {}
        override fun qr(op: Op.Qr) {}
        override fun image(op: Op.Image, width: Int) {}
        override fun feed(lines: Int, width: Int) {}
    }

    private var clock = 0L
    private val slept = ArrayList<Long>()
    private fun printer(hw: Hardware) = ZcsPrinter(hw, { slept += it }, { clock })
    private val job = PrintJob(384, listOf(Op.Text("x", TextSize.M, false, Align.LEFT)), 0)

    @Test
    fun initRetriesOnceAfterPowerOnAndIsRateLimited() {
        // Init code 5 fails, so the printer powers on, waits POWER_ON_WAIT_MS and retries, and the
        // retry gets 0.
        val hw = Hardware(5, 0)
        assertEquals(PrinterState.OK, printer(hw).status())
        assertEquals(listOf("init", "powerOn", "init"), hw.calls)
        assertEquals(listOf(ZcsPrinter.POWER_ON_WAIT_MS), slept)

        val failing = Hardware(5, 5)
        val p = printer(failing)
        // Both queued codes fail. No new init runs until INIT_RETRY_MS has passed, and then the
        // third init gets 0 from the empty queue.
        assertEquals(PrinterState.UNKNOWN, p.status())
        clock += ZcsPrinter.INIT_RETRY_MS - 1
        assertEquals(PrinterState.UNKNOWN, p.status())
        clock += 1
        assertEquals(PrinterState.OK, p.status())
        assertEquals(3, failing.calls.count { it == "init" })
    }

    @Test
    fun blockingStateRefusesBeforeDrawingWhileSdkReadyCodePrints() {
        val out = Hardware().apply { status = -1403 }
        // -1403 maps to OUT, and the job is refused after init alone, before start or text. With
        // -1406 the job still prints.
        assertEquals(PrintOutcome(false, PrinterState.OUT, "printer_out"), printer(out).print(job))
        assertEquals(listOf("init"), out.calls)
        val busy = Hardware().apply { status = -1406 }
        assertEquals(PrintOutcome(true, PrinterState.OK, null), printer(busy).print(job))
    }

    @Test
    fun startCodesKeepTheirMeaningAndAnUnknownOneReinits() {
        val paper = Hardware().apply { startCode = -1403 }
        assertEquals(PrintOutcome(false, PrinterState.OUT, "printer_out"), printer(paper).print(job))
        val hw = Hardware().apply { startCode = 99 }
        val p = printer(hw)
        // Start code 99 has no meaning of its own. It is reported as sdk_99 with state OK, and the
        // next status() after INIT_RETRY_MS runs init again.
        assertEquals(PrintOutcome(false, PrinterState.OK, "sdk_99"), p.print(job))
        clock += ZcsPrinter.INIT_RETRY_MS
        p.status()
        assertEquals(2, hw.calls.count { it == "init" })
    }

    @Test
    fun aReinitThatThrowsLeavesTheLinkNotReady() {
        val hw = Hardware()
        val p = printer(hw)
        assertEquals(PrinterState.OK, p.status())
        hw.status = 99
        // Status 99 gives UNKNOWN without a new init, because the clock hasn't moved.
        assertEquals(PrinterState.UNKNOWN, p.status())
        hw.status = 0; hw.broken = true
        clock += ZcsPrinter.INIT_RETRY_MS
        // The init that throws counts as a failed attempt, with no powerOn retry, which is why
        // there are three inits in all.
        assertEquals(PrinterState.UNKNOWN, p.status())
        hw.broken = false
        clock += ZcsPrinter.INIT_RETRY_MS
        assertEquals(PrinterState.OK, p.status())
        assertEquals(3, hw.calls.count { it == "init" })
    }

    @Test
    fun missingSdkGivesUpForGood() {
        val hw = Hardware().apply { missing = true }
        val p = printer(hw)
        assertEquals(PrinterState.UNKNOWN, p.status())
        clock += ZcsPrinter.INIT_RETRY_MS
        // After a NoClassDefFoundError, init is never tried again, even once the retry time has
        // passed.
        assertEquals(PrintOutcome(false, PrinterState.UNKNOWN, ZcsPrinter.ERR_NO_PRINTER), p.print(job))
        assertEquals(listOf("init"), hw.calls)
    }
}
