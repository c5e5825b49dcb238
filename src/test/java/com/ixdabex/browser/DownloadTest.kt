/*
 * Runs the download flow under Robolectric against a MockWebServer. Each download starts through
 * MainActivity's download listener and confirm dialog, and its state is read back from
 * DownloadEngine and from rows in the Records downloads list. The dispatcher serves one 48 KiB
 * body for every path. It honours an open-ended Range header, answers 404 for /missing while the
 * flag is set, adds a Content-Disposition name under /files/named and throttles /slow. tearDown
 * clears the engine's records before stopping the server, so each test starts with an empty list.
 */
package com.ixdabex.browser

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.ixdabex.browser.data.BrowserDataStore
import com.ixdabex.browser.data.DownloadItem
import com.ixdabex.browser.download.DownloadEngine
import com.ixdabex.browser.ui.RecordsActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val server = MockWebServer()
    /**
     * A repeating byte pattern, so a file with a gap or a wrong offset fails contentEquals.
     */
    private val content = ByteArray(48 * 1024) { (it % 251).toByte() }
    /**
     * Cleared by the retry test, so the same URL succeeds on its second request.
     */
    private var missing = true
    /**
     * Holds one entry per served request, null when it sent no Range; failing /missing requests
     * return before this and are not recorded.
     */
    private val ranges = mutableListOf<String?>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (path.startsWith("/missing") && missing) return MockResponse().setResponseCode(404)
                val range = request.getHeader("Range")
                ranges.add(range)
                // Example: "bytes=12288-" gives from = 12288 and a body of the last 49152 - 12288
                // = 36864 bytes; with no header, from is 0 and the whole body is sent.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val response = MockResponse().setHeader("Content-Type", "text/plain")
                    .setBody(Buffer().write(content, from, content.size - from))
                if (path.startsWith("/files/named")) response.setHeader("Content-Disposition", "attachment; filename=\"report.pdf\"")
                // Example: from = 12288 answers 206 with "bytes 12288-49151/49152".
                if (range != null) response.setResponseCode(206).setHeader("Content-Range", "bytes $from-${content.size - 1}/${content.size}")
                // The slow file leaves time to pause it.
                return if (path.startsWith("/slow")) response.throttleBody(4096, 100, TimeUnit.MILLISECONDS) else response
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        DownloadEngine.clearRecords()
        server.shutdown()
    }

    /** Starts a download the way a page does: MainActivity's DownloadListener, then its confirm dialog. */
    private fun downloadFromPage(path: String): DownloadItem {
        val main = startMain()
        val url = server.url(path).toString()
        // Calls the listener that onCreate registered, with a null Content-Disposition and an
        // unknown length of -1, then confirms the dialog it opens.
        shadowOf(main.webView).downloadListener.onDownloadStart(url, "test-agent", null, "application/octet-stream", -1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast appears only after the confirm handler has run, so the lookup below happens
        // after enqueue.
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        return DownloadEngine.list().first { it.url == url }
    }

    private fun waitForStatus(id: String, status: String): DownloadItem {
        runUntil { DownloadEngine.list().firstOrNull { it.id == id }?.status == status }
        return DownloadEngine.list().first { it.id == id }
    }

    /** The row of a download in Records after its next one-second refresh, and which of its buttons show. */
    private fun row(records: RecordsActivity, id: String): Pair<View, List<String>> {
        // A one-second advance of the main looper lets the list's periodic refresh run before the
        // row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = records.findViewById<ListView>(R.id.recordsList)
        // getView with no recycled view builds a fresh row. Its visible button labels are listed
        // in the fixed order retry, pause, resume, open, delete.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as DownloadItem).id == id }
        val view = list.adapter.getView(index, null, list)
        val shown = listOf(R.id.btnRetry, R.id.btnPause, R.id.btnResume, R.id.btnOpen, R.id.btnDelete)
            .map { view.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        return view to shown
    }

    @Test
    fun pageDownloadsCompleteAndRecordsOpensAndDeletesThem() {
        // Each download waits for COMPLETED before the next one starts. The query in
        // photo.png?size=2 is left out of the stored file name.
        val done = listOf("/files/data.csv", "/files/photo.png?size=2", "/files/named").map { waitForStatus(downloadFromPage(it).id, "COMPLETED") }
        // The quoted Content-Disposition name gives the extension of a URL that has none.
        assertEquals(listOf("data.csv", "photo.png", "named.pdf"), done.map { it.fileName })
        done.forEach { assertTrue(File(it.filePath).readBytes().contentEquals(content)) }

        val records = openRecords(RecordsActivity.MODE_DOWNLOADS)
        // A completed row offers only Open and Delete.
        assertEquals(listOf("Open", "Delete"), row(records, done[1].id).second)
        val (view, buttons) = row(records, done[0].id)
        assertEquals(listOf("Open", "Delete"), buttons)
        view.findViewById<Button>(R.id.btnOpen).performClick()
        // Open hands the file to another app as a content URI, not a file path.
        val opened = shadowOf(records).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content", opened.data?.scheme)

        view.findViewById<Button>(R.id.btnDelete).performClick()
        // Delete removes the file on disk as well as the record.
        assertFalse(File(done[0].filePath).exists())
        assertTrue(DownloadEngine.list().none { it.id == done[0].id })
    }

    @Test
    fun pausedDownloadResumesWithRangeRequest() {
        val started = downloadFromPage("/slow/big.bin")
        // Partial data lives in filePath + ".part"; waiting for more than 8192 bytes makes the
        // pause land mid-transfer.
        runUntil { File(started.filePath + ".part").length() > 8192 }
        val records = openRecords(RecordsActivity.MODE_DOWNLOADS)
        row(records, started.id).first.findViewById<Button>(R.id.btnPause).performClick()
        val paused = waitForStatus(started.id, "PAUSED")
        val (view, buttons) = row(records, paused.id)
        // A paused row offers Resume in place of Pause.
        assertEquals(listOf("Resume", "Delete"), buttons)

        view.findViewById<Button>(R.id.btnResume).performClick()
        // Growth beyond the paused count shows that the resumed job is writing to the .part file.
        runUntil { File(started.filePath + ".part").length() > paused.downloadedBytes + 8192 }
        // Paused and resumed at once, before the paused job has ended, it goes on as well.
        DownloadEngine.pause(started.id)
        DownloadEngine.resume(started.id)
        val done = waitForStatus(started.id, "COMPLETED")
        // The last request must ask for bytes from a nonzero offset, and the finished file must
        // still match the whole body byte for byte.
        assertTrue(ranges.last()!!.matches(Regex("bytes=[1-9][0-9]*-")))
        assertTrue(File(done.filePath).readBytes().contentEquals(content))
    }

    @Test
    fun downloadsListKeepsItsScrollPositionOnEachRefresh() {
        val store = BrowserDataStore(startMain())
        // Forty rows are added straight to the store, not through the engine.
        repeat(40) { store.addDownload("f$it.bin", server.url("/files/f$it").toString(), "", "", "", "", "") }
        val records = openRecords(RecordsActivity.MODE_DOWNLOADS)
        val list = records.findViewById<ListView>(R.id.recordsList)
        // Row 30 is scrolled to the top. After the one-second refresh it must still be first.
        list.setSelection(30)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(30, list.firstVisiblePosition)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(30, list.firstVisiblePosition)
    }

    @Test
    fun notFoundFailsThenRetryStartsAgainAndClearRemovesAll() {
        val started = downloadFromPage("/missing/report.txt")
        val failed = waitForStatus(started.id, "FAILED")
        // The engine records the status code in errorMessage.
        assertEquals("HTTP 404", failed.errorMessage)

        val records = openRecords(RecordsActivity.MODE_DOWNLOADS)
        val (view, buttons) = row(records, failed.id)
        // A failed row offers Retry and Delete.
        assertEquals(listOf("Retry", "Delete"), buttons)
        missing = false
        // With the flag cleared, the retried request gets the body, and the download completes
        // under the same id.
        view.findViewById<Button>(R.id.btnRetry).performClick()
        val done = waitForStatus(started.id, "COMPLETED")

        // Clear removes every record and the downloaded files too.
        records.findViewById<Button>(R.id.clearButton).performClick()
        assertFalse(File(done.filePath).exists())
        assertTrue(DownloadEngine.list().isEmpty())
    }
}
