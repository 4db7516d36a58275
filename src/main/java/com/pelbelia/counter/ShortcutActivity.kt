/*
 * Runs the pin request in onCreate and turns any exception into FAILED. It then hands the result
 * to the callback stored in pending and finishes at once. The extras are checked again here, and
 * the icon is decoded again, so a missing name or icon yields FAILED.
 */
package com.pelbelia.counter

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Log

/**
 * Asks the launcher to pin the shop shortcut, reports the result to the
 * pending callback and closes itself right away.
 */
class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val result = try {
            pin()
        } catch (error: Exception) {
            Log.w(TAG, "pin failed: ${error.javaClass.simpleName}")
            ShopShortcut.FAILED
        }
        // Qualifying with Companion calls the companion's finish(result), which invokes the
        // callback, rather than Activity.finish.
        Companion.finish(result)
        finish()
        // Close without an exit animation.
        overridePendingTransition(0, 0)
    }

    private fun pin(): String {
        val manager = getSystemService(ShortcutManager::class.java) ?: return ShopShortcut.UNSUPPORTED
        if (!manager.isRequestPinShortcutSupported) return ShopShortcut.UNSUPPORTED
        val name = intent.getStringExtra(EXTRA_NAME) ?: return ShopShortcut.FAILED
        val bytes = intent.getByteArrayExtra(EXTRA_ICON) ?: return ShopShortcut.FAILED
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return ShopShortcut.FAILED
        val openApp =
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(this, HomeActivity::class.java)
        // The id is fixed, so every request pins a shortcut with the same id "shop".
        val info =
            ShortcutInfo.Builder(this, SHORTCUT_ID)
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(Icon.createWithAdaptiveBitmap(adaptive(bitmap)))
                .setIntent(openApp)
                .build()
        // A true result means only that the launcher accepted the request to show its pin prompt.
        // The user can still decline, so REQUESTED does not confirm the pin.
        return if (manager.requestPinShortcut(info, null)) ShopShortcut.REQUESTED else ShopShortcut.FAILED
    }

    companion object {
        const val EXTRA_NAME = "name"
        const val EXTRA_ICON = "icon"

        private const val SHORTCUT_ID = "shop"
        private const val TAG = "ShopShortcut"

        /**
         * Volatile makes a write from one thread visible to reads on another.
         */
        @Volatile
        var pending: ((String) -> Unit)? = null

        /**
         * Clearing pending before the invoke makes each stored callback run at most once through
         * this path.
         */
        fun finish(result: String) {
            val done = pending
            pending = null
            done?.invoke(result)
        }

        /** Centers the icon on a 1.5x larger square filled with the icon's top-left pixel colour. */
        fun adaptive(icon: Bitmap): Bitmap {
            // The 1.5 factor matches the adaptive-icon layout of a 108dp canvas around a 72dp safe
            // zone. For example, a 192x192 icon gives a 288 square with a 48-pixel border on each
            // side.
            val size = (maxOf(icon.width, icon.height) * 1.5f).toInt()
            val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            Canvas(result).apply {
                drawColor(icon.getPixel(0, 0))
                drawBitmap(
                    icon,
                    (size - icon.width) / 2f,
                    (size - icon.height) / 2f,
                    null,
                )
            }
            return result
        }
    }
}
