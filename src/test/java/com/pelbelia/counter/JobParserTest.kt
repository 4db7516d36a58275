/*
 * Checks how JobParser reads print jobs from the page: clamping of numbers, skipping of malformed
 * ops, and rejection of jobs without an ops list.
 */
package com.pelbelia.counter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JobParserTest {
    private fun parse(json: String) = JobParser.parse(JSONObject(json))

    @Test
    fun wireValuesAreClamped() {
        // A width of 10 is raised to 64 and 9999 lowered to 576; QR sizes 900 and 1 land on 576
        // and 64, and 30 feed lines become 20.
        assertEquals(64, parse("""{"width":10,"ops":[]}""").width)
        val job = parse("""{"width":9999,"ops":[{"op":"qr","data":"x","size":900},{"op":"feed","lines":30}]}""")
        assertEquals(576, job.width)
        assertEquals(listOf(Op.Qr("x", 576), Op.Feed(20)), job.ops)
        assertEquals(Op.Qr("x", 64), parse("""{"ops":[{"op":"qr","data":"x","size":1}]}""").ops[0])
    }

    @Test
    fun oddOpsAreSkippedAndCounted() {
        val job = parse(
            """{"ops":["text",{"op":"text"},{"op":"row"},{"op":"qr","data":""},{"op":"feed","lines":0},
            {"op":"beep"},{"op":"text","text":42,"size":"XL","align":"Left"},{"op":"row","right":"9"},{"op":"rule"}]}""",
        )
        // Six ops are skipped: the bare string, text without text, a row with no sides, a QR with
        // empty data, a zero-line feed and the unknown beep. Text 42 becomes "42", an unknown size
        // falls back to M, and align matches regardless of case.
        assertEquals(6, job.skipped)
        assertEquals(
            listOf(Op.Text("42", TextSize.M, false, Align.LEFT), Op.Row("", "9", TextSize.M, false), Op.Rule),
            job.ops,
        )
    }

    @Test
    fun aJobWithoutOpsIsBad() {
        assertThrows(BadJobException::class.java) { JobParser.parse(null) }
        assertThrows(BadJobException::class.java) { parse("""{"ops":"none"}""") }
    }
}
