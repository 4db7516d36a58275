package com.pelbelia.counter

import android.util.Log
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * The web text protocol: parse a message, run the work on [printerThread], and hand the answer
 * back through [send]. Every print is acked first, executed on [printerThread], and its result
 * sent back. A job with a few unknown ops still prints, minus those ops.
 *
 * 1. IDEMPOTENCY. A print id that already printed successfully is not printed again unless the
 *    message carries "reprint"; the skip is answered as a successful result marked "dup".
 * 2. PAPER. Every outcome reports the printer state it ends in.
 * 3. NFC. The same channel that carries printer state carries tag state: pushed when [poll] sees
 *    it change and answered to a status request.
 */
class CounterProtocol(
    private val printer: PrinterDevice,
    private val printerThread: Executor,
    private val info: AppInfo,
    private val updateStatus: () -> String = { "none" },
    private val tap: TapPort = NoTap,
    private val slipPrefix: String = "https://counter-app.example/s/",
    private val send: (json: String) -> Unit,
) {
    // Written and read on the printer thread only.
    private var lastState: PrinterState = PrinterState.UNKNOWN

    // The same rule, for the tag: null until the first hello or status answer, so the first real
    // reading establishes the baseline instead of firing as a change.
    private var lastNfc: NfcState? = null

    // Ids already printed this session, bounded so the set cannot grow without limit.
    private val printed = LinkedHashSet<String>()

    // Runs on the caller's thread. Parsing and id checks happen here, and device work is posted to
    // printerThread. Malformed JSON and requests without a usable id get no answer at all.
    fun onMessage(message: String) {
        val msg = try {
            JSONObject(message)
        } catch (e: Exception) {
            Log.w(TAG, "ignored a message that is not JSON")
            return
        }
        // optString gives "" when "type" is absent, so such a message falls to the else branch.
        when (msg.optString("type")) {
            "hello"  -> sendHello()
            "status" -> requestId(msg)?.let { status(it) }
            "print"  -> requestId(msg)?.let { print(it, msg) }
            "tap"    -> requestId(msg)?.let { offerTap(it, msg) }
            "tap-stop" -> requestId(msg)?.let { tap.stop(it) }
            // Unknown types are dropped quietly.
            else -> Log.i(TAG, "ignored message type")
        }
    }

    /** Status changed on its own (tray closed, paper out): push one unsolicited message. */
    fun poll() = printerThread.execute {
        val before = lastState
        val now = observe(printer.status())
        // UNKNOWN is never pushed, but observe still stores it. After an UNKNOWN reading, the next
        // known state is pushed even if it equals the state before.
        if (now != before && now != PrinterState.UNKNOWN) {
            send(
                JSONObject()
                    .put("type", "printer")
                    .put("printer", now.wire)
                    .toString()
            )
        }
        // The same edge, for the tag.
        val nfcNow = tap.nfc()
        // While lastNfc is null nothing is pushed, so the first poll only sets the baseline.
        lastNfc?.let { before ->
            if (nfcNow != before) send(JSONObject().put("type", "nfc").put("nfc", nfcNow.wire).toString())
        }
        lastNfc = nfcNow
    }

    fun sendHello() = printerThread.execute {
        val printerNow = observe(printer.status())
        val nfcNow = tap.nfc()
        // Resetting the baseline here keeps the next poll from pushing again what this hello
        // already carried.
        lastNfc = nfcNow
        send(
            JSONObject()
                .put("type", "hello")
                .put("app", info.app)
                .put("appCode", info.appCode)
                .put("sdk", info.sdk)
                .put("model", info.model)
                .put("printer", printerNow.wire)
                .put("update", updateStatus())
                .put("tap", true)
                .put("nfc", nfcNow.wire)
                .toString()
        )
    }

    private fun status(id: String) = printerThread.execute {
        val now = observe(printer.status())
        val nfcNow = tap.nfc()
        lastNfc = nfcNow
        send(
            JSONObject()
                .put("type", "status")
                .put("id", id)
                .put("printer", now.wire)
                .put("nfc", nfcNow.wire)
                .toString()
        )
    }

    private fun print(id: String, msg: JSONObject) {
        // Acked before the job runs on the printer thread.
        send(JSONObject().put("type", "ack").put("id", id).toString())
        // Both are read before posting, so the task captures only these two values and the id.
        val reprint = msg.optBoolean("reprint", false)
        val ops = msg.optJSONObject("job")
        printerThread.execute {
            // This check and remember run on the printer thread with the print itself.
            if (!reprint && id in printed) {
                // A redelivery, not a new job: no device call, no paper, still a clean answer.
                Log.i(TAG, "print id=$id dup")
                // A dup reports the last stored state, not a fresh status read.
                sendResult(id, PrintOutcome(true, lastState, null), dup = true)
                return@execute
            }
            val job = try {
                JobParser.parse(ops)
            } catch (e: BadJobException) {
                // No device call: report the last known printer state.
                Log.w(TAG, "print id=$id bad_job")
                // The id is not remembered, so the same id with a corrected job can still print.
                sendResult(id, PrintOutcome(false, lastState, ERR_BAD_JOB), dup = false)
                return@execute
            }
            val outcome = printer.print(job)
            // Storing the print's final state keeps the next poll from pushing it again.
            observe(outcome.printer)
            // Remember only a print that actually completed: a failed one is worth retrying.
            if (outcome.ok) remember(id)
            Log.i(
                TAG,
                "print id=$id reprint=$reprint ok=${outcome.ok} error=${outcome.error} " +
                    "skipped=${job.skipped}",
            )
            sendResult(id, outcome, dup = false)
        }
    }

    // Answers "error" or "live" synchronously; later states come from [tapRead] and [tapStopped].
    private fun offerTap(id: String, msg: JSONObject) {
        // Only links under the slip prefix are written to the tag.
        val url = msg.optString("url")
        // The link is checked before the NFC state, so a bad link reads bad_link even on a device
        // without NFC.
        val error = when {
            !url.startsWith(slipPrefix) || url.length > MAX_LINK_LENGTH -> ERR_BAD_LINK
            else -> when (tap.nfc()) {
                NfcState.NONE -> ERR_NO_NFC
                NfcState.OFF -> ERR_NFC_OFF
                // CONFLICT does not block: the offer goes ahead even when another service is the
                // default.
                NfcState.ON, NfcState.CONFLICT -> null
            }
        }
        if (error != null) {
            Log.i(TAG, "tap id=$id error=$error")
            sendTap(id, "error", error)
            return
        }
        // With NoTap this is never reached, because nfc() reads NONE and the check above answers
        // no_nfc first.
        if (!tap.offer(id, url)) {
            Log.i(TAG, "tap id=$id error=$ERR_BAD_LINK too long for the tag")
            sendTap(id, "error", ERR_BAD_LINK)
            return
        }
        Log.i(TAG, "tap id=$id live")
        sendTap(id, "live", null)
    }

    /** Customer scanned the sticker. */
    fun tapRead(id: String) = sendTap(id, "read", null)

    /** The tap ended without a read. */
    fun tapStopped(id: String) = sendTap(id, "stopped", null)

    private fun sendTap(id: String, state: String, error: String?) {
        val out = JSONObject().put("type", "tap").put("id", id).put("state", state)
        // Here the key is left out when there is no error, while sendResult sends an explicit
        // null.
        if (error != null) out.put("error", error)
        send(out.toString())
    }

    // "error" is always present. JSONObject.put with a null value removes the key, hence
    // JSONObject.NULL.
    private fun sendResult(id: String, outcome: PrintOutcome, dup: Boolean) = send(
        JSONObject()
            .put("type", "result")
            .put("id", id)
            .put("ok", outcome.ok)
            .put("printer", outcome.printer.wire)
            .put("error", outcome.error ?: JSONObject.NULL)
            .put("dup", dup)
            .toString()
    )

    /** Called only after a successful print, on the printer thread. */
    private fun remember(id: String) {
        // LinkedHashSet keeps first-insertion order, and adding an existing element does not move
        // it. Removing first puts a re-remembered id last, so it is evicted last.
        printed.remove(id)
        printed.add(id)
        // Oldest first: remembering the 51st distinct id drops the earliest one.
        while (printed.size > REMEMBERED_IDS) printed.remove(printed.first())
    }

    /** Returns the state so the reporting paths send exactly what was just observed. */
    private fun observe(state: PrinterState): PrinterState {
        lastState = state
        return state
    }

    // Only a JSON string counts. A numeric id such as 7 is rejected, as are "" and ids over 200
    // characters.
    private fun requestId(msg: JSONObject): String? =
        (msg.opt("id") as? String)?.takeIf { it.isNotEmpty() && it.length <= MAX_ID_LENGTH }
            ?: run {
                Log.w(TAG, "ignored a request without a usable id")
                null
            }

    companion object {
        const val ERR_BAD_JOB = "bad_job"
        const val ERR_BAD_LINK = "bad_link"
        const val ERR_NO_NFC = "no_nfc"
        const val ERR_NFC_OFF = "nfc_off"

        private const val TAG = "CounterProtocol"
        /**
         * Once 50 newer ids have printed, an old id prints again without "reprint".
         */
        const val REMEMBERED_IDS = 50

        const val MAX_ID_LENGTH = 200
        const val MAX_LINK_LENGTH = 512
    }
}
