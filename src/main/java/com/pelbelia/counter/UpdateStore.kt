package com.pelbelia.counter

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Updater storage - "nobackup" so that an OS backup does not bring back a
 * no-longer-existing APK. The meta file is the only authority: without a meta file, a stray
 * APK is not considered ready.
 */
class UpdateStore(private val ctx: Context, private val ourCode: Int = 6) {

    private val dir = File(ctx.noBackupFilesDir, "update")
    private val apk = File(dir, "ready.apk")
    private val meta = File(dir, "ready.json")

    /** Save location for a new download. */
    fun partFile(): File { dir.mkdirs(); return File(dir, "download.part") }

    /** Verified, not yet installed update; null if there is none, it is unreadable,
     *  or it is not newer than the own version. */
    fun ready(): ReadyApk? {
        if (!apk.isFile || !meta.isFile) return null
        return try {
            val m = JSONObject(meta.readText())
            val code = m.getInt("versionCode")
            // A stage that is not newer than ourCode counts as absent, and dropStale then removes
            // it.
            if (!UpdatePolicy.isNewer(code, ourCode)) return null
            ReadyApk(code, m.optString("versionName", code.toString()), m.getString("sha256"), apk)
        } catch (e: Exception) {
            // Corrupt JSON or a missing versionCode or sha256 is treated the same as no stage.
            null
        }
    }

    /**
     * Promote a hashed download: rename instead of copy, atomic meta write.
     * The order (delete old → APK → meta) means that even a tearing remains safe:
     * failed rename → we lose old ready (next check load again) — better than
     * a meta file, whose hash no longer belongs to the APK.
     */
    @Throws(IOException::class, JSONException::class)
    fun promote(part: File, m: VersionManifest): ReadyApk? {
        // Clearing first ensures an old meta file never describes the new APK, even if a later
        // step fails.
        clear()
        // renameTo signals failure by returning false; the part file stays behind until dropStale
        // deletes it.
        if (!part.renameTo(apk)) return null
        val tmp = File(dir, "ready.json.tmp")
        tmp.writeText(JSONObject()
            .put("versionCode", m.versionCode)
            .put("versionName", m.versionName)
            .put("sha256", m.sha256)
            .toString())
        // Without meta the APK would not count as ready anyway; clearing removes it so no orphan
        // remains.
        if (!tmp.renameTo(meta)) { clear(); return null }
        return ReadyApk(m.versionCode, m.versionName, m.sha256, apk)
    }

    /** Removes the staged APK and its meta file. */
    fun clear() {
        meta.delete()
        apk.delete()
    }

    /** Cleanup: leftovers from aborted downloads, staging remains
     *  without a valid meta, and an old APK file in the cache. */
    fun dropStale() {
        // This also clears a stage that ready() rejects as not newer, for example after it has
        // been installed.
        if ((apk.exists() || meta.exists()) && ready() == null) clear()
        File(dir, "download.part").delete()
        File(dir, "ready.json.tmp").delete()
        File(ctx.cacheDir, "update.apk").delete()
    }
}
