package com.pelbelia.counter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.browser.trusted.ScreenOrientation
import androidx.browser.trusted.TrustedWebActivityDisplayMode
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

// The only place in the app that talks to Chrome: connect, create a session,
// ask for the message channel, and hand every message that arrives from the
// page to [CounterProtocol]. Android-specific actions go through [TapPort].
object TwaBridge {
    private const val TAG = "TwaBridge"
    const val CHROME = "com.android.chrome"
    private const val HELLO_PREFIX = "{\"type\":\"hello\""
    private const val KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE"

    // How often to ask for the message channel again, and how many times at most.
    private const val CHANNEL_RETRY_MS = 5_000L
    private const val MAX_REQUESTS = 3
    private const val POLL_MS = 5_000L
    private const val TAP_AFTER_READ_MS = 3_000L
    private val main = Handler(Looper.getMainLooper())

    // The only origin we ever talk to.
    private val origin: Uri by lazy { Uri.parse("https://shop.example") }

    @Volatile var session: CustomTabsSession? = null
        private set
    private var connection: CustomTabsServiceConnection? = null
    private var requests = 0
    @Volatile private var channelWorks = false
    private val waiting = ArrayList<(CustomTabsSession?) -> Unit>()

    // The Custom Tab is on screen.
    @Volatile var tillShown = false
        private set

    @Volatile private var tabShown = true
    @Volatile var channelReady = false
        private set

    // Ask for the channel again until a message has gone through.
    private val retryChannel = Runnable { if (!channelWorks) requestChannel() }

    // Polls the page while a channel is open and the tab is shown.
    private val pollTask = object : Runnable {
        override fun run() {
            // State can change between posting and running, so it is checked again. Once stopped,
            // the task does not repost itself.
            if (!channelReady || !tabShown) return
            protocol.poll()
            main.postDelayed(this, POLL_MS)
        }
    }

    // A read stops by itself a short while after it happened.
    private val tapListener = object : TapSticker.Listener {
        private var quiet: Runnable? = null
        override fun read(id: String) {
            // Listener calls are moved to the main thread, where the protocol and quiet are used.
            main.post {
                protocol.tapRead(id)
                // Each read cancels the stop pending from the previous read, so only the latest
                // read has a stop pending, 3 s after it.
                quiet?.let(main::removeCallbacks)
                quiet = Runnable { TapSticker.stopRead(id) }.also {
                    main.postDelayed(it, TAP_AFTER_READ_MS)
                }
            }
        }
        override fun stopped(id: String) { main.post { protocol.tapStopped(id) } }
    }

    // Android-side actions the protocol can ask for.
    private val tapPort = object : TapPort {
        // Before the first connect there is no context, so NONE is reported.
        override fun nfc() = appContext?.let(NfcStatus::read) ?: NfcState.NONE
        override fun offer(id: String, url: String) = TapSticker.offer(id, url)
        override fun stop(id: String) { TapSticker.stop(id) }
    }

    private fun send(json: String) {
        // Without a session the message is dropped.
        val s = session ?: return
        val sent = s.postMessage(json, null)
        // A successful post stops the channel retries. A failed post is only logged, not resent.
        if (sent == CustomTabsService.RESULT_SUCCESS) channelWorks = true
        else Log.w(TAG, "postMessage result=$sent")
        // Hello messages are reported to the diagnostics with their result.
        if (json.startsWith(HELLO_PREFIX))
            CounterDiag.helloSent(sent)
    }

    // Printing (see [ZcsPrinter]), created on first use.
    val printer: ZcsPrinter by lazy { ZcsPrinter(ZcsSdkHardware()) }

    // All the rules about which messages to reply to live in [CounterProtocol].
    private val protocol: CounterProtocol by lazy {
        CounterProtocol(printer, printer.executor,
            AppInfo("1.0.5", 6, "1.9.4", Build.MODEL),
            Updater::wireStatus, tapPort, "https://shop.example/s/",
            ::send)
    }

    // Set on connect; used for reading the NFC state.
    @Volatile private var appContext: Context? = null

    // Events from the Chrome session.
    private val callback = object : CustomTabsCallback() {
        override fun onRelationshipValidationResult(relation: Int, requestedOrigin: Uri,
                result: Boolean, extras: Bundle?) {
            Log.i(TAG, "relation $relation for $requestedOrigin -> $result")
            CounterDiag.validation(relation, requestedOrigin.toString(), result)
        }

        override fun onMessageChannelReady(extras: Bundle?) {
            Log.i(TAG, "channel ready")
            CounterDiag.channelReady()
            setChannel(true)
            protocol.sendHello()
        }

        override fun onPostMessage(message: String, extras: Bundle?) {
            val from = extras?.getString(OriginCheck.EXTRA)
            if (!OriginCheck.isAllowed(from, channelReady)) {
                Log.w(TAG, "message from an unexpected origin ignored")
                CounterDiag.fromPage(false)
                return
            }
            CounterDiag.fromPage(true)
            // The page sent something: the message made it that far.
            channelWorks = true
            protocol.onMessage(message)
        }

        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            when (navigationEvent) {
                TAB_SHOWN -> {
                    // setChannel(channelReady) keeps the channel state but starts or stops polling
                    // to match the tab's visibility.
                    tabShown = true; tillShown = true; setChannel(channelReady)
                }
                TAB_HIDDEN -> {
                    tabShown = false; tillShown = false; setChannel(channelReady)
                    TapSticker.stop(null)
                }
                // The tab navigated: the channel has to be asked for again.
                NAVIGATION_FINISHED -> {
                    TapSticker.stop(null)   // a fresh page neither needs nor wants a stale read
                    CounterDiag.navigationFinished()
                    // Resetting requests gives the new page the full three requests. Clearing
                    // channelWorks lets the retries run again until a message gets through.
                    setChannel(false); channelWorks = false; requests = 0; requestChannel()
                }
            }
        }
    }

    /** Chrome's version name, or null when Chrome is missing or disabled. */
    fun chromeVersionName(ctx: Context): String? = try {
        val pi = ctx.packageManager.getPackageInfo(CHROME, 0)
        // A null applicationInfo counts as enabled. Only an explicitly disabled Chrome gives null.
        if (pi.applicationInfo?.enabled != false) pi.versionName else null
    } catch (e: PackageManager.NameNotFoundException) { null }

    /** The major part of Chrome's version, or null. */
    fun chromeMajor(ctx: Context): Int? =
        chromeVersionName(ctx)?.substringBefore('.')?.toIntOrNull()

    fun connect(ctx: Context, ready: (CustomTabsSession?) -> Unit) {
        // With a session already present the callback runs at once. Otherwise it waits, and only
        // the first waiting caller binds. Each waiter is called exactly once, with the session or
        // null.
        session?.let { ready(it); return }
        waiting += ready
        if (connection != null) return

        val app = ctx.applicationContext
        appContext = app
        TapSticker.listener = tapListener
        val conn = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // A connection that has since been replaced must not set the session or flush the
                // waiters that now belong to the newer connection.
                if (connection !== this) return
                client.warmup(0)
                session = client.newSession(callback)
                Log.i(TAG, "connected, session=${session != null}")
                CounterDiag.sessionCreated(session != null)
                // Without a session the binding is of no use: drop it, so the next connect binds again.
                if (session == null) { connection = null; app.unbindService(this) }
                flush(session)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // A report about a connection that has already been replaced is ignored.
                if (connection !== this) return
                Log.w(TAG, "Chrome disconnected")
                CounterDiag.disconnected()
                session = null
                connection = null
                tillShown = false
                // Stop retries and polling before unbinding. Unbinding can throw if the service is
                // already unbound; that is only logged. With connection cleared, the next connect
                // binds afresh.
                main.removeCallbacks(retryChannel); setChannel(false)
                try { app.unbindService(this) }
                catch (e: IllegalArgumentException) { Log.w(TAG, "unbind after disconnect failed") }
            }
        }
        connection = conn
        val bound = try { CustomTabsClient.bindCustomTabsService(app, CHROME, conn)
            } catch (e: SecurityException) { false }
        CounterDiag.bind(bound)
        // Clearing connection lets a later connect try again. Every waiter receives null.
        if (!bound) { Log.w(TAG, "bind to Chrome failed"); connection = null; flush(null) }
    }

    private fun flush(s: CustomTabsSession?) {
        // Copy and clear before calling, so that a callback which calls connect again is queued
        // for the next flush instead of being lost by the clear.
        val pending = ArrayList(waiting); waiting.clear()
        pending.forEach { it(s) }
    }

    /**
     * Launches the till as a Trusted Web Activity in immersive mode, with the
     * keep-alive service attached. Returns false when the launch failed.
     */
    fun launch(activity: Activity, s: CustomTabsSession): Boolean {
        val barColour = 0xFF1C1C1E.toInt()
        val colours = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(barColour)
            .setNavigationBarColor(barColour)
            .build()
        val intent = TrustedWebActivityIntentBuilder(Uri.parse("https://shop.example/till"))
            .setDisplayMode(TrustedWebActivityDisplayMode.ImmersiveMode(true, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT))
            .setScreenOrientation(ScreenOrientation.PORTRAIT)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colours)
            .setDefaultColorSchemeParams(colours)
            .build(s)
        intent.intent.putExtra(KEEP_ALIVE,
            Intent().setClassName(activity.packageName, KeepAliveService::class.java.name))

        return try {
            intent.launchTrustedWebActivity(activity)
            // The flags are set only when the launch did not throw.
            tabShown = true; tillShown = true
            true
        } catch (e: Exception) {
            Log.w(TAG, "launch failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /** Asks Chrome to open a message channel to the page. */
    private fun requestChannel() {
        // Drop any pending retry first, so a direct call never leaves two retries queued.
        main.removeCallbacks(retryChannel)
        val s = session
        requests++
        val ok = s?.requestPostMessageChannel(origin, origin, Bundle()) ?: false
        Log.i(TAG, "requestPostMessageChannel #$requests -> $ok")
        CounterDiag.requestedChannel(ok, s != null)
        // Requests count up to MAX_REQUESTS: #1 schedules a retry, #2 schedules one, #3 does not.
        // That makes at most three requests 5 s apart. Without a session nothing is retried.
        if (s != null && requests < MAX_REQUESTS) main.postDelayed(retryChannel, CHANNEL_RETRY_MS)
    }

    private fun setChannel(open: Boolean) {
        channelReady = open
        main.removeCallbacks(pollTask)
        // Removing first keeps repeated calls from stacking two poll loops. The first poll comes
        // POLL_MS after the channel opens or the tab is shown.
        if (open && tabShown) main.postDelayed(pollTask, POLL_MS)
    }
}
