/*
 * Keeps bookmarks, browsing history and download records in one private SharedPreferences file,
 * with each list stored as a JSON array string under its own key. Every change reads the whole
 * list, edits it in memory and writes the whole array back. New entries go in at index 0, so each
 * list is kept newest first, and later code such as history pruning relies on that order. Reads
 * tolerate damaged data: an unparseable value gives an empty list and elements that are not
 * objects are skipped. History is cut by age and count both when it is written and when it is
 * read.
 */
package com.ixdabex.browser.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The context is used only to open the preferences file and is not kept as a field.
 */
class BrowserDataStore(context: Context) {
    private val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Returns false for a blank URL or one already bookmarked, and true once the new entry is
     * stored at the front; a blank title falls back to the URL.
     */
    fun addBookmark(title: String, url: String): Boolean {
        if (url.isBlank()) return false
        val now = System.currentTimeMillis()
        val list = getBookmarks().toMutableList()
        if (list.any { it.url == url }) return false
        list.add(0, BookmarkItem(title = title.ifBlank { url }, url = url, createdAt = now))
        saveBookmarks(list)
        return true
    }

    fun getBookmarks(): List<BookmarkItem> {
        // A missing key reads as "[]", and orEmpty covers the nullable result of getString;
        // malformed JSON then becomes an empty list, which the next save overwrites.
        val raw = pref.getString(KEY_BOOKMARKS, "[]").orEmpty()
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val list = mutableListOf<BookmarkItem>()
        for (i in 0 until arr.length()) {
            // Missing fields become an empty string or 0 rather than failing the read.
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                BookmarkItem(
                    title = obj.optString("title", ""),
                    url = obj.optString("url", ""),
                    createdAt = obj.optLong("createdAt", 0L),
                )
            )
        }
        return list
    }

    /**
     * Drops every entry with this URL and writes the list even when nothing matched.
     */
    fun removeBookmark(url: String) {
        val next = getBookmarks().filterNot { it.url == url }
        saveBookmarks(next)
    }

    fun addHistory(title: String, url: String) {
        if (url.isBlank()) return
        val now = System.currentTimeMillis()
        val list = getHistory().toMutableList()
        // Only the newest entry is compared, so reloading one page records it once, but visiting
        // A, B, A stores three entries.
        if (list.firstOrNull()?.url == url) return
        list.add(0, HistoryItem(title = title.ifBlank { url }, url = url, visitedAt = now))
        saveHistory(pruneHistory(list, now))
    }

    fun getHistory(): List<HistoryItem> {
        val raw = pref.getString(KEY_HISTORY, "[]").orEmpty()
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val list = mutableListOf<HistoryItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                HistoryItem(
                    title = obj.optString("title", ""),
                    url = obj.optString("url", ""),
                    visitedAt = obj.optLong("visitedAt", 0L),
                )
            )
        }
        // Entries can expire between writes, so each read prunes again. The list is saved only
        // when its size changed, so a read with nothing expired causes no write.
        val now = System.currentTimeMillis()
        val pruned = pruneHistory(list, now)
        if (pruned.size != list.size) saveHistory(pruned)
        return pruned
    }

    /**
     * Writing an empty array rather than removing the key reads back the same, since a missing key
     * also gives "[]".
     */
    fun clearHistory() {
        pref.edit().putString(KEY_HISTORY, "[]").apply()
    }

    /**
     * Throws IllegalArgumentException for a blank URL. Otherwise it stores a PENDING record with
     * zeroed counters and a random UUID id, and returns it so the caller has the id that the
     * update and remove methods need.
     */
    fun addDownload(
        fileName: String,
        url: String,
        mimeType: String,
        filePath: String,
        userAgent: String,
        referer: String,
        cookie: String,
    ): DownloadItem {
        if (url.isBlank()) throw IllegalArgumentException("url cannot be blank")
        val now = System.currentTimeMillis()
        val item = DownloadItem(
            fileName = fileName.ifBlank { "download" },
            url = url,
            createdAt = now,
            id = UUID.randomUUID().toString(),
            mimeType = mimeType,
            filePath = filePath,
            status = "PENDING",
            downloadedBytes = 0L,
            totalBytes = 0L,
            speedBytesPerSec = 0L,
            errorMessage = "",
            userAgent = userAgent,
            referer = referer,
            cookie = cookie,
        )
        val list = getDownloads().toMutableList()
        list.add(0, item)
        // With 500 records stored, the new one makes 501 and take(500) drops the last and oldest.
        // Only this method enforces the cap.
        saveDownloads(if (list.size > 500) list.take(500) else list)
        return item
    }

    /**
     * The status is always replaced, but each null argument keeps the stored value, so an error
     * message is cleared by passing "" and not null. An unknown id changes nothing.
     */
    fun updateDownloadState(
        id: String,
        status: String,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        speedBytesPerSecond: Long? = null,
        error: String? = null,
    ) {
        val list = getDownloads().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        val old = list[idx]
        list[idx] = old.copy(
            status = status,
            downloadedBytes = downloadedBytes ?: old.downloadedBytes,
            totalBytes = totalBytes ?: old.totalBytes,
            speedBytesPerSec = speedBytesPerSecond ?: old.speedBytesPerSec,
            errorMessage = error ?: old.errorMessage,
        )
        saveDownloads(list)
    }

    /**
     * Parses the whole stored list on each call.
     */
    fun getDownload(id: String): DownloadItem? {
        return getDownloads().firstOrNull { it.id == id }
    }

    /**
     * The name and path are always replaced, while the MIME type changes only when one is given.
     * An unknown id is ignored.
     */
    fun updateDownloadFileInfo(id: String, fileName: String, filePath: String, mimeType: String? = null) {
        val list = getDownloads().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        val old = list[idx]
        list[idx] = old.copy(
            fileName = fileName,
            mimeType = mimeType ?: old.mimeType,
            filePath = filePath,
        )
        saveDownloads(list)
    }

    fun removeDownload(id: String) {
        val list = getDownloads().filterNot { it.id == id }
        saveDownloads(list)
    }

    fun getDownloads(): List<DownloadItem> {
        val raw = pref.getString(KEY_DOWNLOADS, "[]").orEmpty()
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val list = mutableListOf<DownloadItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // These older fields count only when "status" is absent. For example, paused true
            // gives PAUSED whatever the id, paused false with downloadId 42 gives RUNNING, and
            // neither gives PENDING. saveDownloads does not write them, so after any save the
            // derived status is stored as "status".
            val legacyPaused = obj.optBoolean("paused", false)
            val legacyDownloadId = obj.optLong("downloadId", -1L)
            list.add(
                DownloadItem(
                    // Older entries have no id; their place gives one that is the same on each read, and a save keeps it.
                    id = obj.optString("id", "legacy-$i"),
                    fileName = obj.optString("fileName", "download"),
                    url = obj.optString("url", ""),
                    createdAt = obj.optLong("createdAt", 0L),
                    mimeType = obj.optString("mimeType", ""),
                    filePath = obj.optString("filePath", ""),
                    status = obj.optString(
                        "status",
                        if (legacyPaused) "PAUSED" else if (legacyDownloadId > 0L) "RUNNING" else "PENDING"
                    ),
                    downloadedBytes = obj.optLong("downloadedBytes", 0L),
                    totalBytes = obj.optLong("totalBytes", 0L),
                    speedBytesPerSec = obj.optLong("speedBytesPerSec", 0L),
                    errorMessage = obj.optString("errorMessage", ""),
                    userAgent = obj.optString("userAgent", ""),
                    referer = obj.optString("referer", ""),
                    cookie = obj.optString("cookie", ""),
                )
            )
        }
        return list
    }

    fun clearDownloads() {
        pref.edit().putString(KEY_DOWNLOADS, "[]").apply()
    }

    /**
     * Entries are written in list order, so the newest-first order survives a reload.
     */
    private fun saveBookmarks(items: List<BookmarkItem>) {
        val arr = JSONArray()
        items.forEach { b ->
            arr.put(
                JSONObject()
                    .put("title", b.title)
                    .put("url", b.url)
                    .put("createdAt", b.createdAt)
            )
        }
        pref.edit().putString(KEY_BOOKMARKS, arr.toString()).apply()
    }

    private fun saveHistory(items: List<HistoryItem>) {
        val arr = JSONArray()
        items.forEach { h ->
            arr.put(
                JSONObject()
                    .put("title", h.title)
                    .put("url", h.url)
                    .put("visitedAt", h.visitedAt)
            )
        }
        pref.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    private fun pruneHistory(items: List<HistoryItem>, now: Long): List<HistoryItem> {
        // 90 days times 86,400,000 ms puts the cutoff 7,776,000,000 ms before now. An entry
        // exactly at the cutoff is kept, and one read without visitedAt, which therefore holds 0,
        // is dropped.
        val cutoff = now - HISTORY_RETENTION_DAYS * DAY_MS
        // Filtering comes before take, and the list is newest first, so the limit keeps the most
        // recent surviving entries; the sequence stops after 50,000 matches.
        return items.asSequence()
            .filter { it.visitedAt >= cutoff }
            .take(HISTORY_MAX_ENTRIES)
            .toList()
    }

    private fun saveDownloads(items: List<DownloadItem>) {
        val arr = JSONArray()
        items.forEach { d ->
            arr.put(
                JSONObject()
                    .put("fileName", d.fileName)
                    .put("url", d.url)
                    .put("createdAt", d.createdAt)
                    .put("id", d.id)
                    .put("mimeType", d.mimeType)
                    .put("filePath", d.filePath)
                    .put("status", d.status)
                    .put("downloadedBytes", d.downloadedBytes)
                    .put("totalBytes", d.totalBytes)
                    .put("speedBytesPerSec", d.speedBytesPerSec)
                    .put("errorMessage", d.errorMessage)
                    .put("userAgent", d.userAgent)
                    .put("referer", d.referer)
                    .put("cookie", d.cookie)
            )
        }
        // apply writes to disk in the background, but the in-memory values update at once, so an
        // immediate getDownloads sees the change.
        pref.edit().putString(KEY_DOWNLOADS, arr.toString()).apply()
    }

    companion object {
        private const val PREF_NAME = "browser_data"
        private const val KEY_BOOKMARKS = "bookmarks"
        private const val KEY_HISTORY = "history"
        private const val KEY_DOWNLOADS = "downloads"
        /**
         * History older than this many days is dropped by pruneHistory.
         */
        private const val HISTORY_RETENTION_DAYS = 90L
        private const val HISTORY_MAX_ENTRIES = 50_000
        /**
         * Works out to 86,400,000 milliseconds in one day.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
