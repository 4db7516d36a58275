package com.pelbelia.counter

/**
 * Port for offering a sticker over NFC tap: [offer] publishes [url] under [id], [stop] withdraws it.
 */
interface TapPort {
    fun nfc(): NfcState
    fun offer(id: String, url: String): Boolean
    fun stop(id: String)
}
