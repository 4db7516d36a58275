package com.pelbelia.counter

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log

/** Host card emulation of an NFC Forum Type 4 tag that serves the NDEF file
 *  of the current sticker. */
class StickerService : HostApduService() {
    
    /** Sticker taken on the last SELECT by AID. */
    private var session: TapSticker.Live? = null
    /** File chosen by SELECT EF, read by READ BINARY. */
    private var selectedFile: ByteArray? = null
    
    override fun processCommandApdu(apdu: ByteArray?, extras: Bundle?): ByteArray {
        apdu ?: return UNKNOWN
        if (apdu.size < 4) return UNKNOWN
        val ins = apdu[1].toInt() and 0xFF
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        
        // SELECT by AID: takes the current sticker, if there is one.
        if (ins == 0xA4 && p1 == 0x04) {
            val lc = if (apdu.size > 4) apdu[4].toInt() and 0xFF else 0
            val aid = if (apdu.size >= 5 + lc) apdu.copyOfRange(5, 5 + lc) else ByteArray(0)
            session = null; selectedFile = null
            if (!aid.contentEquals(NDEF_AID)) return NOT_FOUND
            val live = TapSticker.current() ?: return NOT_FOUND
            session = live
            Log.i(TAG, "selected id="+live.id)
            return OK
        }
        
        val snap = session ?: return NOT_FOUND
        
        // SELECT EF (NFC Forum T4T).
        if (ins == 0xA4 && p1 == 0x00) {
            if (apdu.size < 7) return NOT_FOUND
            val fid = (apdu[5].toInt() and 0xFF shl 8) or (apdu[6].toInt() and 0xFF)
            selectedFile = when (fid) {
                0xE103 -> CC
                0xE104 -> snap.file
                else -> return NOT_FOUND
            }
            return OK
        }
        
        // READ BINARY(P1P2 offset, Le).
        if (ins == 0xB0) {
            val file = selectedFile ?: return NO_FILE
            val offset = (p1 shl 8) or p2
            if (offset > file.size) return BAD_OFFSET
            val le = if (apdu.size > 4) apdu[4].toInt() and 0xFF else 256
            val n = minOf(if (le == 0) 256 else le, MLE, file.size - offset)
            val chunk = file.copyOfRange(offset, offset + n)
            // Serving the end of the NDEF file marks the sticker as read.
            if (file === snap.file && offset + n >= file.size) TapSticker.markRead(snap)
            return chunk + OK
        }
        return UNKNOWN
    }
    
    override fun onDeactivated(reason: Int) { session = null; selectedFile = null }
    
    private companion object {
        const val TAG = "StickerService"
        val NDEF_AID = NfcStatus.AID.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Largest chunk returned by one READ BINARY.
        const val MLE = 59
        
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())      // file/application not found
        val NO_FILE = byteArrayOf(0x69, 0x86.toByte())        // command not allowed: no selected file
        val BAD_OFFSET = byteArrayOf(0x6B, 0x00)              // wrong P1P2
        val UNKNOWN = byteArrayOf(0x6D, 0x00)                 // instruction not supported
    
        // Capability container (E103): CCLEN 15, mapping version 2.0, MLe, MLc, then the NDEF file
        // control TLV: file E104, maximum size MAX_FILE, read granted, write denied.
        val CC: ByteArray = byteArrayOf(
            0x00, 0x0F, 0x20, 0x00, MLE.toByte(), 0x00, 0x34,
            0x04, 0x06, 0xE1.toByte(), 0x04, 0x00, TapSticker.MAX_FILE.toByte(), 0x00, 0xFF.toByte(),
        )
    }
}
