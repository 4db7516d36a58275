package com.pelbelia.counter

import com.google.zxing.WriterException

/**
 * Walks a parsed [PrintJob] and maps each op onto the matching [PrintSink] call.
 * [Op.Rule], [Op.Image] and [Op.Feed] get the job's width.
 */
object JobRenderer {
    /**
     * A WriterException from the sink stops the walk mid-job; ops before it have already reached
     * the sink.
     */
    @Throws(WriterException::class)
    fun render(job: PrintJob, sink: PrintSink) {
        for (op in job.ops) when (op) {
            is Op.Text  -> sink.text(op)
            is Op.Row   -> sink.row(op)
            // Rule is a single object, matched by equality rather than by type.
            Op.Rule     -> sink.rule(job.width)
            is Op.Qr    -> sink.qr(op)
            is Op.Image -> sink.image(op, job.width)
            is Op.Feed  -> sink.feed(op.lines, job.width)
        }
    }
}
