package com.ixdabex.browser

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn
import standin.StandIn

/**
 * The start: does the host's part (device keystore, the internet on this machine), launches the
 * app at its splash, enters the address given as -Daddress=… and prints what the screen shows.
 * mvn -B -q test -Dtest=StartApp -Daddress=ech.test
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.register()
        StandIn.fromSystemProperties().use {
            val looper = shadowOf(Looper.getMainLooper())
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Advances the paused main looper by 900 ms of simulated time, running messages the
            // splash posted with delays up to that, before its started intent is read.
            looper.idleFor(Duration.ofMillis(900))
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            val web = shadowOf(main.webView)
            // The start page preview, or the update dialog, shows first.
            runUntil { web.lastLoadDataWithBaseURL != null || ShadowDialog.getLatestDialog()?.isShowing == true }
            val address = System.getProperty("address").orEmpty()
            if (address.isNotEmpty()) {
                // The count is taken first, so only a toast raised after this address ends the
                // wait.
                val before = ShadowToast.shownToastCount()
                main.enter(address)
                // The wait ends on a loaded URL, an open dialog, a new toast, or data last loaded
                // with no base URL.
                runUntil {
                    web.lastLoadedUrl != null || ShadowDialog.getLatestDialog()?.isShowing == true ||
                        ShadowToast.shownToastCount() > before || web.lastLoadDataWithBaseURL?.baseUrl == null
                }
            }
            val shown = main.webView.url
            // With no WebView URL, or on the blank-slot tab, the content came through
            // loadDataWithBaseURL, so its HTML is printed instead.
            println(if (shown == null || main.isCurrentTabBlankSlot()) "Page shown: ${web.lastLoadDataWithBaseURL?.data}" else "URL loaded: $shown")
            println("Indicators: ${main.indicators()}")
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true) {
                val texts = dialog.window!!.decorView.let { collectTexts(it) }
                println("Dialog: ${texts.joinToString(" | ")}")
            }
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        }
    }

    /**
     * Depth-first: a TextView gives its text unless blank, a ViewGroup joins its children's
     * results in child order, other views give nothing; buttons are TextViews, so their labels
     * appear too.
     */
    private fun collectTexts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
