/*
 * Runs the shop-link sticker end to end: the page offers a link through the till, a card reader
 * talks to StickerService in command APDUs, and the page hears each state change. APDUs go
 * straight to processCommandApdu, with hex strings converted by the stdlib's experimental hex
 * helpers.
 */
package com.pelbelia.counter

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalStdlibApi::class)
class StickerTest : AppTest() {
    /**
     * The states reported for one tap id, in arrival order.
     */
    private fun states(chrome: stubs.chrome.ChromeStandIn, id: String) = with(chrome) { answers("tap", id).map { it.getString("state") } }

    @Test
    fun readerReadsTheOfferedLinkThenThePageHearsReadAndStopped() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        val chrome = openTill()
        // Before the adapter is on, a tap offer fails with nfc_off.
        assertEquals("nfc_off", chrome.ask(tap("t0", "https://shop.example/s/0"), "tap", "t0")[0].getString("error"))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { chrome.page.any { JSONObject(it).optString("type") == "nfc" && JSONObject(it).getString("nfc") == "conflict" } }

        val url = "https://shop.example/s/" + "k".repeat(100)
        assertEquals("live", chrome.ask(tap("t1", url), "tap", "t1")[0].getString("state"))
        val sticker = Robolectric.setupService(StickerService::class.java)
        fun apdu(hex: String) = sticker.processCommandApdu(hex.hexToByteArray(), null).toHexString()
        assertEquals("6a82", apdu("00a4040007d2760000850102"))
        assertEquals("9000", apdu("00a4040007d2760000850101"))
        assertEquals("9000", apdu("00a4000c02e103"))
        assertEquals("000f20003b00340406e10400ff00ff9000", apdu("00b000000f"))
        assertEquals("9000", apdu("00a4000c02e104"))
        // The first two bytes of the file give its length; the loop then reads from offset 2 in
        // chunks of at most 59 bytes. With this 123-character URL the record is 120 bytes: chunks
        // of 59, 59 and 2 at offsets 2, 61 and 120.
        val nlen = apdu("00b0000002").removeSuffix("9000").hexToInt()
        var file = ""
        while (file.length < nlen * 2) {
            val chunk = apdu("00b0%04x%02x".format(2 + file.length / 2, minOf(59, nlen - file.length / 2))).removeSuffix("9000")
            assertEquals(true, chunk.length <= 59 * 2)
            file += chunk
        }
        val record = file.hexToByteArray()
        assertArrayEquals(byteArrayOf(0xD1.toByte(), 1, (url.length - 7).toByte(), 'U'.code.toByte(), 4), record.copyOf(5))
        assertEquals(url.removePrefix("https://"), String(record, 5, record.size - 5))

        // Being read makes the page hear read; three more seconds of looper time then stop the
        // offer on its own.
        waitFor { states(chrome, "t1") == listOf("live", "read") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { states(chrome, "t1") == listOf("live", "read", "stopped") }

        chrome.ask(tap("t2", url), "tap", "t2")
        // A tap-stop from the page ends a live offer before any read.
        chrome.fromPage("""{"type":"tap-stop","id":"t2"}""")
        waitFor { states(chrome, "t2") == listOf("live", "stopped") }
    }
}
