// Stand-in for Chrome, a host program that these machines don't have: its Custom Tabs service, as a
// browser's is, with a page side that receives the app's messages and can send its own and report
// navigation; and install(), which makes Chrome present on the Robolectric device.
package stubs.chrome

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChromeStandIn : CustomTabsService() {

    @Volatile private var session: CustomTabsSessionToken? = null

    /** What the page has received from the app, in order. */
    val page = CopyOnWriteArrayList<String>()

    override fun warmup(flags: Long) = true

    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean {
        session = sessionToken
        return true
    }

    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) =
        requestPostMessageChannel(sessionToken, postMessageOrigin, null, Bundle())

    /** Accepts, and opens the channel at once: the page has loaded by the time the app asks. */
    override fun requestPostMessageChannel(
        sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri, postMessageTargetOrigin: Uri?, extras: Bundle,
    ): Boolean {
        sessionToken.callback?.onMessageChannelReady(null)
        return true
    }

    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?): Int {
        page += message
        return RESULT_SUCCESS
    }

    /** The page sends [message] to the app, from [origin]. */
    fun fromPage(message: String, origin: String = PAGE_ORIGIN) {
        session?.callback?.onPostMessage(message, Bundle().apply { putString(ORIGIN_EXTRA, origin) })
    }

    /** The tab reports a navigation event (CustomTabsCallback.TAB_SHOWN, NAVIGATION_FINISHED, ...). */
    fun navigation(event: Int) {
        session?.callback?.onNavigationEvent(event, null)
    }

    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = false

    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null

    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false

    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false

    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    companion object {
        const val PACKAGE = "com.android.chrome"
        const val PAGE_ORIGIN = "https://shop.example"
        const val ORIGIN_EXTRA = "androidx.browser.customtabs.POST_MESSAGE_ORIGIN"
        const val UID = 10_153

        /** Installs Chrome [version] as a system app, with a stand-in behind its Custom Tabs binding. */
        fun install(app: Application, version: String = "153.0.6943.49"): ChromeStandIn {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = PACKAGE
                versionName = version
                applicationInfo = ApplicationInfo().apply {
                    packageName = PACKAGE
                    flags = ApplicationInfo.FLAG_SYSTEM
                    uid = UID
                }
            })
            val chrome = Robolectric.setupService(ChromeStandIn::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE),
                ComponentName(PACKAGE, ChromeStandIn::class.java.name),
                chrome.onBind(null),
            )
            return chrome
        }
    }
}
