package com.pelbelia.counter

/** Physical printer. */
interface PrinterDevice {
    fun status(): PrinterState
    /** Prints the job and reports the outcome. */
    fun print(job: PrintJob): PrintOutcome
}
