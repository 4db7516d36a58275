/*
 * Checks UpdateStore: promoting a finished download to the ready update, and dropping it once the
 * installed version code has caught up.
 */
package com.pelbelia.counter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateStoreTest {
    @Test
    fun promotedDownloadIsReadyUntilItIsNoLongerNewer() {
        val app = RuntimeEnvironment.getApplication()
        val store = UpdateStore(app)
        val part = store.partFile().apply { writeText("apk") }
        val ready = store.promote(part, VersionManifest(7, "1.0.6", "https://counter-updates.example/a.apk", "ab".repeat(32), null))
        assertEquals(ready, store.ready())
        assertFalse(part.exists())
        // A store built with ourCode 7 sees the version-7 download as no longer newer, so ready is
        // null and dropStale deletes its file; the first store then finds nothing either.
        val installed = UpdateStore(app, ourCode = 7)
        assertNull(installed.ready())
        installed.dropStale()
        assertFalse(ready!!.file.exists())
        assertNull(store.ready())
    }
}
