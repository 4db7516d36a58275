/*
 * Each recorder method stores the latest event of its kind as a Stamp of wall-clock millis and
 * text, bumps a counter, or appends to a short history. All of them work under one lock because
 * callers arrive on different threads, the binder thread among them. report reads Chrome's install
 * data outside that lock, then formats the stored state inside it, so a report never shows half of
 * an update. Nothing is cleared; state only changes by being overwritten.
 */
package com.pelbelia.counter

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostics of the Custom Tabs / PostMessage connection, kept in memory
 * for the process lifetime and rendered as text by [report].
 */
object CounterDiag {

    private const val TAG = "CounterDiag"

    /** Number of validation results kept. */
    private const val KEEP_VALIDATIONS = 5

    /**
     * An empty text means only the time is shown, as for navFinished; see show.
     */
    private data class Stamp(val at: Long, val text: String)

    /**
     * Each of these holds only the most recent event of its kind; null means it has not happened
     * yet in this process.
     */
    private var bound: Stamp? = null
    private var session: Stamp? = null
    private var navFinished: Stamp? = null
    private var request: Stamp? = null

    /** Newest last. */
    private val validations = ArrayDeque<Stamp>()

    private var channelReady: Stamp? = null
    private var hellosSent = 0
    private var lastHello: Stamp? = null
    private var fromPage = 0
    private var fromPageAccepted = 0
    private var lastFromPage: Stamp? = null
    private var rejected = 0
    private var lastRejected: Stamp? = null

    private val lock = Any()

    private fun now() = System.currentTimeMillis()
    private fun log(text: String) = Log.i(TAG, text)

    fun bind(ok: Boolean) = synchronized(lock) {
        bound = Stamp(now(), if (ok) "yes" else "no (bind failed)")
        log("custom tabs service bound=$ok")
    }

    /**
     * Overwrites both bound and session, so after a disconnect the report shows neither as
     * available until bind and sessionCreated run again.
     */
    fun disconnected() = synchronized(lock) {
        bound = Stamp(now(), "no (Chrome disconnected)")
        session = Stamp(now(), "no (Chrome disconnected)")
        log("Chrome disconnected")
    }

    fun sessionCreated(ok: Boolean) = synchronized(lock) {
        session = Stamp(now(), if (ok) "yes" else "no (newSession returned null)")
        log("session created=$ok")
    }

    fun navigationFinished() = synchronized(lock) {
        navFinished = Stamp(now(), "")
        log("NAVIGATION_FINISHED")
    }

    /**
     * Without a session the result is replaced, so requestedChannel(true, false) records "false
     * (no session)".
     */
    fun requestedChannel(result: Boolean, hasSession: Boolean) = synchronized(lock) {
        val text = if (hasSession) "$result" else "false (no session)"
        request = Stamp(now(), text)
        log("requestPostMessageChannel -> $text")
    }

    fun validation(relation: Int, origin: String, result: Boolean) = synchronized(lock) {
        validations.addLast(Stamp(now(), "relation=$relation origin=$origin result=$result"))
        // Trims from the oldest end: a sixth call makes the size 6, and one removeFirst brings it
        // back to 5.
        while (validations.size > KEEP_VALIDATIONS) validations.removeFirst()
        log("onRelationshipValidationResult relation=$relation origin=$origin result=$result")
    }

    fun channelReady() = synchronized(lock) {
        channelReady = Stamp(now(), "seen")
        log("onMessageChannelReady")
    }

    fun helloSent(postResult: Int) = synchronized(lock) {
        hellosSent++
        lastHello = Stamp(now(), "postMessage result=$postResult")
        log("hello sent #$hellosSent, postMessage result=$postResult")
    }

    /**
     * fromPage counts every message and fromPageAccepted only the accepted ones, so their
     * difference is the number refused by origin.
     */
    fun fromPage(accepted: Boolean) = synchronized(lock) {
        fromPage++
        if (accepted) fromPageAccepted++
        lastFromPage = Stamp(now(), if (accepted) "accepted" else "refused (origin)")
        log("message from page #$fromPage accepted=$accepted")
    }

    fun callerRejected(uid: Int, pkg: String?) = synchronized(lock) {
        rejected++
        lastRejected = Stamp(now(), "uid=$uid package=${pkg ?: "?"}")
        log("caller rejected #$rejected uid=$uid package=$pkg")
    }

    /** Multi-line snapshot of the recorded state. Takes [ctx] so it can read PackageManager itself. */
    fun report(ctx: Context): String {
        // PackageManager work happens before taking the lock, so recorders on other threads are
        // not held up by it.
        val pm = ctx.packageManager
        val chrome = CallerCheck.installedChrome(pm)
        val chromeLine = when (chrome) {
            null -> "Chrome com.android.chrome: not installed"
            else -> {
                val system = chrome.flags and ApplicationInfo.FLAG_SYSTEM != 0
                val updatedSystem = chrome.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                val version = TwaBridge.chromeVersionName(ctx) ?: "?"
                val installer = chrome.installer ?: "none"
                buildString {
                    append("Chrome com.android.chrome ").append(version)
                    append(" uid=").append(chrome.uid)
                    append("\n  system=").append(system)
                    append(" updatedSystem=").append(updatedSystem)
                    append(" installer=").append(installer)
                    // Passing Chrome's own uid makes the uid test pass, so this line reflects only
                    // the system-flag and installer part of the check.
                    append("\n  caller check accepts it: ").append(CallerCheck.isAllowed(chrome.uid, chrome))
                }
            }
        }
        // Everything below reads the shared fields under the lock, so each count and its
        // last-event stamp come from the same moment.
        return synchronized(lock) {
            buildString {
                append(chromeLine).append('\n')
                append("Service bound: ").append(show(bound)).append('\n')
                append("Session created: ").append(show(session)).append('\n')
                append("Last NAVIGATION_FINISHED: ").append(show(navFinished, none = "never")).append('\n')
                append("Last requestPostMessageChannel: ").append(show(request)).append('\n')
                if (validations.isEmpty()) {
                    append("Relationship validation: none yet").append('\n')
                } else {
                    append("Relationship validation:").append('\n')
                    for (v in validations) {
                        append("  ").append(time(v.at)).append(' ').append(v.text).append('\n')
                    }
                }
                append("onMessageChannelReady: ").append(show(channelReady, none = "not seen")).append('\n')
                append("Hello sent: ").append(hellosSent)
                    .append(lastHello?.let { ", last ${time(it.at)} ${it.text}" } ?: "").append('\n')
                append("Messages from page: ").append(fromPage)
                    .append(" (").append(fromPageAccepted).append(" accepted)")
                    .append(lastFromPage?.let { ", last ${time(it.at)} ${it.text}" } ?: "").append('\n')
                append("Callers rejected: ").append(rejected)
                    .append(lastRejected?.let { ", last ${time(it.at)} ${it.text}" } ?: "")
            }
        }
    }

    /**
     * Formats one stamp: null gives none ("no" by default), empty text gives the bare time, and
     * Stamp(t, "yes") gives "yes (14:05:09)".
     */
    private fun show(stamp: Stamp?, none: String = "no") = when {
        stamp == null -> none
        stamp.text.isEmpty() -> time(stamp.at)
        else -> "${stamp.text} (${time(stamp.at)})"
    }

    /**
     * Only hours, minutes and seconds in the device's default time zone. A new formatter per call
     * keeps SimpleDateFormat instances from being shared between threads.
     */
    private fun time(ms: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(ms))
}
