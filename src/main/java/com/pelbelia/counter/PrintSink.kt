/*
 * Receives the receipt's drawing operations one by one; rule, image and feed also get the printer
 * width.
 */
package com.pelbelia.counter

import com.google.zxing.WriterException

/** Printing target. */
interface PrintSink {
    fun text(op: Op.Text)
    fun row(op: Op.Row)
    fun rule(width: Int)
    @Throws(WriterException::class)
    fun qr(op: Op.Qr)
    fun image(op: Op.Image, width: Int)
    fun feed(lines: Int, width: Int)
}
