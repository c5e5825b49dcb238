package com.ixdabex.browser

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.ConfigStore
import com.ixdabex.browser.config.LanguageMode
import java.io.File
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class UpdatePreviewTest {
    @get:Rule val web = TemporaryFolder()
    private lateinit var standIn: StandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        // 20,000 bytes cycling through the byte values give the download a real body; its content
        // is never checked.
        File(web.root, "app.apk").writeBytes(ByteArray(20_000) { it.toByte() })
        File(web.root, "preview.html").writeText("<p>preview one</p>")
        // Unlike fromSystemProperties, the web folder is this test's temporary folder, so tests
        // don't see each other's files.
        standIn = StandIn(18443, Path.of(System.getProperty("standin.zone")), web.root.toPath(),
            Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit")
    }

    @After
    fun tearDown() = standIn.close()

    private fun offer(versionCode: Int, apk: String = "app.apk") =
        File(web.root, "update.json").writeText("""{"versionCode": $versionCode, "downloadUrl": "https://app.example/$apk", "message": ""}""")

    private fun startAndWaitForDialog(): Pair<MainActivity, AlertDialog?> {
        val main = startMain()
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return main to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun newerVersionOffersUpdateInChineseThenDownloadsAndInstalls() {
        // Saved before startMain so the app starts in Chinese, which the expected dialog text
        // depends on.
        ConfigStore(RuntimeEnvironment.getApplication()).save(AppConfig(languageMode = LanguageMode.CHINESE))
        offer(2)
        val (main, dialog) = startAndWaitForDialog()
        assertEquals("检测到新版本，是否前往更新？", dialog!!.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download finishes off the main looper, so the install activity appears only after
        // runUntil has waited in real time.
        runUntil { shadowOf(main).peekNextStartedActivity() != null }
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        // The install URI has the content scheme, so the receiver needs this read grant to open
        // it.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sameVersionShowsNoDialog() {
        offer(1)
        startMain()
        // Waits until the app has asked for update.json, then sleeps and idles once more, so that
        // a dialog posted after the reply would already show before none is asserted.
        runUntil { StandIn.LOG.contains("GET app.example/update.json") }
        Thread.sleep(300)
        runUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun missingApkGivesFailureToastAndNoInstall() {
        offer(2, apk = "none.apk")
        val (main, dialog) = startAndWaitForDialog()
        assertEquals("A newer version is available. Update now?", dialog!!.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to download update", ShadowToast.getTextOfLatestToast())
        // Null means no activity was started, so no install followed the failed download.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun cancelFinishesTheApp() {
        offer(2)
        val (main, dialog) = startAndWaitForDialog()
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runUntil { main.isFinishing }
        assertTrue(main.isFinishing)
    }

    @Test
    fun previewShowsOnBlankPageOnlyAndCachedCopyShowsNextStart() {
        val main = startMain()
        val shown = shadowOf(main.webView)
        runUntil { shown.lastLoadDataWithBaseURL?.data == "<p>preview one</p>" }
        // The preview is loaded as data with its own URL as base, so relative links in it resolve
        // against app.example.
        assertEquals("https://app.example/preview.html", shown.lastLoadDataWithBaseURL.baseUrl)
        main.enter("ech.test")
        runUntil { shown.lastLoadedUrl != null }
        // Acts as a preview fetch that finishes after navigation; with a URL loaded, the late HTML
        // must not replace the page, so the last loaded data is still the first preview.
        main.loadFetchedPreview("<p>late preview</p>")
        assertEquals("<p>preview one</p>", shown.lastLoadDataWithBaseURL.data)

        // Offline, the next start shows the copy kept from the last fetch.
        standIn.close()
        assertEquals("<p>preview one</p>", shadowOf(startMain().webView).lastLoadDataWithBaseURL.data)
    }
}
