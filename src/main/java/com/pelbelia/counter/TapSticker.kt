package com.pelbelia.counter

import java.io.ByteArrayOutputStream

/**
 * Holds the NDEF file for the one emulation session currently running (the
 * "live sticker").
 *
 * Only the latest offer is live: every new offer or stop replaces it.
 */
object TapSticker {

    /** One emulation session = one scannable sticker. */
    class Live(
        val id: String,
        val file: ByteArray,
    ) {
        /** True once this sticker's file has been read. Only ever touched while
         *  holding [lock]. */
        var read: Boolean = false
    }

    interface Listener {
        /** A live sticker's file was just read for the first time. */
        fun read(id: String)

        /** A session ended (replaced or stopped); that sticker is gone. */
        fun stopped(id: String)
    }

    /** Notified of first reads and ended sessions. Called while holding [lock]. */
    @Volatile
    var listener: Listener? = null

    /**
     * Guards live and every Live.read; listener callbacks run inside it, on the caller's thread.
     */
    private val lock = Any()
    private var live: Live? = null

    /**
     * Make [id]'s [url] the one scannable sticker. Replaces any previous one.
     * Returns false only if the URL can't be encoded as an NDEF file of at most
     * [MAX_FILE] bytes.
     */
    fun offer(id: String, url: String): Boolean {
        // Encoding runs outside the lock; a URL that fails to encode returns false and leaves the
        // current sticker live and unnotified.
        val file = ndefFile(url) ?: return false
        synchronized(lock) {
            val replaced = live
            // A new Live is created even for the same id, so re-offering resets read to false and
            // a later read notifies again.
            live = Live(id, file)
            // Re-offering the SAME id keeps it live: no listener notification.
            if (replaced != null && replaced.id == id) return true
            // A different id replaced it — that session's sticker is gone.
            replaced?.let { listener?.stopped(it.id) }
        }
        return true
    }

    /** Stop the live sticker, or only [id]'s when [id] is given. No-op (and no
     *  notification) when nothing matching is live. */
    fun stop(id: String?) {
        synchronized(lock) {
            val current = live ?: return
            if (id != null && current.id != id) return
            live = null
            listener?.stopped(current.id)
        }
    }

    /** Stop [id]'s sticker only if it is live and has already been read. */
    fun stopRead(id: String) {
        synchronized(lock) {
            val current = live ?: return
            if (current.id != id || !current.read) return
            live = null
            listener?.stopped(current.id)
        }
    }

    /** The live sticker, if any. */
    fun current(): Live? = synchronized(lock) { live }

    /** Record that [held]'s file was read. Notifies only on the first read of
     *  the LIVE sticker — later reads are ignored, as is a stale session's read. */
    fun markRead(held: Live) {
        synchronized(lock) {
            // Identity, not id: after a same-id re-offer, reads of the previous Live instance are
            // ignored.
            if (live !== held || held.read) return
            held.read = true
            listener?.read(held.id)
        }
    }

    /**
     * A type-4 NDEF **file**: `NLEN(2) ‖ NDEF message`, the message being a single
     * short URI record (`D1 01 <len> 'U' <idcode> …`).
     */
    fun ndefFile(url: String): ByteArray? {
        // Abbreviate the scheme (NFC Forum URI identifier codes). Only the two
        // common prefixes are special-cased; anything else is carried whole with
        // identifier 0x00.
        val (code, rest) = when {
            url.startsWith("https://") -> 0x04 to url.substring(8)
            url.startsWith("http://") -> 0x03 to url.substring(7)
            else -> 0 to url
        }
        val body = rest.toByteArray(Charsets.UTF_8)
        // The short-record payload length is one byte, and the whole file
        // (NLEN + record header + identifier + body) must fit MAX_FILE.
        if (1 + body.size > 0xFF || 7 + body.size > MAX_FILE) return null

        // The file is 7 + body bytes, so the check above allows a body of at most 248 bytes (a
        // 255-byte file).
        val tlv = ByteArrayOutputStream()
        tlv.write(0xD1)                       // MB|ME|SR, WKT — short record
        tlv.write(0x01)                       // type length 1
        // Counts the identifier byte plus the body; the size check keeps it within one byte.
        tlv.write(1 + body.size)              // payload length
        tlv.write('U'.code)                   // type: URI record
        tlv.write(code)
        tlv.write(body)
        val tlvBytes = tlv.toByteArray()

        val file = ByteArray(2 + tlvBytes.size)
        // NLEN is big-endian; the high byte is always 0 because the record is at most 253 bytes.
        file[0] = (tlvBytes.size shr 8).toByte()
        file[1] = tlvBytes.size.toByte()
        System.arraycopy(tlvBytes, 0, file, 2, tlvBytes.size)
        return file
    }

    /** The largest NDEF file, in bytes, that ndefFile makes. */
    const val MAX_FILE = 0xFF
}
