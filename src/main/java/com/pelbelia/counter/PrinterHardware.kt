package com.pelbelia.counter

/** SDK wrapper: only raw calls. */
interface PrinterHardware : PrintSink {
    fun init(): Int
    fun start(): Int
    fun statusCode(): Int
    fun discard()
    fun powerOn()
}
