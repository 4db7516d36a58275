package com.pelbelia.counter

/** Platform-specific support for asking the OS to pin a shop shortcut. */
interface ShortcutPort {
    fun supported(): Boolean

    /**
     * done is given one of the ShopShortcut result constants.
     */
    fun request(
        name: String,
        iconUrl: String,
        done: (String) -> Unit,
    )
}
