package com.pelbelia.counter

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Caller check for the PostMessage service binding: only the installed
 * Chrome is accepted.
 */
object CallerCheck {

    /** Play Store package name. */
    const val PLAY_STORE = "com.android.vending"

    /**
     * @param callingUid `Binder.getCallingUid()` of the incoming IPC.
     * @param chrome what is installed as `com.android.chrome`, or null when it isn't.
     *
     * The caller must be the installed Chrome, and that package must either be
     * a (possibly updated) system app or have been installed by the Play Store.
     */
    fun isAllowed(callingUid: Int, chrome: Installed?): Boolean {
        // Without Chrome installed, no caller passes.
        if (chrome == null) return false
        // A uid match alone is not enough; the install source test below must also pass.
        if (callingUid != chrome.uid) return false
        // Infix `and` binds tighter than `!=`, so the flag mask is tested first. A preinstalled
        // Chrome updated from the store carries FLAG_UPDATED_SYSTEM_APP.
        return chrome.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
            chrome.installer == PLAY_STORE
    }

    /** What the PackageManager reports installed as Chrome. */
    data class Installed(val uid: Int, val flags: Int, val installer: String? = null)

    /** @return null when Chrome is not installed. */
    fun installedChrome(pm: PackageManager): Installed? =
        try {
            val info = pm.getApplicationInfo("com.android.chrome", 0)
            Installed(info.uid, info.flags, installerOf(pm))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    private fun installerOf(pm: PackageManager): String? {
        return try {
            // getInstallSourceInfo exists from API 30 (R); older releases only have the deprecated
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                pm.getInstallSourceInfo("com.android.chrome").installingPackageName
            else @Suppress("DEPRECATION") pm.getInstallerPackageName("com.android.chrome")
        } catch (e: Exception) {
            // An unreadable installer counts as none, so only the system flags can admit the
            // caller.
            null
        }
    }
}
