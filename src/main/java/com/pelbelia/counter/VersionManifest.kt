package com.pelbelia.counter

import org.json.JSONObject

/**
 * The remote version source: versionCode, versionName, download URL and
 * SHA-256 hash of the APK. The download URL must lie under the expected origin.
 */
data class VersionManifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    /** Optional minimum Chrome version the artifact requires. */
    val minChrome: Int?,
) {
    /** Only the version and the Chrome barrier of a manifest. */
    data class Head(val versionCode: Int, val minChrome: Int?)

    companion object {
        /**
         * Only lowercase digits are allowed; parse lowercases the hash before matching.
         */
        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /** Reads only `versionCode` and `minChrome`; null if malformed. */
        fun head(text: String): Head? = try {
            val o = JSONObject(text)
            Head(
                versionCode = o.getInt("versionCode"),
                minChrome = if (o.has("minChrome")) o.optInt("minChrome") else null,
            )
        } catch (e: Exception) {
            null
        }

        /** `null` = manifest not usable (malformed, URL outside [origin], wrong hash shape). */
        fun parse(text: String, origin: String = "https://counter-updates.example"): VersionManifest? {
            return try {
                val o = JSONObject(text)
                val versionCode = o.getInt("versionCode")
                val url = o.getString("url")
                // Trimming and lowercasing let an uppercase or padded hash pass HEX64.
                val sha256 = o.getString("sha256").trim().lowercase()
                // The appended slash makes the origin end at a path boundary, so a host that only
                // starts with the origin text fails.
                val sameHost = url.startsWith(origin.trimEnd('/') + "/")
                if (versionCode <= 0 || !sameHost || !HEX64.matches(sha256)) null
                else VersionManifest(
                    versionCode = versionCode,
                    versionName = o.optString("versionName", versionCode.toString()),
                    url = url,
                    sha256 = sha256,
                    minChrome = if (o.has("minChrome")) o.optInt("minChrome") else null,
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
