package com.pelbelia.counter

/** Fallback that reports pinned shortcuts as unsupported. */
object NoShortcut : ShortcutPort {
    override fun supported(): Boolean = false

    /**
     * Reports synchronously, on the caller's thread.
     */
    override fun request(name: String, iconUrl: String, done: (String) -> Unit) {
        done(ShopShortcut.UNSUPPORTED)
    }
}
