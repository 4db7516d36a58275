package com.pelbelia.counter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalTime
import java.util.concurrent.Executors

/**
 * Downloads, verifies and installs newer versions of this app itself.
 *
 * Nothing is installed unless the APK's SHA-256 matches the manifest and the
 * APK names this package, the expected version and the running build's signers.
 */
object Updater {

    private const val TAG = "Updater"
    /**
     * Upper bound on a downloaded APK: 100 × 1024 × 1024 bytes.
     */
    private const val MAX_APK_BYTES = 100L * 1024 * 1024

    // ── shared state ─────────────────────────────────────────────────────────

    @Volatile private var appContext: Context? = null

    /** Where the version manifest is fetched from, and the only origin its APK URL may name. */
    @Volatile var origin = "https://counter-updates.example"

    /**
     * Written only by prepare on the worker thread. Read from any thread through wireStatus.
     */
    @Volatile var downloading: Boolean = false
        private set

    /** The update state as reported to the server. */
    fun wireStatus(): String {
        if (downloading) return "downloading"
        val ctx = appContext ?: return "none"
        return when {
            UpdateStore(ctx).ready() != null -> "ready"
            else -> "none"
        }
    }

    fun attach(ctx: Context) {
        appContext = ctx.applicationContext
    }

    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    // Single worker so two triggers never download the same APK twice, and off
    // the caller's thread so the URLConnection work never lands on the main
    // thread. The daemon thread means this can never hold the process alive.
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "updater").apply { isDaemon = true }
    }
    /**
     * Both run callbacks are posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs one pass of the update flow.
     *
     * [progress] is called as `(message)` while downloading and installing;
     * both callbacks return on the main thread. Every outcome, including every
     * failure, is delivered through [done].
     */
    fun run(
        ctx: Context,
        trigger: Trigger,
        progress: (String) -> Unit,
        done: (UpdateResult) -> Unit,
    ) {
        val app = ctx.applicationContext
        appContext = app
        worker.execute {
            val result = try {
                // check runs on the worker thread. Progress messages are reposted to the main
                // thread.
                check(app, trigger) { msg -> main.post { progress(msg) } }
            } catch (e: Exception) {
                // Only the exception class is logged, never its message.
                Log.w(TAG, "update failed: ${e.javaClass.simpleName}")
                UpdateResult.Failed("error")
            }
            Log.i(TAG, "update pass $trigger -> ${result::class.java.simpleName}")
            main.post { done(result) }
        }
    }

    /** Drops stale staged updates, off the caller's thread. */
    fun cleanUp(ctx: Context) {
        val app = ctx.applicationContext
        appContext = app
        worker.execute { runCatching { UpdateStore(app).dropStale() } }
    }

    // ── the flow ─────────────────────────────────────────────────────────────

    private fun check(ctx: Context, trigger: Trigger, progress: (String) -> Unit): UpdateResult {
        val store = UpdateStore(ctx)
        store.dropStale()

        // A night trigger can only install an APK that is already staged.
        if (trigger == Trigger.NIGHT) {
            // The night pass never goes online; it only installs what is already here.
            val ready = store.ready() ?: return UpdateResult.UpToDate
            return installOrKeep(ctx, trigger, store, ready, progress)
        }

        val text = try {
            // The timestamp makes every URL distinct, so caches along the way cannot answer with
            // an older manifest.
            fetchText("$origin/counter-app/version.json?t=" + System.currentTimeMillis())
        } catch (e: IOException) {
            // Only network errors fall back to the staged APK. A manifest that cannot be parsed
            // fails without installing.
            val ready = store.ready() ?: return UpdateResult.Failed("offline")
            // No network is not a reason to refuse an update already sitting on disk.
            return installOrKeep(ctx, trigger, store, ready, progress)
        }

        // Only the head is parsed first, so the up-to-date case never needs the full manifest.
        val head = VersionManifest.head(text) ?: return UpdateResult.Failed("bad_manifest")
        // Recorded before the version comparison, so it updates even when no update is offered.
        lastMinChrome = head.minChrome
        // 6 is the version code of this build.
        if (!UpdatePolicy.isNewer(head.versionCode, 6)) {
            // At or past what the server offers: nothing to install, and
            // anything this app is itself carrying is stale too.
            store.clear()
            return UpdateResult.UpToDate
        }
        val m = VersionManifest.parse(text, origin) ?: return UpdateResult.Failed("bad_manifest")

        return when (val prepared = prepare(ctx, store, m, progress)) {
            is Prepared.Err -> UpdateResult.Failed(prepared.code)
            is Prepared.Ok -> installOrKeep(ctx, trigger, store, prepared.apk, progress)
        }
    }

    private sealed interface Prepared {
        data class Ok(val apk: ReadyApk) : Prepared
        data class Err(val code: String) : Prepared
    }

    /** Downloads, verifies and promotes — unless a verified copy is already here. */
    private fun prepare(
        ctx: Context,
        store: UpdateStore,
        m: VersionManifest,
        progress: (String) -> Unit,
    ): Prepared {
        // Resuming across launches means an update waiting by a window is not
        // fetched again.
        val cached = store.ready()
        // A staged copy is reused only when both its version and its hash match the manifest.
        // Otherwise a new download replaces the part file.
        if (cached != null && cached.versionCode == m.versionCode && cached.sha256 == m.sha256) {
            return Prepared.Ok(cached)
        }

        progress(ctx.getString(R.string.update_downloading, m.versionName))
        val part = store.partFile()
        // Set only around the download, so wireStatus reports "downloading" just for this stretch.
        // The finally resets it on every path, including the early returns.
        downloading = true
        return try {
            val got = download(m.url, part)
            // toHex yields lowercase hex, so the manifest's hash may be in either case.
            if (!got.equals(m.sha256, ignoreCase = true)) return fail(part, "checksum")
            verifyApk(ctx, part, m.versionCode)?.let { return fail(part, it) }
            val ready = store.promote(part, m) ?: return fail(part, "storage")
            Log.i(TAG, "update ${m.versionName} downloaded and checked")
            Prepared.Ok(ready)
        } catch (e: IOException) {
            fail(part, "download")
        } finally {
            downloading = false
        }
    }

    /**
     * The part file is removed on every failure, so a rejected download is never promoted later.
     */
    private fun fail(part: File, reason: String): Prepared {
        part.delete()
        Log.w(TAG, "update failed: $reason")
        return Prepared.Err(reason)
    }

    // ── install ──────────────────────────────────────────────────────────────

    /** Whether the policy lets an install happen right now. */
    private fun allowedNow(trigger: Trigger): Boolean =
        UpdatePolicy.allowsInstall(
            trigger,
            LocalTime.now().hour,
            HomeActivity.visible,
            TwaBridge.tillShown,
        )

    /** Builds the install outcome handler backed by the Android UI. */
    private fun outcome(ctx: Context): InstallOutcome<Intent> =
        InstallOutcome({ HomeActivity.visible }, AndroidInstallUi(ctx))

    private fun installOrKeep(
        ctx: Context,
        trigger: Trigger,
        store: UpdateStore,
        ready: ReadyApk,
        progress: (String) -> Unit,
    ): UpdateResult {
        // Not the moment: keep the download for later.
        if (!allowedNow(trigger)) return UpdateResult.Ready(ready.versionName)

        if (!canInstall(ctx)) {
            // Only the user can grant this; a foreground trigger reports it,
            // anything else hands it to the install UI.
            if (trigger.foreground) return UpdateResult.NeedsPermission(ready.versionName)
            // Without the permission and with no one looking at the screen, the install UI takes
            // over.
            outcome(ctx).onNeedsUser()
            return UpdateResult.NeedsUser(ready.versionName)
        }

        // Re-check at install time, not only at download time: the file on
        // disk may have changed in the meantime.
        val problem = try {
            // A read error while hashing counts as "storage". verifyApk codes pass through
            // unchanged.
            if (!sha256Of(ready.file).equals(ready.sha256, ignoreCase = true)) "checksum"
            else verifyApk(ctx, ready.file, ready.versionCode)
        } catch (_: IOException) {
            "storage"
        }
        if (problem != null) {
            // Any failed check discards the staged APK, so the next online pass downloads it
            // afresh.
            store.clear()
            Log.w(TAG, "kept update failed its check: $problem")
            return UpdateResult.Failed(problem)
        }

        progress(ctx.getString(R.string.update_installing, ready.versionName))
        return try {
            if (install(ctx, ready.file, trigger)) UpdateResult.Installing(ready.versionName)
            else UpdateResult.Ready(ready.versionName)
        } catch (e: Exception) {
            Log.w(TAG, "install failed: ${e.javaClass.simpleName}")
            UpdateResult.Failed("install")
        }
    }

    // ── network ──────────────────────────────────────────────────────────────

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        // A redirect returns its own non-200 code, so it ends the attempt below.
        c.instanceFollowRedirects = false
        c.setRequestProperty("Cache-Control", "no-cache")
        c.setRequestProperty("User-Agent", "CounterApp/1.0.5")
        // Redirects are not followed; like any other non-200 answer they end
        // the attempt.
        if (c.responseCode != HttpURLConnection.HTTP_OK) {
            c.disconnect()
            throw IOException("HTTP ${c.responseCode}")
        }
        return c
    }

    private fun fetchText(url: String): String {
        val c = open(url)
        return try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /** Streams the body to [dest], computing its SHA-256 on the way. */
    private fun download(url: String, dest: File): String {
        val c = open(url)
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            c.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The limit is checked before the chunk is written, so the part file never
                        // grows past 100 MiB (104,857,600 bytes). The IOException ends in
                        // "download", and the part file is deleted.
                        if (total > MAX_APK_BYTES) throw IOException("too large")
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            digest.digest().toHex()
        } finally {
            c.disconnect()
        }
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().toHex()
    }

    // ── verification ─────────────────────────────────────────────────────────

    /**
     * Asks the system's parser about the file: it must name this package,
     * report the expected version, and be signed by the same signer set as the
     * running build. Returns the failure code, or null if the file passes.
     */
    private fun verifyApk(ctx: Context, apk: File, expectedCode: Int): String? {
        val pm = ctx.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // Before API 28, only the older signature flag exists.
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        @Suppress("DEPRECATION")
        val info = pm.getPackageArchiveInfo(apk.path, flags)
            ?: return "package"

        if (info.packageName != ctx.packageName) return "package"
        // On API 28+ the long code includes the major version in its upper 32 bits, so major 1
        // with code 6 reads as 4294967302 and does not equal 6.
        if (versionCodeOf(info) != expectedCode.toLong()) return "version"

        val installed = pm.getPackageInfo(ctx.packageName, flags)
        val gotSigners = signerDigests(info)
        val haveSigners = signerDigests(installed)
        // Signers are compared as sets, so order does not matter, but one extra or one missing
        // signer fails. An empty set is rejected even when the installed set is also empty.
        if (gotSigners.isEmpty() || gotSigners != haveSigners) return "signature"

        return null
    }

    @Suppress("DEPRECATION")
    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signerDigests(info: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            info.signatures ?: emptyArray()
        }
        // Each signer is identified by the SHA-256 of its encoded certificate. The set merges
        // duplicates.
        return sigs.map { sig -> MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).toHex() }
            .toSet()
    }

    // ── install ──────────────────────────────────────────────────────────────

    /**
     * Hands the APK to the system installer and commits the session.
     *
     * Returns `false` if installing is no longer allowed once the session has
     * been written; the session is abandoned then instead of committed.
     */
    private fun install(ctx: Context, apk: File, trigger: Trigger): Boolean {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Asks to install without a prompt on API 31+. Whether a prompt is skipped is
                // still up to the system.
                setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                )
            }
        }
        val sessionId = pi.createSession(params)
        val session = pi.openSession(sessionId)
        try {
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before the session can be committed.
                session.fsync(out)
            }
            // Re-checked here, with the session fully written, since the
            // moment may have passed while it was being written.
            if (!allowedNow(trigger)) {
                session.abandon()
                Log.i(TAG, "install session $sessionId abandoned")
                return false
            }
            val intent = Intent(ctx, InstallResultReceiver::class.java)
            // Using sessionId as the request code gives each session its own PendingIntent. On API
            // 31+ it must be mutable because the installer adds status extras to it.
            val pending = PendingIntent.getBroadcast(
                ctx, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pending.intentSender)
            Log.i(TAG, "install session $sessionId committed ($trigger)")
            return true
        } catch (e: Exception) {
            // A session that failed part way is abandoned so it does not linger. The rethrow lets
            // installOrKeep report "install".
            runCatching { session.abandon() }
            throw e
        } finally {
            // Runs on every path, after commit and after abandon alike.
            runCatching { session.close() }
        }
    }

    /** An install confirmation waiting to be shown. */
    @Volatile var pendingConfirmation: Intent? = null

    /** Told about install results. */
    var installListener: ((ok: Boolean, detail: String?) -> Unit)? = null

    /** The `minChrome` from the last manifest. */
    @Volatile var lastMinChrome: Int? = null
        private set

    fun onInstallResult(ok: Boolean, detail: String?) {
        // Read once into a local, so a concurrent reset between the null check and the call cannot
        // drop the result.
        val l = installListener
        if (l != null) l(ok, detail)
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }
}
