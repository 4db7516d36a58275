package com.pelbelia.counter

/** Printing outcome with the printer state and an optional error. */
data class PrintOutcome(val ok: Boolean, val printer: PrinterState, val error: String?)
