/*
 * Checks the splash timing with Robolectric's paused main looper: nothing has started 899 ms after
 * launch, and at 900 ms MainActivity is started and the splash finishes.
 */
package com.ixdabex.browser

import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashOpensMainActivityAfter900msAndFinishes() {
        AndroidKeyStoreStandIn.register()
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Subtracts the time setup already used, so the looper stops exactly 899 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899 - (SystemClock.uptimeMillis() - start)))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        // Building MainActivity from the started intent checks that it launches without an
        // exception.
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }
}
