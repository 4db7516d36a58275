package com.pelbelia.counter

/**
 * The NFC adapter as the shop can see it, and whether this app is the default service for the tag.
 *
 * [NONE]: no adapter or no card emulation. [OFF]: adapter disabled. [CONFLICT]: another service
 * is the default for the AID.
 */
enum class NfcState(val wire: String) {
    /**
     * The wire strings are what CounterProtocol sends in its "nfc" fields, so renaming one changes
     * the protocol.
     */
    ON("on"), OFF("off"), NONE("none"), CONFLICT("conflict")
}
