/*
 * Checks the update rules: the night window, the delay until it, and when an install may start.
 */
package com.pelbelia.counter

import java.time.Duration
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    @Test
    fun nightWindowRunsFromTwoToBeforeFive() {
        assertEquals(listOf(2, 3, 4), (0..23).filter(UpdatePolicy::inNightWindow))
        val day = LocalDateTime.of(2026, 12, 17, 0, 0)
        // The delays all aim at 02:05: 23:00 waits 185 minutes, 01:30 waits 35, 02:01 is in the
        // window and waits nothing, and 05:10 waits until 02:05 the next day, 20 hours 55 minutes.
        assertEquals(Duration.ofMinutes(185), UpdatePolicy.delayToWindow(day.withHour(23)))
        assertEquals(Duration.ofMinutes(35), UpdatePolicy.delayToWindow(day.withHour(1).withMinute(30)))
        assertEquals(Duration.ZERO, UpdatePolicy.delayToWindow(day.withHour(2).withMinute(1)))
        assertEquals(Duration.ofMinutes(20 * 60 + 55), UpdatePolicy.delayToWindow(day.withHour(5).withMinute(10)))
    }

    @Test
    fun installsOutsideTheNightOnlyFromTheForegroundWithHomeInFrontAndNoTill() {
        // A background install at hour 3 goes ahead even with the till in front; at hour 12 only a
        // user-started one with home in front and no till is allowed, and a user install at hour 5
        // with the till in front is refused.
        assertTrue(UpdatePolicy.allowsInstall(Trigger.BACKGROUND, 3, homeInFront = false, tillInFront = true))
        assertTrue(UpdatePolicy.allowsInstall(Trigger.USER, 12, homeInFront = true, tillInFront = false))
        assertFalse(UpdatePolicy.allowsInstall(Trigger.BACKGROUND, 12, homeInFront = true, tillInFront = false))
        assertFalse(UpdatePolicy.allowsInstall(Trigger.STARTUP, 12, homeInFront = false, tillInFront = false))
        assertFalse(UpdatePolicy.allowsInstall(Trigger.USER, 5, homeInFront = true, tillInFront = true))
    }
}
