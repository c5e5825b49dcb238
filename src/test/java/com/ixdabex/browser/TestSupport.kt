package com.ixdabex.browser

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, in real time for the app's background threads, until done() or 10 s. */
fun runUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
