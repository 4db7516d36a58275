/*
 * Checks CounterProtocol's memory of print ids, with a fake printer that counts prints and an
 * executor that runs each task at once on the test thread.
 */
package com.pelbelia.counter

import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterProtocolTest {
    @Test
    fun rememberedIdsEvictTheOldestAfterFiftyAndOnlyStringIdsCount() {
        var prints = 0
        val device = object : PrinterDevice {
            override fun status() = PrinterState.OK
            override fun print(job: PrintJob): PrintOutcome = PrintOutcome(true, PrinterState.OK, null).also { prints++ }
        }
        val sent = ArrayList<String>()
        val protocol = CounterProtocol(device, Executor { it.run() }, AppInfo("1.0.5", 6, "1.9.4", "test")) { sent += it }
        fun print(id: String) = protocol.onMessage("""{"type":"print","id":$id,"job":{"ops":[]}}""")
        (0..50).forEach { print("\"id$it\"") }
        print("\"id50\"")
        assertEquals(51, prints)
        print("\"id0\"")
        assertEquals(52, prints)
        val before = sent.size
        // A numeric id gets no answer at all: sent does not grow.
        print("7")
        assertEquals(before, sent.size)
    }
}
