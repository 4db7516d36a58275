package com.pelbelia.counter

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.util.Log

/** Reads the adapter state and whether [StickerService] is the default service for [AID]. */
object NfcStatus {

    /** The AID that [StickerService] must be the default service for. */
    const val AID = "D2760000850101"

    private const val TAG = "NfcStatus"

    fun read(ctx: Context): NfcState {
        // An exception from getDefaultAdapter is treated like having no adapter.
        val adapter = try { NfcAdapter.getDefaultAdapter(ctx) } catch (_: Exception) { null }
        if (adapter == null) return NfcState.NONE
        if (!adapter.isEnabled) return NfcState.OFF
        return try {
            val mine = ComponentName(ctx, StickerService::class.java)
            // ON only when this app's StickerService is the default for AID; any other default
            // reads CONFLICT.
            if (CardEmulation.getInstance(adapter).isDefaultServiceForAid(mine, AID)) NfcState.ON
            else NfcState.CONFLICT
        } catch (_: UnsupportedOperationException) {
            // Radio present but no card emulation support.
            NfcState.NONE
        } catch (e: Exception) {
            Log.w(TAG, "card emulation check failed: ${e.javaClass.simpleName}")
            // Other failures read ON because the adapter is present and enabled, so a failed check
            // does not block offers.
            NfcState.ON // the radio answered
        }
    }
}
