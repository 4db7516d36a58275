/*
 * Implements the printer's hardware operations by forwarding them to the ZCS SDK and by turning
 * visual ops into bitmaps. Text, rows and rules become formatted string appends on the SDK
 * printer, while QR codes, images and blank feeds become bitmaps on a white background appended to
 * the same job. `discard` uses reflection to reach the printer's internal job list and clear it.
 * The SDK objects are fetched on first use and reused afterwards.
 */
package com.pelbelia.counter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import com.zcs.sdk.Sys
import com.zcs.sdk.print.PrnStrFormat
import com.zcs.sdk.print.PrnTextFont
import com.zcs.sdk.print.PrnTextStyle
import java.lang.reflect.Modifier
import java.util.Base64

/**
 * The SDK calls behind [PrinterHardware]. SDK objects are created lazily, on
 * first use. Printer thread only.
 */
class ZcsSdkHardware : PrinterHardware {

    /**
     * The system device and the printer both come from this one driver instance.
     */
    private val driver by lazy { DriverManager.getInstance() }
    private val sys by lazy { driver.baseSysDevice }
    private val printer by lazy { driver.printer }

    /**
     * Finds the SDK's internal job buffer by scanning the fields of [Printer]
     * by type: the first non-static List field. Null when there is none, it is
     * not a mutable list, or it cannot be read.
     */
    private val bitmapList: MutableList<*>? by lazy {
        try {
            // Only fields declared on `Printer` itself are scanned, not inherited ones; a List
            // field holding a read-only list yields null through the safe cast.
            val field = Printer::class.java.declaredFields
                .firstOrNull { !Modifier.isStatic(it.modifiers) && List::class.java.isAssignableFrom(it.type) }
            if (field == null) Log.w(TAG, "no bitmap list found in Printer")
            field?.let {
                // Needed to read a private field. If access is refused, the exception is caught
                // below and the result is null. Because `lazy` caches that null, `discard` then
                // does nothing for the rest of this instance's life.
                it.isAccessible = true
                it.get(printer) as? MutableList<*>
            }
        } catch (t: Throwable) {
            Log.w(TAG, "bitmap list lookup failed: ${t::class.java.simpleName}")
            null
        }
    }

    /**
     * `ZcsPrinter.ensureInit` treats a returned 0 as success and anything else as a reason to
     * power on and retry.
     */
    override fun init(): Int = sys.sdkInit()

    override fun powerOn() {
        sys.sysPowerOn()
    }

    override fun statusCode(): Int = printer.printerStatus

    override fun start(): Int = printer.setPrintStart()

    /** Drops the SDK's internal buffer, if it was found. */
    override fun discard() {
        try {
            // Errors are logged, not thrown, so the discard calls that `printChecked` makes before
            // and after rendering never abort a print themselves.
            bitmapList?.let { list ->
                synchronized(list) { list.clear() }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "discard failed: ${t::class.java.simpleName}")
        }
    }

    override fun text(op: Op.Text) {
        printer.setPrintAppendString(op.text, format(op.size, op.bold, op.align.layout()))
    }

    override fun row(op: Op.Row) {
        // When one side is empty, a single string aligned to that side is appended. Otherwise both
        // sides go in one call, with their lengths floored at 1 passed alongside them; for
        // example, "Total" and "12.50" give 5 and 5.
        if (op.right.isEmpty()) {
            printer.setPrintAppendString(op.left, format(op.size, op.bold, Layout.Alignment.ALIGN_NORMAL))
        } else if (op.left.isEmpty()) {
            printer.setPrintAppendString(op.right, format(op.size, op.bold, Layout.Alignment.ALIGN_OPPOSITE))
        } else {
            printer.setPrintAppendStrings(
                arrayOf(op.left, op.right),
                intArrayOf(op.left.length.coerceAtLeast(1), op.right.length.coerceAtLeast(1)),
                arrayOf(
                    format(op.size, op.bold, Layout.Alignment.ALIGN_NORMAL),
                    format(op.size, op.bold, Layout.Alignment.ALIGN_OPPOSITE),
                ),
            )
        }
    }

    override fun rule(width: Int) {
        val f = format(TextSize.S, false, Layout.Alignment.ALIGN_CENTER).apply { setFont(PrnTextFont.MONOSPACE) }
        // The dash count is width divided by 13, with a minimum of 8. For example, width 384 gives
        // 29 dashes, and width 80 gives 6, which is raised to 8.
        printer.setPrintAppendString("-".repeat((width / RULE_CHAR_PX).coerceAtLeast(8)), f)
    }

    override fun qr(op: Op.Qr) {
        printer.setPrintAppendBitmap(qrBitmap(op.data, op.size), Layout.Alignment.ALIGN_CENTER)
    }

    override fun image(op: Op.Image, width: Int) {
        // The MIME decoder tolerates line breaks in the base64 text.
        val bytes = try {
            // `substringAfter` returns the whole string when there is no "base64," marker, so both
            // data URLs and bare base64 text decode.
            Base64.getMimeDecoder().decode(op.png.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "image op skipped: bad base64")
            return
        }
        // `decodeByteArray` returns null when the bytes are not a format Android can decode.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (src == null) {
            Log.w(TAG, "image op skipped: not a bitmap")
            return
        }
        // The image is scaled down first, then flattened onto white.
        printer.setPrintAppendBitmap(onWhite(fitWidth(src, width)), op.align.layout())
    }

    override fun feed(lines: Int, width: Int) {
        // The feed is a blank bitmap `lines` × 30 pixels tall. For example, 3 lines at width 384
        // give a 384×90 white bitmap.
        val bm = Bitmap.createBitmap(width, lines * FEED_LINE_PX, Bitmap.Config.ARGB_8888)
        bm.eraseColor(Color.WHITE)
        printer.setPrintAppendBitmap(bm, Layout.Alignment.ALIGN_CENTER)
    }

    private fun format(size: TextSize, bold: Boolean, align: Layout.Alignment) =
        PrnStrFormat().apply {
            setTextSize(size.px)
            setStyle(if (bold) PrnTextStyle.BOLD else PrnTextStyle.NORMAL)
            setFont(PrnTextFont.DEFAULT)
            setAli(align)
        }

    private fun Align.layout(): Layout.Alignment = when (this) {
        Align.LEFT -> Layout.Alignment.ALIGN_NORMAL
        Align.CENTER -> Layout.Alignment.ALIGN_CENTER
        Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
    }

    private fun qrBitmap(data: String, size: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
        )
        // The matrix can come out larger than `size` when the QR code needs more modules, which is
        // why the pixel loop uses the matrix's own dimensions.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val row = y * matrix.width
            for (x in 0 until matrix.width) {
                pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun fitWidth(src: Bitmap, width: Int): Bitmap {
        if (src.width <= width) return src
        // The height keeps the aspect ratio, is computed in Long to avoid overflow, and is at
        // least 1. For example, a 1000×500 source fitted to width 384 becomes 384×192.
        val h = (src.height.toLong() * width / src.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, width, h, true)
    }

    /** Composites the bitmap onto white so transparent pixels print as white. */
    private fun onWhite(src: Bitmap): Bitmap {
        val dst = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dst)
        // White is painted first so that drawing the source blends its alpha over white.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, 0f, 0f, null)
        return dst
    }

    companion object {
        private const val TAG = "ZcsSdkHardware"

        /** One feed line, in print-bitmap pixels. */
        const val FEED_LINE_PX = 30

        /** Approximate width of one monospace character at the S size, in pixels. */
        private const val RULE_CHAR_PX = 13
    }
}
