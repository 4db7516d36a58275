// Stand-in for the ZCS printer SDK (a device, not in any registry): only the members that
// ZcsSdkHardware calls. No paper comes out: setPrintStart writes the job to the log.
package com.zcs.sdk

import android.graphics.Bitmap
import android.text.Layout
import android.util.Log
import com.zcs.sdk.print.PrnStrFormat

class DriverManager private constructor() {
    val baseSysDevice = Sys()
    val printer = Printer()

    companion object {
        private val instance = DriverManager()

        fun getInstance(): DriverManager = instance
    }
}

class Sys {
    /** 0: the SDK is ready. */
    fun sdkInit(): Int = 0

    fun sysPowerOn() {}
}

class Printer {
    /** The job buffer, filled by the appends and emptied by [setPrintStart]. */
    private val jobs = ArrayList<String>()

    /** 0 when ready, else a status code: -1403 paper out, -1404 fault, -1405 overheated. */
    var printerStatus: Int = 0

    fun setPrintAppendString(text: String, format: PrnStrFormat) {
        jobs += "$format: $text"
    }

    fun setPrintAppendStrings(texts: Array<String>, weights: IntArray, formats: Array<PrnStrFormat>) {
        jobs += texts.indices.joinToString(" | ") { "${formats[it]}: ${texts[it]} (weight ${weights[it]})" }
    }

    fun setPrintAppendBitmap(bitmap: Bitmap, align: Layout.Alignment) {
        jobs += "$align bitmap ${bitmap.width}x${bitmap.height}"
    }

    /** Prints the buffer: 0, or the status code when the printer is not ready. */
    fun setPrintStart(): Int {
        if (printerStatus != 0) return printerStatus
        synchronized(jobs) {
            jobs.forEach { Log.i(TAG, it) }
            jobs.clear()
        }
        return 0
    }

    private companion object {
        const val TAG = "ZcsPrinterSdk"
    }
}
