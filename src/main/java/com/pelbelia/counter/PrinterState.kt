package com.pelbelia.counter

/** Printer status as seen by the driver; [wire] is its string form. */
enum class PrinterState(val wire: String) {
    OK(""),
    OUT("out"),
    FAULT("fault"),
    HEAT("heat"),
    UNKNOWN("unknown");

    /** Out of paper, a fault or overheating block printing; UNKNOWN does not. */
    val blocksPrinting get() = this == OUT || this == FAULT || this == HEAT

    companion object {
        /** Maps vendor SDK status codes; 0 and -1406 count as OK, unlisted codes as UNKNOWN. */
        fun fromSdk(code: Int): PrinterState = when (code) {
            0                    -> OK
            -1403                -> OUT
            -1404                -> FAULT
            -1405                -> HEAT
            -1406                -> OK
            else                 -> UNKNOWN
        }
    }
}
