/*
 * Shows one of three lists, picked by the "mode" extra: bookmarks, history or downloads. A missing
 * or unknown mode shows bookmarks. render() sends each mode to its own method, which sets the
 * title, the clear button, a fresh list adapter and the empty-text flag. In downloads mode, a
 * main-thread ticker re-renders every second from onResume until onPause. Tapping a bookmark or
 * history row passes its URL to MainActivity and closes this screen, while download rows send
 * their button actions to DownloadEngine by task id.
 */
package com.ixdabex.browser.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.ixdabex.browser.MainActivity
import com.ixdabex.browser.R
import com.ixdabex.browser.data.BrowserDataStore
import com.ixdabex.browser.data.DownloadItem
import com.ixdabex.browser.download.DownloadEngine

class RecordsActivity : ComponentActivity() {

    private lateinit var store: BrowserDataStore
    /**
     * Read once in onCreate. An unknown value keeps its raw text, so render() falls back to
     * bookmarks and onResume never starts the ticker.
     */
    private var mode: String = MODE_BOOKMARKS
    private lateinit var titleView: TextView
    private lateinit var clearButton: Button
    private lateinit var listView: ListView
    private lateinit var emptyView: TextView
    /**
     * Bound to the main looper, so every ticker tick touches views on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the runnable now posted, or null, so stopDownloadsTicker can remove it.
     */
    private var downloadsTicker: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_records)
        // Runs before render() because a first render in downloads mode already calls
        // DownloadEngine.list().
        DownloadEngine.initialize(applicationContext)

        store = BrowserDataStore(this)
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_BOOKMARKS

        titleView = findViewById(R.id.recordsTitle)
        val backButton = findViewById<ImageButton>(R.id.backButton)
        clearButton = findViewById(R.id.clearButton)
        listView = findViewById(R.id.recordsList)
        emptyView = findViewById(R.id.emptyText)

        backButton.setOnClickListener { finish() }

        // In downloads mode this first render is static; the ticker starts only in onResume, and
        // its first refresh comes one second later.
        render()
    }

    override fun onResume() {
        super.onResume()
        if (mode == MODE_DOWNLOADS) {
            startDownloadsTicker()
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs in every mode; with no ticker posted it only leaves the field null.
        stopDownloadsTicker()
    }

    private fun render() {
        when (mode) {
            MODE_BOOKMARKS -> renderBookmarks()
            MODE_HISTORY -> renderHistory()
            MODE_DOWNLOADS -> renderDownloads()
            else -> renderBookmarks()
        }
    }

    private fun renderBookmarks() {
        val bookmarks = store.getBookmarks()
        titleView.text = getString(R.string.bookmarks)
        clearButton.isVisible = false

        // Each row shows the title and the URL on two lines.
        val items = bookmarks.map { "${it.title}\n${it.url}" }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        emptyView.isVisible = bookmarks.isEmpty()

        // The listeners capture this same bookmarks snapshot that built the adapter, so a position
        // always indexes the row that was tapped.
        listView.setOnItemClickListener { _, _, position, _ ->
            openInBrowser(bookmarks[position].url)
        }
        // Returning true consumes the long press, so the normal click handler does not also open
        // the bookmark.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val item = bookmarks[position]
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete))
                .setMessage(item.title.ifBlank { item.url })
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.delete)) { _, _ ->
                    store.removeBookmark(item.url)
                    Toast.makeText(this, getString(R.string.bookmark_removed), Toast.LENGTH_SHORT).show()
                    // Re-reads the store, so the adapter and both listeners move to the new list.
                    renderBookmarks()
                }
                .show()
            true
        }
    }

    private fun renderHistory() {
        val history = store.getHistory()
        titleView.text = getString(R.string.history)
        // The clear button is shared by modes, so each render sets its visibility, text, enabled
        // state and listener again.
        clearButton.isVisible = true
        clearButton.text = getString(R.string.clear_history)
        clearButton.isEnabled = true
        clearButton.setOnClickListener {
            store.clearHistory()
            renderHistory()
        }

        val items = history.map { "${it.title}\n${it.url}" }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        emptyView.isVisible = history.isEmpty()

        // History rows have no long-press action, only open.
        listView.setOnItemClickListener { _, _, position, _ ->
            openInBrowser(history[position].url)
        }
    }

    private fun renderDownloads() {
        val tasks = DownloadEngine.list()
        titleView.text = getString(R.string.downloads)
        clearButton.isVisible = true
        clearButton.text = getString(R.string.clear_downloads)
        clearButton.isEnabled = true
        clearButton.setOnClickListener {
            DownloadEngine.clearRecords()
            renderDownloads()
        }
        // A fresh adapter is built from a new snapshot on every render, including every ticker
        // tick; the scroll position is put back after it.
        val first = listView.firstVisiblePosition
        // Example: with row 3 scrolled 20px off the top, first=3 and top=-20, and
        // setSelectionFromTop puts it back there after the swap; with no children the offset is 0.
        val top = listView.getChildAt(0)?.top ?: 0
        listView.adapter = DownloadsAdapter(tasks)
        listView.setSelectionFromTop(first, top)
        emptyView.isVisible = tasks.isEmpty()
    }

    // Refreshes the downloads list every second while in downloads mode.
    private fun startDownloadsTicker() {
        // Clears any earlier chain first, so a second call never leaves two tickers posting at
        // once.
        stopDownloadsTicker()
        val ticker = object : Runnable {
            override fun run() {
                // Stops the chain without reposting if the mode is not downloads.
                if (mode != MODE_DOWNLOADS) return
                renderDownloads()
                // Each tick reposts itself, so refreshes go on until removeCallbacks drops the
                // pending one.
                uiHandler.postDelayed(this, 1000L)
            }
        }
        downloadsTicker = ticker
        uiHandler.postDelayed(ticker, 1000L)
    }

    private fun stopDownloadsTicker() {
        downloadsTicker?.let { uiHandler.removeCallbacks(it) }
        downloadsTicker = null
    }

    /**
     * Wraps a fixed snapshot; fresh status only shows up because each render builds a new adapter.
     */
    private inner class DownloadsAdapter(
        private val items: List<DownloadItem>
    ) : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        /**
         * Ids are just positions, so they change whenever the list order or length changes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reused rows are safe to bind, since every label, visibility, enabled state and
            // listener below is set again on each call.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_download_task, parent, false)
            val task = items[position]

            val fileNameText = view.findViewById<TextView>(R.id.downloadTitle)
            val urlText = view.findViewById<TextView>(R.id.downloadMeta)
            val progressText = view.findViewById<TextView>(R.id.downloadProgress)
            val retryButton = view.findViewById<Button>(R.id.btnRetry)
            val pauseButton = view.findViewById<Button>(R.id.btnPause)
            val resumeButton = view.findViewById<Button>(R.id.btnResume)
            val openButton = view.findViewById<Button>(R.id.btnOpen)
            val deleteButton = view.findViewById<Button>(R.id.btnDelete)

            fileNameText.text = task.fileName
            // Without a positive total the size shows as "?"; zero or negative byte counts format
            // as "0B".
            val total = if (task.totalBytes > 0) formatBytes(task.totalBytes) else "?"
            val done = formatBytes(task.downloadedBytes)
            val speed = "${formatBytes(task.speedBytesPerSec)}/s"
            val errorText = if (task.errorMessage.isBlank()) "" else "  ${task.errorMessage}"
            urlText.text = task.url
            // Example: 1572864 of 10485760 bytes at 524288 B/s gives "<status>  1.50MB / 10.00MB
            // 512.0KB/s", with any error text added after two spaces.
            progressText.text = "${statusText(task.status)}  $done / $total  $speed$errorText"

            // Statuses are matched as plain strings; any other value shows only the delete button.
            val running = task.status == "RUNNING"
            val paused = task.status == "PAUSED"
            val failed = task.status == "FAILED"
            val completed = task.status == "COMPLETED"
            val pending = task.status == "PENDING"

            retryButton.isVisible = failed
            // Pending tasks can be paused as well as running ones.
            pauseButton.isVisible = running || pending
            resumeButton.isVisible = paused
            openButton.isVisible = completed
            deleteButton.isVisible = true

            retryButton.isEnabled = failed
            pauseButton.isEnabled = running || pending
            resumeButton.isEnabled = paused
            openButton.isEnabled = completed
            deleteButton.isEnabled = true

            // Retry, pause and resume do not re-render; the ticker shows the new state within a
            // second, while delete re-renders at once.
            retryButton.setOnClickListener { DownloadEngine.retry(task.id) }
            pauseButton.setOnClickListener { DownloadEngine.pause(task.id) }
            resumeButton.setOnClickListener { DownloadEngine.resume(task.id) }
            openButton.setOnClickListener {
                val opened = DownloadEngine.openFile(this@RecordsActivity, task)
                // A false result from openFile is shown as a short toast.
                if (!opened) {
                    Toast.makeText(this@RecordsActivity, getString(R.string.download_open_failed), Toast.LENGTH_SHORT).show()
                }
            }
            deleteButton.setOnClickListener {
                DownloadEngine.delete(task.id)
                renderDownloads()
            }
            return view
        }
    }

    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0B"
        // Units step by 1024: 1023 gives "1023B", 1536 gives "1.5KB", and MB or GB get two
        // decimals, using the default locale's number format.
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024
        return when {
            bytes >= gb -> "%.2fGB".format(bytes / gb)
            bytes >= mb -> "%.2fMB".format(bytes / mb)
            bytes >= kb -> "%.1fKB".format(bytes / kb)
            else -> "${bytes}B"
        }
    }

    private fun statusText(status: String): String {
        // Any status not listed maps to the "unknown" label.
        return when (status) {
            "PENDING" -> getString(R.string.download_status_pending)
            "RUNNING" -> getString(R.string.download_status_running)
            "PAUSED" -> getString(R.string.download_status_paused)
            "COMPLETED" -> getString(R.string.download_status_success)
            "FAILED" -> getString(R.string.download_status_failed)
            else -> getString(R.string.download_status_unknown)
        }
    }

    private fun openInBrowser(url: String) {
        // The URL goes under the "open_url" extra, and CLEAR_TOP drops any activities above an
        // existing MainActivity in the task.
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_url", url)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        // Closes this screen so Back from the browser does not return to the list.
        finish()
    }

    companion object {
        /**
         * Callers put one of the MODE_ values under this key when starting the activity.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_BOOKMARKS = "bookmarks"
        const val MODE_HISTORY = "history"
        const val MODE_DOWNLOADS = "downloads"
    }
}
