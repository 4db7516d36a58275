package com.pelbelia.counter

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsCallback
import com.zcs.sdk.DriverManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.chrome.ChromeStandIn
import stubs.updates.UpdateServer

/** The device as each test finds it: the update stand-in serving this build, the printer ready. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val sdkPrinter get() = DriverManager.getInstance().printer
    private val started = ArrayList<ActivityController<out Activity>>()
    private var updates: UpdateServer? = null

    @Before
    fun device() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        serve(File("target/resources.ap_"))
    }

    /** Points the app's update setting at a stand-in holding [apk]. */
    protected fun serve(apk: File): UpdateServer {
        updates?.close()
        return UpdateServer(apk).also { updates = it; Updater.origin = it.origin }
    }

    /** Starts the activity that the manifest names for the launcher, as the launcher does. */
    protected fun launch(intent: Intent? = null): ActivityController<out Activity> {
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(start.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, start).also { started += it }.setup()
    }

    /** Runs the main looper until [done] holds, while the app's own threads work. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Chrome installed, home launched (shown to [onHome] once Open till is enabled), Open till
     * pressed and the till page loaded: the page has its hello.
     */
    protected fun openTill(onHome: (Activity) -> Unit = {}): ChromeStandIn {
        val chrome = ChromeStandIn.install(app)
        val home = launch().get()
        waitFor { home.findViewById<Button>(R.id.open_till).isEnabled }
        onHome(home)
        home.findViewById<Button>(R.id.open_till).performClick()
        waitFor { TwaBridge.tillShown }
        chrome.navigation(CustomTabsCallback.TAB_SHOWN)
        chrome.navigation(CustomTabsCallback.NAVIGATION_FINISHED)
        waitFor { chrome.page.any { it.startsWith("{\"type\":\"hello\"") } }
        return chrome
    }

    /** What the page has received of [type] with [id], in order. */
    protected fun ChromeStandIn.answers(type: String, id: String) =
        page.map(::JSONObject).filter { it.optString("type") == type && it.optString("id") == id }

    /** The page sends [message] and waits for the answers of [type] with [id]. */
    protected fun ChromeStandIn.ask(message: String, type: String, id: String, answers: Int = 1): List<JSONObject> {
        fromPage(message)
        var got = emptyList<JSONObject>()
        waitFor {
            got = answers(type, id)
            got.size >= answers
        }
        return got
    }

    protected fun tap(id: String, url: String) = """{"type":"tap","id":"$id","url":"$url"}"""

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @After
    fun leave() {
        // Chrome's process ends and the screens close, so the next test starts from nothing.
        shadowOf(app).boundServiceConnections.toList().forEach { it.onServiceDisconnected(ComponentName(TwaBridge.CHROME, "")) }
        started.forEach { runCatching { it.pause().stop().destroy() } }
        sdkPrinter.printerStatus = 0
        updates?.close()
    }
}
