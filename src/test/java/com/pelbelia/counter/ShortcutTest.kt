/*
 * Pins the shop shortcut through AndroidShortcut, fetching its icon from a local JDK HTTP server,
 * and checks the result callback both when the icon is served and when the server answers 404.
 */
package com.pelbelia.counter

import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShortcutTest : AppTest() {
    @Test
    fun pinsTheShopShortcutWithAServedIconAndFailsWithoutOne() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // origin.
        val icons = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        icons.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/icon-192.png"
            // A length of -1 tells HttpServer there is no body, so a 404 ends the exchange at
            // once.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            exchange.responseBody.use { if (found) it.write(png) }
        }
        icons.start()
        val origin = "http://${icons.address.hostString}:${icons.address.port}"
        val shortcuts = shadowOf(app.getSystemService(ShortcutManager::class.java))
        shortcuts.setIsRequestPinShortcutSupported(true)
        val results = ArrayList<String>()
        try {
            AndroidShortcut(app).request("Cafe Uno", "$origin/icon-192.png") { results += it }
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            // The started intent is run through ShortcutActivity, after which REQUESTED has been
            // reported once and a single shortcut with id shop is pinned.
            Robolectric.buildActivity(ShortcutActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            assertEquals(listOf(ShopShortcut.REQUESTED), results)
            val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
            assertEquals("shop" to "Cafe Uno", pinned.id to pinned.shortLabel)

            // icon-512.png is not served, so this request must end in FAILED; waiting on the list
            // size covers a callback that arrives later from another thread.
            AndroidShortcut(app).request("Cafe Uno", "$origin/icon-512.png") { results += it }
            waitFor { results.size == 2 }
            assertEquals(ShopShortcut.FAILED, results[1])
        } finally {
            icons.stop(0)
        }
    }
}
