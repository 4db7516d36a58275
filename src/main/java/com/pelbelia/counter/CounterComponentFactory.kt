/*
 * The system asks this factory for each service it creates. Only an exact match on the library's
 * fully qualified class name is swapped; every other service is built by CoreComponentFactory as
 * usual.
 */
package com.pelbelia.counter

import android.app.Service
import android.content.Intent

import androidx.browser.customtabs.PostMessageService
import androidx.core.app.CoreComponentFactory

/**
 * Instantiates [ChromeOnlyPostMessageService] in place of the library's
 * [PostMessageService].
 */
class CounterComponentFactory : CoreComponentFactory() {

    override fun instantiateService(cl: ClassLoader, className: String, intent: Intent?): Service {
        if (className == PostMessageService::class.java.name) return ChromeOnlyPostMessageService()
        return super.instantiateService(cl, className, intent)
    }
}
