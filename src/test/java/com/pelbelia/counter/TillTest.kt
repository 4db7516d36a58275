package com.pelbelia.counter

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.browser.customtabs.CustomTabsService
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.chrome.ChromeStandIn

class TillTest : AppTest() {
    private fun print(id: String, extra: String = "") =
        """{"type":"print","id":"$id"$extra,"job":{"ops":[{"op":"text","text":"Thanks"}]}}"""

    @Test
    fun openTillBindsAndLaunchesTheTillWithDiagnostics() {
        openTill()
        assertNotNull(TwaBridge.session)
        // The till is an ACTION_VIEW intent aimed at Chrome's package, carrying the keep-alive
        // extra.
        val till = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, till.action)
        assertEquals(ChromeStandIn.PACKAGE, till.`package`)
        assertEquals("https://shop.example/till", till.dataString)
        assertTrue(till.hasExtra("android.support.customtabs.extra.KEEP_ALIVE"))
        // Two seconds of looper time pass before a new home screen reads the diagnostics.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val diag = launch().get().text(R.id.diag_text)
        listOf("Service bound: yes", "Session created: yes", "Last requestPostMessageChannel: true", "onMessageChannelReady: seen")
            .forEach { assertTrue(diag, it in diag) }
        assertTrue(diag, Regex("Hello sent: [1-9]").containsMatchIn(diag))
    }

    @Test
    fun failedBindShowsConnectFailed() {
        ChromeStandIn.install(app)
        // With the custom tabs service unbindable, pressing Open till must end in the
        // connect-failed message.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val home = launch().get()
        waitFor { home.findViewById<Button>(R.id.open_till).isEnabled }
        home.findViewById<Button>(R.id.open_till).performClick()
        waitFor { home.text(R.id.message) == home.getString(R.string.chrome_connect_failed) }
    }

    @Test
    fun pageGetsHelloPrintsOnceAndOtherOriginsAreRefused() {
        val chrome = openTill()
        val hello = JSONObject(chrome.page.first())
        assertEquals("1.0.5", hello.getString("app"))
        assertEquals(6, hello.getInt("appCode"))
        assertEquals(PrinterState.OK.wire, hello.getString("printer"))
        // The hello carries the app version, version code, printer state and NFC state, none here
        // since no NFC feature is declared.
        assertEquals("none", hello.getString("nfc"))

        val first = chrome.ask(print("p1"), "result", "p1")[0]
        assertTrue(first.getBoolean("ok"))
        assertFalse(first.getBoolean("dup"))
        // Exactly one ack has been seen after the first print; repeating p1 brings a second result
        // with dup true.
        assertEquals(1, chrome.page.count { JSONObject(it).optString("type") == "ack" })
        assertTrue(chrome.ask(print("p1"), "result", "p1", answers = 2)[1].getBoolean("dup"))

        // A status from another origin is dropped and counted as refused in the diagnostics; s2
        // from the shop origin is answered, and nothing mentioning s1 reaches the page.
        chrome.fromPage("""{"type":"status","id":"s1"}""", origin = "https://other.example")
        waitFor { "refused (origin)" in CounterDiag.report(app) }
        chrome.ask("""{"type":"status","id":"s2"}""", "status", "s2")
        assertTrue(chrome.page.none { "s1" in it })
    }

    @Test
    fun protocolErrorPaths() {
        val chrome = openTill()
        // A job without ops is answered bad_job and does not use up its id: the same id with a
        // good job then prints, and reprint true prints it again without dup.
        assertEquals("bad_job", chrome.ask("""{"type":"print","id":"b1","job":{}}""", "result", "b1")[0].getString("error"))
        assertTrue(chrome.ask(print("b1"), "result", "b1", answers = 2)[1].getBoolean("ok"))
        val reprint = chrome.ask(print("b1", ",\"reprint\":true"), "result", "b1", answers = 3)[2]
        assertTrue(reprint.getBoolean("ok"))
        assertFalse(reprint.getBoolean("dup"))

        // A tap link off the shop origin is bad_link; a shop link on a device without NFC is
        // no_nfc.
        assertEquals("bad_link", chrome.ask(tap("t1", "https://other.example/s/1"), "tap", "t1")[0].getString("error"))
        assertEquals("no_nfc", chrome.ask(tap("t2", "https://shop.example/s/2"), "tap", "t2")[0].getString("error"))

        // Printer status -1403 reaches the page as a printer event with printer out once five
        // seconds of looper time have passed.
        sdkPrinter.printerStatus = -1403
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { chrome.page.any { JSONObject(it).optString("printer") == "out" && "\"type\":\"printer\"" in it } }
    }
}
