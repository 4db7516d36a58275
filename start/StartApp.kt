package com.pelbelia.counter

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the app under Robolectric as the launcher starts it, with the Chrome and
 * update server stand-ins present. Prints the home screen, presses Open till, lets the page load
 * and prints the launched till and what the page received. Not part of the test run.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val chrome = openTill { home ->
            waitFor { "checking" !in home.text(R.id.printer_line) }
            println("== Home screen")
            show(home.window.decorView)
        }
        val till = shadowOf(app).nextStartedActivity
        println("== Till launched: ${till.action} ${till.`package`} ${till.data}")
        println("== The page received")
        chrome.page.forEach(::println)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Button -> println("[${view.text}] ${if (view.isEnabled) "enabled" else "disabled"}")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
