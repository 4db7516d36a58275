/*
 * Pins a shop shortcut in three steps. First it checks that the launcher can pin shortcuts. Then a
 * background thread downloads the icon and checks that it decodes. Finally, on the main thread, it
 * stores the callback in ShortcutActivity.pending and starts that activity with the name and the
 * raw icon bytes. The callback gets UNSUPPORTED at once, FAILED when the download, decode or
 * launch fails, or otherwise whatever ShortcutActivity reports.
 */
package com.pelbelia.counter

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads the shop icon off the main thread and hands it to [ShortcutActivity],
 * which asks the launcher to pin the shortcut.
 */
class AndroidShortcut(
    private val context: Context,
) : ShortcutPort {
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Posting through this main-looper handler makes the callback and startActivity run on the
     * main thread, not on the download thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A missing ShortcutManager yields null here, so the comparison with true gives false.
     */
    override fun supported(): Boolean =
        context.getSystemService(ShortcutManager::class.java)?.isRequestPinShortcutSupported == true

    override fun request(name: String, iconUrl: String, done: (String) -> Unit) {
        if (!supported()) {
            done(ShopShortcut.UNSUPPORTED)
            return
        }
        io.execute {
            val bytes = try {
                fetch(iconUrl)
            } catch (error: Exception) {
                Log.w(TAG, "icon fetch failed: ${error.javaClass.simpleName}")
                null
            }
            // This decode only proves that the bytes form an image. The raw bytes travel in the
            // intent and ShortcutActivity decodes them again.
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bytes == null || bitmap == null) {
                main.post { done(ShopShortcut.FAILED) }
                return@execute
            }
            main.post {
                // This must be set before the activity starts, because its onCreate reports
                // through it. A second request arriving first overwrites the earlier callback,
                // which then never runs.
                ShortcutActivity.pending = done
                try {
                    context.startActivity(
                        Intent(context, ShortcutActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                            )
                            .putExtra(ShortcutActivity.EXTRA_NAME, name)
                            .putExtra(ShortcutActivity.EXTRA_ICON, bytes)
                    )
                } catch (error: Exception) {
                    Log.w(TAG, "could not open the shortcut screen: ${error.javaClass.simpleName}")
                    // This clears pending and reports FAILED through it, so the caller still hears
                    // back when the activity cannot start.
                    ShortcutActivity.finish(ShopShortcut.FAILED)
                }
            }
        }
    }

    /** Returns the body of a 200 response without following redirects, or null if it is larger than [MAX_BYTES]. */
    private fun fetch(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        // With redirects off, a 3xx answer is not 200, so the fetch yields null.
        connection.instanceFollowRedirects = false
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // The size is checked after each chunk, so up to one 8 KiB buffer past the
                    // limit is read before rejection. For example, exactly 400,000 bytes is
                    // accepted and 400,001 is rejected.
                    if (output.size() > MAX_BYTES) return null
                }
                output.toByteArray()
            }
        } finally {
            // The finally block disconnects on every path, including the early null returns.
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "ShopShortcut"
        const val TIMEOUT_MS = 8_000
        const val MAX_BYTES = 400_000
    }
}
