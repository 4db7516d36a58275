/*
 * Drives TapSticker's shared static state directly, recording listener events, and stops any offer
 * and clears the listener after each test so the next starts empty.
 */
package com.pelbelia.counter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TapStickerTest {
    private val events = ArrayList<String>()

    init {
        TapSticker.listener = object : TapSticker.Listener {
            override fun read(id: String) { events += "read $id" }
            override fun stopped(id: String) { events += "stopped $id" }
        }
    }

    @After
    fun clear() {
        TapSticker.stop(null)
        TapSticker.listener = null
    }

    @Test
    fun ndefFileFitsTheTagOrIsRefused() {
        assertEquals(255, TapSticker.ndefFile("https://" + "a".repeat(248))?.size)
        assertNull(TapSticker.ndefFile("https://" + "a".repeat(249)))
        assertEquals(false, TapSticker.offer("t1", "https://" + "a".repeat(249)))
    }

    @Test
    fun sameIdReofferStaysLiveAndReadsAgainWhileAStaleReadIsIgnored() {
        TapSticker.offer("t1", "https://shop.example/s/1")
        val first = TapSticker.current()!!
        TapSticker.markRead(first)
        TapSticker.offer("t1", "https://shop.example/s/1")
        // After the same id is offered again, a read of the old offer is ignored and only the read
        // of the current one counts; offering another id then stops t1.
        TapSticker.markRead(first)
        TapSticker.markRead(TapSticker.current()!!)
        TapSticker.offer("t2", "https://shop.example/s/2")
        assertEquals(listOf("read t1", "read t1", "stopped t1"), events)
    }
}
