package com.pelbelia.counter

/**
 * Static device and app information.
 */
data class AppInfo(
    val app: String,
    val appCode: Int,
    val sdk: String,
    val model: String,
)
