/*
 * Checks that VersionManifest.parse accepts a manifest only when its url lies under the origin,
 * its sha256 is 64 hex digits and its versionCode is above zero, and gives null otherwise; also
 * checks that head reads versionCode and minChrome.
 */
package com.pelbelia.counter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionManifestTest {
    private val hash = "ab".repeat(32)

    private fun manifest(url: String, sha256: String = hash, code: Int = 7) =
        """{"versionCode":$code,"versionName":"1.0.6","url":"$url","sha256":"$sha256"}"""

    @Test
    fun apkMustLieUnderTheOrigin() {
        assertEquals(7, VersionManifest.parse(manifest("https://counter-updates.example/a.apk"))?.versionCode)
        // A longer host that merely begins with the origin's host name is not under the origin.
        assertNull(VersionManifest.parse(manifest("https://counter-updates.example.other/a.apk")))
        assertNull(VersionManifest.parse(manifest("http://counter-updates.example/a.apk")))
        // When an origin is passed, plain http to localhost is accepted and the url comes back
        // unchanged.
        assertEquals(
            "http://localhost:8/a.apk",
            VersionManifest.parse(manifest("http://localhost:8/a.apk"), origin = "http://localhost:8/")?.url,
        )
    }

    @Test
    fun hashMustBe64HexDigitsAndVersionPositive() {
        val url = "https://counter-updates.example/a.apk"
        // Spaces are trimmed and the hex is lowercased, so the result equals hash.
        assertEquals(hash, VersionManifest.parse(manifest(url, " ${hash.uppercase()} "))?.sha256)
        assertNull(VersionManifest.parse(manifest(url, hash.drop(1))))
        assertNull(VersionManifest.parse(manifest(url, "zz" + hash.drop(2))))
        assertNull(VersionManifest.parse(manifest(url, code = 0)))
        assertEquals(VersionManifest.Head(7, 120), VersionManifest.head("""{"versionCode":7,"minChrome":120}"""))
        assertNull(VersionManifest.head("""{"versionName":"1.0.6"}"""))
    }
}
