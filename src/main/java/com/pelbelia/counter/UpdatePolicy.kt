package com.pelbelia.counter

import java.time.Duration
import java.time.LocalDateTime

/**
 * In-app updater policy — weighs the cost of an install interruption against
 * deploy latency.
 *
 * Pure — no network or system APIs, only the facts as inputs. Only the install is
 * interrupting; the staging download is not gated here.
 */
object UpdatePolicy {

    /** Night window (local) — the only regular time slot for the automatic night job. */
    const val START_HOUR = 2
    /**
     * The hour END_HOUR itself is outside the window, so the window covers 02:00 to 04:59.
     */
    const val END_HOUR = 5 // exclusive

    /** Minute past [START_HOUR] the night job aims for. */
    private const val AIM_MINUTE = 5

    /** Automatic install within this slot, no matter what triggers. */
    fun inNightWindow(hour: Int): Boolean = hour in START_HOUR until END_HOUR

    /** Extra time the night job may run after its earliest start. */
    val NIGHT_SLACK: Duration = Duration.ofMinutes(150)

    /** Delay until the next night scheduling: zero if *now* is already in the
     *  night window, otherwise until the next time the night opens (today if still
     *  ahead, else tomorrow). */
    fun delayToWindow(now: LocalDateTime): Duration {
        // Inside the window the delay is zero even before AIM_MINUTE, so 02:01 schedules at once.
        if (inNightWindow(now.hour)) return Duration.ZERO
        val open = now.toLocalDate().atTime(START_HOUR, AIM_MINUTE)
        // Example: at 23:00 the next open is 02:05 tomorrow (3 h 05 min); at 01:30 it is 02:05
        // today (35 min); at 05:10 it is tomorrow.
        val nextOpen = if (now.isBefore(open)) open else open.plusDays(1)
        return Duration.between(now, nextOpen)
    }

    /**
     * May a staged update be installed right now?
     *
     * - **Night window**: always — the regular install slot.
     * - **Outside the night**: only when ALL of these are met:
     *     1. the trigger is a foreground one,
     *     2. the home activity is in front,
     *     3. the till activity is **NOT** in front.
     *
     * @param trigger         how the process came to the front — see [Trigger]
     * @param hour            Local hour, 0..23 (the night window is evaluated on the local time line)
     * @param homeInFront     home activity in the lead
     * @param tillInFront     Till activity in the lead
     */
    fun allowsInstall(
        trigger: Trigger,
        hour: Int,
        homeInFront: Boolean,
        tillInFront: Boolean,
    ): Boolean {
        // The night window overrides every foreground condition, including a till activity in
        // front.
        if (inNightWindow(hour)) return true
        return trigger.foreground && homeInFront && !tillInFront
    }

    /** Remote versionCode > our own? */
    fun isNewer(remoteCode: Int, ourCode: Int): Boolean = remoteCode > ourCode
}
