package com.pelbelia.counter

/** A receipt rendered into drawing operations for a printer of the given width. */
data class PrintJob(val width: Int, val ops: List<Op>, val skipped: Int)
