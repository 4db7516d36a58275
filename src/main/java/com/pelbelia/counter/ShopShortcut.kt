/*
 * Holds the result strings given to shortcut callbacks and checks untyped input for the name and
 * icon URL.
 */
package com.pelbelia.counter

object ShopShortcut {
    const val REQUESTED = "requested"
    const val UNSUPPORTED = "unsupported"
    const val BAD = "bad_request"
    const val FAILED = "failed"

    const val MAX_NAME = 40

    fun name(raw: Any?): String? {
        // A non-string gives null, and whitespace runs collapse, so "  My   Shop " becomes "My
        // Shop".
        val value = (raw as? String)?.trim()?.replace(Regex("\\s+"), " ") ?: return null
        return value.takeIf { it.isNotEmpty() && it.length <= MAX_NAME }
    }

    /** Accepts only PNG till icons under the given origin and rejects other origins. */
    fun iconUrl(raw: Any?, origin: String): String? {
        val value = raw as? String ?: return null
        val safe =
            Regex("""^${Regex.escape(origin)}/till/[A-Za-z0-9-]{1,120}/icon-(192|512)\.png(\?v=[A-Za-z0-9]{1,64})?$""")
        return value.takeIf { it.matches(safe) }
    }
}
