/*
 * Exercises the settings bottom sheet, SettingsActivity, and the history and bookmark lists under
 * Robolectric, opening StandIn before each test and closing it after. mainWithPage makes a real
 * navigation to ech.test and waits until onPageFinished has written that page to history. Other
 * tests use it as the page for current_url, bookmarks and history. Each screen opened from a sheet
 * row is built from the intent that row produced, so it sees the extras handleOptionClick set.
 */
package com.ixdabex.browser

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.ConfigStore
import com.ixdabex.browser.config.DohProvider
import com.ixdabex.browser.config.LanguageMode
import com.ixdabex.browser.data.BrowserDataStore
import com.ixdabex.browser.i18n.LocaleController
import com.ixdabex.browser.ui.RecordsActivity
import com.ixdabex.browser.ui.SettingsActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    private lateinit var standIn: StandIn
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        standIn = StandIn.fromSystemProperties()
    }

    @After
    fun tearDown() = standIn.close()

    private fun openSheet(main: MainActivity): BottomSheetDialog {
        main.findViewById<Button>(R.id.openSettings).performClick()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /** Clicks the sheet's option row at index and returns the screen it opens. */
    private fun chooseOption(main: MainActivity, index: Int): Intent {
        val sheet = openSheet(main)
        // Finds the rows through the decor view by the "options" tag, as showSettingsSheet does;
        // the click must also dismiss the sheet.
        sheet.window!!.decorView.findViewWithTag<LinearLayout>("options").getChildAt(index).performClick()
        assertFalse(sheet.isShowing)
        return shadowOf(main).nextStartedActivity
    }

    /** MainActivity with a page loaded through the navigation and finished in the WebView. */
    private fun mainWithPage(): MainActivity {
        val main = startMain()
        // Makes the shadow WebView fire the client's page-finished callbacks on loads, so
        // onPageFinished writes history.
        shadowOf(main.webView).performSuccessfulPageLoadClientCallbacks()
        main.enter("ech.test")
        runUntil { BrowserDataStore(main).getHistory().isNotEmpty() }
        return main
    }

    private fun settingsFrom(intent: Intent) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    @Test
    fun eachSheetRowOpensItsScreen() {
        val main = mainWithPage()
        // Rows 0 to 2 must open RecordsActivity with mode extras bookmarks, history and downloads.
        val modes = (0..2).map { chooseOption(main, it) }.map { it.component!!.className to it.getStringExtra("mode") }
        val records = RecordsActivity::class.java.name
        assertEquals(listOf(records to "bookmarks", records to "history", records to "downloads"), modes)
        val settings = chooseOption(main, 3)
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // With a page loaded, row 3 passes that page's URL.
        assertEquals("https://ech.test", settings.getStringExtra("current_url"))
        openSheet(main).findViewById<Button>(R.id.btnSettingsDone)!!.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun choosingChineseIsSavedAppliedAndKeptByProviderSave() {
        val main = startMain()
        // Position 2 is Chinese; idling the looper delivers the selection event.
        openSheet(main).findViewById<Spinner>(R.id.languageSpinner)!!.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LanguageMode.CHINESE, ConfigStore(context).load().languageMode)
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        val settings = settingsFrom(Intent())
        settings.findViewById<Spinner>(R.id.providerSpinner).setSelection(1)
        settings.findViewById<Button>(R.id.saveButton).performClick()
        val saved = ConfigStore(context).load()
        assertEquals(DohProvider.DNSPOD, saved.dohProvider)
        // Saving a provider in SettingsActivity must keep the language chosen in the sheet.
        assertEquals(LanguageMode.CHINESE, saved.languageMode)
        // Resets the app-wide locale, which would otherwise carry over to later tests.
        LocaleController.apply(LanguageMode.AUTO)
    }

    @Test
    fun configRoundTripKeepsEveryFieldAndDamagedFileLoadsDefaults() {
        val config = AppConfig(DohProvider.GOOGLE, false, true, false, LanguageMode.ENGLISH, "agent/1")
        ConfigStore(context).save(config)
        assertEquals(config, ConfigStore(context).load())
        // Unreadable contents in config.toml.enc make load return a default AppConfig and not
        // throw.
        File(context.filesDir, "config.toml.enc").writeText("AAAA.garbage")
        assertEquals(AppConfig(), ConfigStore(context).load())
    }

    @Test
    fun historyRecordsAFinishedPageOpensItAndClears() {
        mainWithPage()
        val history = openRecords(RecordsActivity.MODE_HISTORY)
        val list = history.findViewById<ListView>(R.id.recordsList)
        // One row for the finished page, its text on two lines.
        assertEquals(listOf("https://ech.test\nhttps://ech.test"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        shadowOf(list).performItemClick(0)
        // The history row's intent restarts MainActivity, which runs the check again and turns
        // both indicators on.
        val reopened = startMain(shadowOf(history).nextStartedActivity)
        runUntil { shadowOf(reopened.webView).lastLoadedUrl != null }
        assertEquals("https://ech.test", shadowOf(reopened.webView).lastLoadedUrl)
        assertEquals("DoH on, ECH on", reopened.indicators())

        history.findViewById<Button>(R.id.clearButton).performClick()
        // Clear empties both the list shown and the store.
        assertEquals(0, list.adapter.count)
        assertTrue(BrowserDataStore(context).getHistory().isEmpty())
    }

    @Test
    fun addBookmarkFromSheetThenOpenAndDeleteInRecords() {
        val settings = settingsFrom(chooseOption(mainWithPage(), 3))
        val add = settings.findViewById<Button>(R.id.addBookmarkButton)
        add.performClick()
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast())
        add.performClick()
        // Adding the same URL a second time is refused.
        assertEquals("This URL is already bookmarked", ShadowToast.getTextOfLatestToast())
        // A settings screen opened with no page shown has nothing to bookmark.
        settingsFrom(chooseOption(startMain(), 3)).findViewById<Button>(R.id.addBookmarkButton).performClick()
        assertEquals("No page to bookmark", ShadowToast.getTextOfLatestToast())

        val bookmarks = openRecords(RecordsActivity.MODE_BOOKMARKS)
        val list = bookmarks.findViewById<ListView>(R.id.recordsList)
        shadowOf(list).performItemClick(0)
        // Tapping a bookmark sends its URL as open_url.
        assertEquals("https://ech.test", shadowOf(bookmarks).nextStartedActivity.getStringExtra("open_url"))
        // A long press asks for confirmation; the delete is checked after the main looper idles.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BrowserDataStore(context).getBookmarks().isEmpty())
    }
}
