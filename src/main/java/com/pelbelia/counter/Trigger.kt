package com.pelbelia.counter

/** What started a print. */
enum class Trigger(
    /** Whether this trigger runs in the foreground. */
    val foreground: Boolean,
) {
    /**
     * STARTUP and USER run in the foreground; BACKGROUND and NIGHT do not.
     */
    STARTUP(true),
    USER(true),
    BACKGROUND(false),
    NIGHT(false),
}
