/*
 * Bundles an APK file with its version code, version name and sha256 string.
 */
package com.pelbelia.counter

import java.io.File

data class ReadyApk(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val file: File,
)
