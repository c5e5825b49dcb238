/*
 * Drives address-bar navigation against the StandIn built from system properties. Each test checks
 * what the WebView was asked to load, which dialog or toast appeared, and the DoH/ECH indicator
 * texts. A test's config is saved through ConfigStore before the activity starts. StandIn.LOG is
 * cleared in setUp, so the provider test sees only its own queries.
 */
package com.ixdabex.browser

import android.content.DialogInterface
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.ConfigStore
import com.ixdabex.browser.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private var standIn: StandIn? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        standIn = StandIn.fromSystemProperties()
        StandIn.LOG.clear()
    }

    @After
    fun tearDown() {
        standIn?.close()
    }

    private fun saveConfig(config: AppConfig) = ConfigStore(RuntimeEnvironment.getApplication()).save(config)

    private fun navigateAndWait(address: String): MainActivity {
        val main = startMain()
        val web = shadowOf(main.webView)
        main.enter(address)
        // Waits for one of three outcomes: a URL load, a data page with a null base URL (the
        // blocked or DNSSEC page), or a showing dialog.
        runUntil {
            web.lastLoadedUrl != null || web.lastLoadDataWithBaseURL?.baseUrl == null && web.lastLoadDataWithBaseURL != null ||
                ShadowDialog.getLatestDialog()?.isShowing == true
        }
        return main
    }

    @Test
    fun echHostLoadsWithBothIndicatorsOn() {
        val main = navigateAndWait("ech.test")
        assertEquals("https://ech.test", shadowOf(main.webView).lastLoadedUrl)
        assertEquals("DoH on, ECH on", main.indicators())
    }

    @Test
    fun hostWithoutEchLoadsUnderDefaultConfig() {
        val main = navigateAndWait("  noech.test ")
        assertEquals("https://noech.test", shadowOf(main.webView).lastLoadedUrl)
        assertEquals("DoH on, ECH off", main.indicators())
    }

    @Test
    fun blockOnEchMissingShowsBlockedPage() {
        saveConfig(AppConfig(blockOnEchMissing = true))
        val main = navigateAndWait("https://noech.test/page")
        // A blocked host loads nothing by URL; the message arrives as a data page.
        assertEquals(null, shadowOf(main.webView).lastLoadedUrl)
        assertTrue(shadowOf(main.webView).lastLoadDataWithBaseURL.data.contains("Blocked noech.test"))
    }

    @Test
    fun withBothFlagsFalseTheRiskDialogAsksAndContinueLoads() {
        saveConfig(AppConfig(blockOnEchMissing = false, autoFallbackOnEchMissing = false))
        val main = navigateAndWait("noech.test")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Nothing loads until Continue is pressed.
        assertEquals(null, shadowOf(main.webView).lastLoadedUrl)
        assertEquals(main.getString(R.string.ech_warning_body), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { !dialog.isShowing }
        assertEquals("https://noech.test", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun servfailShowsFailurePageWithResolverMessage() {
        val main = navigateAndWait("servfail.test")
        // A SERVFAIL answer shows the resolver's message on the failure page and leaves both
        // indicators off.
        assertTrue(shadowOf(main.webView).lastLoadDataWithBaseURL.data.contains("DNSSEC validation failed at resolver (SERVFAIL)"))
        assertEquals("DoH off, ECH off", main.indicators())
    }

    @Test
    fun withTheStandInDownDohIsDisabledAndThePageLoads() {
        // Closing the server makes the resolver unreachable, so DoH is switched off and the page
        // loads without the check.
        standIn!!.close()
        val main = navigateAndWait("ech.test")
        assertEquals(main.getString(R.string.doh_temporarily_disabled), ShadowToast.getTextOfLatestToast())
        assertEquals("https://ech.test", shadowOf(main.webView).lastLoadedUrl)
        assertEquals("DoH off, ECH off", main.indicators())
        assertTrue(main.dohTemporarilyDisabled)
    }

    @Test
    fun providerSavedInSettingsIsAskedFirst() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Saves spinner position 3, the provider that the assertion below shows is queried at
        // dns.google.
        settings.findViewById<Spinner>(R.id.providerSpinner).setSelection(3)
        settings.findViewById<Button>(R.id.saveButton).performClick()
        StandIn.DOWN.add("dns.google")
        navigateAndWait("ech.test")
        StandIn.DOWN.clear()
        val queries = StandIn.LOG.filter { it.startsWith("POST") }
        // Only POST queries are compared: the saved provider is asked first, and because it is
        // marked down, dns.alidns.com is asked next.
        assertEquals(listOf("POST dns.google/dns-query", "POST dns.alidns.com/dns-query"), queries)
    }
}
