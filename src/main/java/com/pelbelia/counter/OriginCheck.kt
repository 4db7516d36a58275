package com.pelbelia.counter

/** Sender check for postMessage. A known origin must equal [expected]
 *  (case-insensitive, surrounding whitespace of the origin and a trailing
 *  slash ignored); without
 *  an origin the decision falls back to whether the channel is open. */
object OriginCheck {
    const val EXTRA = "androidx.browser.customtabs.POST_MESSAGE_ORIGIN"
    
    fun isAllowed(origin: String?, channelOpen: Boolean, expected: String = "https://shop.example"): Boolean {
        if (origin == null) return channelOpen
        return origin.trim().trimEnd('/').lowercase() == expected.trimEnd('/').lowercase()
    }
}
