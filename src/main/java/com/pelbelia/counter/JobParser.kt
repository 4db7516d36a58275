package com.pelbelia.counter

import org.json.JSONObject

/**
 * Turns the job object relayed from the web into [PrintJob] values, without Android.
 *
 * A job whose top-level shape is wrong throws ([BadJobException], reported back over the wire
 * as `bad_job`), but a single odd op is dropped on its own with [PrintJob.skipped] counting it.
 */
object JobParser {
    const val DEFAULT_WIDTH = 384
    const val DEFAULT_QR = 260

    /** Upper bound for a single feed op. */
    private const val MAX_FEED = 20

    /** @throws BadJobException when there is no job object or no ops list at all. */
    fun parse(job: JSONObject?): PrintJob {
        // A null job or a missing ops list throws, but an empty ops array is accepted and gives a
        // job with no ops.
        job ?: throw BadJobException("missing job")
        val rawOps = job.optJSONArray("ops") ?: throw BadJobException("missing ops")
        // Clamp data from the wire, never trust it.
        val width = job.optInt("width", DEFAULT_WIDTH).coerceIn(64, 576)

        val ops = ArrayList<Op>(rawOps.length())
        var skipped = 0
        for (i in 0 until rawOps.length()) {
            // Entries that are not objects (strings, numbers, null) count as skipped.
            val parsed = rawOps.optJSONObject(i)?.let { parseOp(it, width) }
            if (parsed != null) ops.add(parsed) else skipped++
        }
        return PrintJob(width, ops, skipped)
    }

    /**
     * Width is already clamped to 64..576, so coerceIn(64, width) always has a valid range. A QR
     * of size 500 on width 384 prints at 384. A feed of 30 becomes 20, and 0 or fewer is dropped.
     */
    private fun parseOp(o: JSONObject, width: Int): Op? = when (str(o, "op")) {
        "text" -> str(o, "text")?.let {
            // str turns a non-string such as 42 into "42". A missing or null text drops the op.
            Op.Text(
                text = it,
                size = TextSize.parse(str(o, "size"), TextSize.M),
                bold = o.optBoolean("bold", false),
                align = Align.parse(str(o, "align"), Align.LEFT),
            )
        }

        "row" -> {
            val left = str(o, "left") ?: ""
            val right = str(o, "right") ?: ""
            // A row needs at least one non-empty side; the other defaults to "".
            if (left.isEmpty() && right.isEmpty()) null
            else Op.Row(left, right, TextSize.parse(str(o, "size"), TextSize.M), o.optBoolean("bold", false))
        }

        // A QR without data is skipped.
        "qr" -> str(o, "data")?.takeIf { it.isNotEmpty() }
            ?.let { Op.Qr(it, o.optInt("size", DEFAULT_QR).coerceIn(64, width)) }

        "image" -> str(o, "png")?.takeIf { it.isNotEmpty() }
            ?.let { Op.Image(it, Align.parse(str(o, "align"), Align.CENTER)) }

        "rule" -> Op.Rule
        "feed" -> o.optInt("lines", 1).coerceIn(0, MAX_FEED).takeIf { it > 0 }?.let { Op.Feed(it) }
        else -> null
    }

    /** Read a field that the web may send as a non-string scalar, without trusting the shape. */
    private fun str(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.opt(key)?.toString() else null
}
