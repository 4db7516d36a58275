package com.pelbelia.counter

/**
 * Horizontal alignment, each side carrying the string form it is written as.
 */
enum class Align(val wire: String) {
    /**
     * parse matches these strings exactly and case-sensitively, so "Left" yields the default.
     */
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        /** Parse a wire value, falling back to [default] on null/unknown. */
        fun parse(value: String?, default: Align): Align =
            values().firstOrNull { it.wire == value } ?: default
    }
}
