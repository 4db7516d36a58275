package com.pelbelia.counter

/**
 * The port with nothing in it: every field reads NONE and every offer is refused.
 * [CounterProtocol] defaults to it.
 */
object NoTap : TapPort {
    /**
     * Always refused. stop does nothing, and nfc() reads NONE.
     */
    override fun offer(id: String, url: String): Boolean = false
    override fun stop(id: String) {}
    override fun nfc(): NfcState = NfcState.NONE
}
