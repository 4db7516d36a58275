/*
 * Builds a printer test-page job as a JSON object holding a version, a width and an ordered ops
 * array that exercises text, rule, row, qr and feed. Labels come from the context's string
 * resources, so the page follows the app's locale, while the sample lines and version string are
 * fixed.
 */
package com.pelbelia.counter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/**
 * The printer test page: a job using each op (text in every size, rule, row,
 * Cyrillic and Latin diacritics, a QR code, feed).
 */
object TestPage {

    /** Build the job page. [ctx] supplies the localized labels. */
    fun job(ctx: Context): JSONObject {
        // Formatted in the default locale with medium date and short time, taken when job is
        // called, so each printed page shows its own time.
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date())
        // JSONArray.put appends, so the order of these calls is the order the ops appear on the
        // page.
        val ops = JSONArray()
            .put(text(ctx.getString(R.string.app_name), "l", bold = true, align = "center"))
            .put(text(ctx.getString(R.string.test_title), "m", align = "center"))
            .put(text(date, "s", align = "center"))
            .put(JSONObject().put("op", "rule"))
            .put(
                JSONObject().put("op", "row")
                    .put("left", ctx.getString(R.string.test_left))
                    .put("right", ctx.getString(R.string.test_right))
                    .put("size", "m")
            )
            // Cyrillic and Latin diacritics.
            .put(text("Аа Ѓѓ Ќќ Љљ Њњ Џџ Жж Шш", "m", align = "left"))
            .put(text("Čč Šš Žž Ää Öö Üü ß €", "m", align = "left"))
            // Size ladder.
            .put(text("S M", "s", align = "left"))
            .put(text("L XL", "xl", bold = true, align = "right"))
            .put(JSONObject().put("op", "rule"))
            .put(JSONObject().put("op", "qr").put("data", "https://printshop.example").put("size", 200))
            .put(text(ctx.getString(R.string.test_footer), "s", align = "center"))
            .put(text("v1.0.5 (6) SDK 1.9.4", "s", align = "center"))
            .put(JSONObject().put("op", "feed").put("lines", 3))
        return JSONObject().put("v", 1).put("width", 384).put("ops", ops)
    }

    /**
     * The size strings are TextSize wire names; TextSize.parse maps any unknown name to its
     * default.
     */
    private fun text(
        text: String, size: String, bold: Boolean = false, align: String = "left",
    ) = JSONObject()
        .put("op", "text").put("text", text).put("size", size)
        .put("bold", bold).put("align", align)
}
