/*
 * Feeds installer statuses to InstallOutcome with a recording Ui and a fixed answer to whether
 * home is visible, and checks the calls each status produces.
 */
package com.pelbelia.counter

import org.junit.Assert.assertEquals
import org.junit.Test

class InstallOutcomeTest {
    private fun route(status: Int, confirm: String?, visible: Boolean): List<String> {
        val seen = ArrayList<String>()
        InstallOutcome({ visible }, object : InstallOutcome.Ui<String> {
            override fun showConfirmation(confirm: String) { seen += "show $confirm" }
            override fun notifyReady() { seen += "notify" }
            override fun keepForLater(confirm: String?) { seen += "keep $confirm" }
            override fun report(ok: Boolean, code: String?) { seen += "report $ok $code" }
        }).onStatus(status, confirm)
        return seen
    }

    @Test
    fun eachStatusGetsOneAnswer() {
        val pending = InstallOutcome.STATUS_PENDING_USER_ACTION
        assertEquals(listOf("report true null"), route(InstallOutcome.STATUS_SUCCESS, null, true))
        assertEquals(listOf("show c"), route(pending, "c", true))
        // Pending with home hidden keeps the confirmation, notifies and reports
        // needs_confirmation; pending without a confirmation intent keeps null and reports the
        // same; any other status, here 3, reports install_3.
        assertEquals(listOf("keep c", "notify", "report false needs_confirmation"), route(pending, "c", false))
        assertEquals(listOf("keep null", "report false needs_confirmation"), route(pending, null, true))
        assertEquals(listOf("report false install_3"), route(3, "c", false))
    }
}
