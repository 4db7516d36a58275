/*
 * Checks who may talk to the app: a post-message service that forwards only calls from Chrome's
 * uid, a rule on Chrome's uid and install source, and a rule on the page origin. The first test
 * drives the service through its AIDL stub while ShadowBinder sets the calling uid, then reads the
 * rejection count from the diagnostics report.
 */
package com.pelbelia.counter

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.IPostMessageService
import androidx.browser.customtabs.PostMessageService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBinder
import stubs.chrome.ChromeStandIn

class CallerChecksTest : AppTest() {
    @Test
    fun postMessageServiceFromTheFactoryPassesOnlyChrome() {
        ChromeStandIn.install(app)
        val service = Robolectric.setupService(PostMessageService::class.java)
        // The instance built for the library's PostMessageService is the app's
        // ChromeOnlyPostMessageService.
        assertTrue(service is ChromeOnlyPostMessageService)
        val binder = IPostMessageService.Stub.asInterface(service.onBind(Intent()))
        val calls = ArrayList<String>()
        // The proxy callback records each forwarded call as its method name and first argument, so
        // the final list shows exactly which messages got through.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICustomTabsCallback::class.java)) { _, method, args ->
            calls += "${method.name} ${args[0]}"
            null
        } as ICustomTabsCallback
        ShadowBinder.setCallingUid(ChromeStandIn.UID)
        binder.onPostMessage(callback, "from chrome", null)
        // 4242 is a uid other than Chrome's; its message must be dropped and counted in the report
        // with that uid.
        ShadowBinder.setCallingUid(4242)
        binder.onPostMessage(callback, "from another app", null)
        assertEquals(listOf("onPostMessage from chrome"), calls)
        assertTrue(Regex("Callers rejected: [1-9].* uid=4242").containsMatchIn(CounterDiag.report(app)))
    }

    @Test
    fun callerCheckWantsChromesUidAndASystemOrStoreInstall() {
        // A null install is refused. The lines after show the rule: the uid must match, and the
        // install must be a system or updated system app or come from the Play Store; a sideloaded
        // or merely debuggable one is refused.
        val uid = 10_001
        assertFalse(CallerCheck.isAllowed(uid, null))
        assertFalse(CallerCheck.isAllowed(uid + 1, CallerCheck.Installed(uid, ApplicationInfo.FLAG_SYSTEM)))
        assertTrue(CallerCheck.isAllowed(uid, CallerCheck.Installed(uid, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)))
        assertTrue(CallerCheck.isAllowed(uid, CallerCheck.Installed(uid, 0, CallerCheck.PLAY_STORE)))
        assertFalse(CallerCheck.isAllowed(uid, CallerCheck.Installed(uid, 0, "com.example.sideload")))
        assertFalse(CallerCheck.isAllowed(uid, CallerCheck.Installed(uid, ApplicationInfo.FLAG_DEBUGGABLE)))
    }

    @Test
    fun originCheckWantsTheShopOrAnOpenChannel() {
        // Origins match after trimming and lowercasing, and a trailing slash is ignored; a longer
        // host that only begins with the shop's is refused even on an open channel, and a null
        // origin passes only while the channel is open.
        assertTrue(OriginCheck.isAllowed(" HTTPS://Shop.Example ", channelOpen = false))
        assertTrue(OriginCheck.isAllowed("https://shop.example/", channelOpen = false))
        assertFalse(OriginCheck.isAllowed("https://shop.example.other", channelOpen = true))
        assertTrue(OriginCheck.isAllowed(null, channelOpen = true))
        assertFalse(OriginCheck.isAllowed(null, channelOpen = false))
    }
}
