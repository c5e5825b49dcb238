/*
 * Runs browser file downloads in the background over HTTP, keeping each download's status, sizes
 * and paths in BrowserDataStore and writing bytes to a ".part" file beside its final path until it
 * completes. The public calls update the store and start or cancel one coroutine per download id;
 * each coroutine is tracked in the running map together with its OkHttp call, so both can be
 * cancelled. runDownload resumes from the .part length with a Range header, may rename the file
 * once response headers suggest a better name or MIME type, reports throttled progress, and
 * renames .part to the final file on success. initialize must run before any public method except
 * openFile.
 */
package com.ixdabex.browser.download

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ixdabex.browser.data.BrowserDataStore
import com.ixdabex.browser.data.DownloadItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadEngine {
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and every other download;
     * the IO dispatcher suits the blocking network reads and file writes in runDownload.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a download id to its current task. Each task removes its own entry when its job
     * completes, so a present entry may belong to a job that is still cancelling.
     */
    private val running = ConcurrentHashMap<String, RunningTask>()

    private lateinit var appContext: Context
    private lateinit var store: BrowserDataStore

    /**
     * One shared client serves every download.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Later calls are ignored, so the first context wins; only its application context is kept,
     * which avoids holding on to an activity.
     */
    fun initialize(context: Context) {
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        store = BrowserDataStore(appContext)
    }

    /**
     * The name gets an extension and a free path is reserved before the record is created, so the
     * stored filePath is already unique in the downloads directory. reset = true clears any
     * leftover files at that path before fetching.
     */
    fun enqueue(
        url: String,
        fileName: String,
        mimeType: String,
        userAgent: String,
        referer: String,
        cookie: String,
    ): DownloadItem {
        ensureInit()
        val resolvedName = ensureFilenameWithExtension(fileName, mimeType, url)
        val targetFile = allocateFile(resolvedName)
        val item = store.addDownload(
            fileName = resolvedName,
            url = url,
            mimeType = mimeType,
            filePath = targetFile.absolutePath,
            userAgent = userAgent,
            referer = referer,
            cookie = cookie,
        )
        start(item.id, reset = true)
        return item
    }

    fun pause(id: String) {
        ensureInit()
        // Under the same lock as the download loop's progress write, so that one cannot undo PAUSED.
        synchronized(this) {
            store.updateDownloadState(
                id = id,
                status = "PAUSED",
                speedBytesPerSecond = 0L,
            )
            // The call is cancelled as well as the job, because a blocking execute or read does
            // not check coroutine cancellation; cancelling the call makes it throw and end the
            // loop.
            running[id]?.let {
                it.callRef.get()?.cancel()
                it.job.cancel(CancellationException("paused by user"))
            }
        }
    }

    fun resume(id: String) {
        ensureInit()
        val item = store.getDownload(id) ?: return
        // Completed downloads stay as they are; reset = false keeps the .part file so the transfer
        // continues from its length.
        if (item.status == "COMPLETED") return
        start(id, reset = false)
    }

    fun retry(id: String) {
        ensureInit()
        val item = store.getDownload(id) ?: return
        running[id]?.let {
            it.callRef.get()?.cancel()
            it.job.cancel(CancellationException("retry by user"))
        }
        // Both the partial and the finished file are removed, so the restart fetches from byte
        // zero with no Range header.
        File(item.filePath + ".part").delete()
        File(item.filePath).delete()
        store.updateDownloadState(
            id = id,
            status = "PENDING",
            downloadedBytes = 0L,
            totalBytes = 0L,
            speedBytesPerSecond = 0L,
            error = "",
        )
        start(id, reset = true)
    }

    fun list(): List<DownloadItem> {
        ensureInit()
        return store.getDownloads()
    }

    fun clearRecords() {
        ensureInit()
        val items = store.getDownloads()
        // The ids are copied first because finishing jobs remove themselves from running while
        // this loop runs; pausing before deleting stops writers before their files go away.
        running.keys.toList().forEach { pause(it) }
        items.forEach {
            File(it.filePath + ".part").delete()
            File(it.filePath).delete()
        }
        store.clearDownloads()
    }

    fun delete(id: String) {
        ensureInit()
        running[id]?.let {
            it.callRef.get()?.cancel()
            it.job.cancel(CancellationException("deleted by user"))
        }
        // Cancellation happens before the record lookup, so a running task is stopped even when
        // its record is already gone.
        val item = store.getDownload(id) ?: return
        File(item.filePath + ".part").delete()
        File(item.filePath).delete()
        store.removeDownload(id)
    }

    fun openFile(context: Context, item: DownloadItem): Boolean {
        // Only completed downloads whose file still exists can be opened; other cases return false
        // without an intent.
        if (item.status != "COMPLETED") return false
        val file = File(item.filePath)
        if (!file.exists()) return false

        // The authority is the package name plus ".fileprovider", so a FileProvider with that
        // authority must be declared for this call to succeed.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, item.mimeType.ifBlank { "*/*" })
            // NEW_TASK lets a non-activity context start the viewer, and the read grant lets the
            // viewer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The job is created LAZY so it is stored in running and its completion handler is attached
     * before runDownload can run; runDownload relies on finding this task there to publish its
     * call.
     */
    private fun start(id: String, reset: Boolean) {
        // A cancelled job that has not ended yet is waited for instead of blocking the new start.
        val previous = running[id]
        // A job that is still active means the download is already running, so the call does
        // nothing.
        if (previous?.job?.isActive == true) return

        val callRef = AtomicReference<Call?>()
        val newJob = scope.launch(start = CoroutineStart.LAZY) {
            previous?.job?.join()
            runDownload(id, reset)
        }

        val task = RunningTask(job = newJob, callRef = callRef)
        running[id] = task
        newJob.invokeOnCompletion {
            // remove(id, task) drops the entry only while it still maps to this task, so a newer
            // task started by resume or retry is not unregistered.
            running.remove(id, task)
        }
        newJob.start()
    }

    /**
     * Reads the record, builds the request, streams the body into the .part file, and finishes
     * with COMPLETED, PAUSED or FAILED in the store.
     */
    private suspend fun runDownload(id: String, reset: Boolean) {
        val initial = store.getDownload(id) ?: return
        var targetFile = File(initial.filePath)
        var partFile = File(initial.filePath + ".part")

        if (reset) {
            partFile.delete()
            targetFile.delete()
        }

        partFile.parentFile?.mkdirs()
        // The resume offset is the .part length; a 1,000,000-byte .part file sends "Range:
        // bytes=1000000-".
        var downloadedBytes = if (partFile.exists()) partFile.length() else 0L

        val requestBuilder = Request.Builder().url(initial.url)
        if (downloadedBytes > 0L) {
            requestBuilder.header("Range", "bytes=$downloadedBytes-")
        }
        if (initial.userAgent.isNotBlank()) {
            requestBuilder.header("User-Agent", initial.userAgent)
        }
        if (initial.referer.isNotBlank()) {
            requestBuilder.header("Referer", initial.referer)
        }
        if (initial.cookie.isNotBlank()) {
            requestBuilder.header("Cookie", initial.cookie)
        }

        store.updateDownloadState(
            id = id,
            status = "RUNNING",
            speedBytesPerSecond = 0L,
            error = "",
        )

        try {
            val request = requestBuilder.build()
            val activeCall = client.newCall(request)
            // Publishing the call lets pause, retry and delete abort the blocking request.
            running[id]?.callRef?.set(activeCall)
            val response = activeCall.execute()

            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code}")
            }

            val body = response.body ?: throw IOException("Empty response body")
            // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
            val responseMime = body.contentType()?.toString().orEmpty().substringBefore(";")
            val headerName = parseFileNameFromContentDisposition(response.header("Content-Disposition"))
            val preferredName = refineFileName(
                currentName = initial.fileName,
                url = initial.url,
                requestMime = initial.mimeType,
                responseMime = responseMime,
                contentDispositionName = headerName,
            )
            val preferredMime = responseMime.ifBlank { initial.mimeType }
            // When the server suggests a different name or MIME type, a new free path is found in
            // the same directory; passing the current path as ownPath keeps it counted as free, so
            // an unchanged name keeps its file.
            if (preferredName != initial.fileName || preferredMime != initial.mimeType) {
                val newTarget = allocateFileInDir(preferredName, targetFile.parentFile, targetFile.absolutePath)
                if (newTarget.absolutePath != targetFile.absolutePath) {
                    val newPart = File(newTarget.absolutePath + ".part")
                    if (partFile.exists()) {
                        newPart.parentFile?.mkdirs()
                        partFile.renameTo(newPart)
                    }
                    targetFile = newTarget
                    partFile = newPart
                    // After the rename the offset is re-read from the moved .part file; if no
                    // .part existed, the earlier offset is kept.
                    downloadedBytes = if (partFile.exists()) partFile.length() else downloadedBytes
                }
                store.updateDownloadFileInfo(
                    id = id,
                    fileName = preferredName,
                    filePath = targetFile.absolutePath,
                    mimeType = preferredMime,
                )
            }

            val isPartialResponse = response.code == 206
            // A 200 answer to a Range request carries the whole file, so the .part file is
            // discarded and writing starts from zero instead of appending a second copy.
            if (downloadedBytes > 0L && !isPartialResponse) {
                downloadedBytes = 0L
                partFile.delete()
            }

            val contentLength = body.contentLength()
            // For 206 the total comes from Content-Range ("bytes 1000-1999/5000" gives 5000), else
            // from Content-Length plus the bytes already held; for 200 it is Content-Length. An
            // unknown size is stored as 0.
            val totalBytes = if (isPartialResponse) {
                val contentRangeTotal = parseTotalFromContentRange(response.header("Content-Range"))
                contentRangeTotal
                    ?: contentLength.takeIf { it > 0L }?.plus(downloadedBytes)
                    ?: 0L
            } else {
                contentLength.takeIf { it > 0L } ?: 0L
            }

            val append = downloadedBytes > 0L
            body.byteStream().use { input ->
                FileOutputStream(partFile, append).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = downloadedBytes
                    var lastTick = System.currentTimeMillis()
                    var bytesInWindow = 0L
                    // The loop checks for cancellation between reads, so a paused job stops after
                    // at most one more buffer.
                    while (coroutineContext.isActive) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        output.write(buffer, 0, bytesRead)
                        done += bytesRead
                        bytesInWindow += bytesRead

                        // Progress and speed are reported at most every 800 ms.
                        val now = System.currentTimeMillis()
                        if (now - lastTick >= 800L) {
                            val delta = max(1L, now - lastTick)
                            // Bytes per second over the window: 2,400,000 bytes in 800 ms gives
                            // 3,000,000.
                            val speed = bytesInWindow * 1000L / delta
                            // The same lock as pause; checking isActive inside it means a PAUSED
                            // written by pause is not overwritten with RUNNING by a progress
                            // update already in flight.
                            synchronized(this) {
                                if (coroutineContext.isActive) store.updateDownloadState(
                                    id = id,
                                    status = "RUNNING",
                                    downloadedBytes = done,
                                    totalBytes = totalBytes,
                                    speedBytesPerSecond = speed,
                                )
                            }
                            lastTick = now
                            bytesInWindow = 0L
                        }
                    }
                }
            }

            // A cancelled download leaves its .part file in place for a later resume and does not
            // touch the status pause already wrote.
            if (!coroutineContext.isActive) {
                return
            }

            if (partFile.exists()) {
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                partFile.renameTo(targetFile)
            }

            // With an unknown total, the final file size is recorded as the total.
            val finalBytes = if (totalBytes > 0L) totalBytes else targetFile.length()
            store.updateDownloadState(
                id = id,
                status = "COMPLETED",
                downloadedBytes = targetFile.length(),
                totalBytes = finalBytes,
                speedBytesPerSecond = 0L,
                error = "",
            )
        } catch (cancel: CancellationException) {
            // When cancellation arrives as an exception, a record still marked RUNNING becomes
            // PAUSED; deleted records and other states are left as they are.
            val current = store.getDownload(id)
            if (current?.status == "RUNNING") {
                store.updateDownloadState(
                    id = id,
                    status = "PAUSED",
                    speedBytesPerSecond = 0L,
                )
            }
        } catch (e: Exception) {
            val current = store.getDownload(id)
            // A failure caused by pause cancelling the call arrives here as an IOException;
            // skipping PAUSED and COMPLETED keeps it from being recorded as FAILED.
            if (current != null && current.status != "PAUSED" && current.status != "COMPLETED") {
                store.updateDownloadState(
                    id = id,
                    status = "FAILED",
                    speedBytesPerSecond = 0L,
                    error = e.message ?: "download failed",
                )
            }
        } finally {
            // Clears and cancels the published call, so later cancel requests no longer reach a
            // finished request.
            running[id]?.callRef?.getAndSet(null)?.cancel()
        }
    }

    private fun allocateFile(fileName: String): File {
        return allocateFileInDir(fileName, null)
    }

    private fun parseTotalFromContentRange(contentRange: String?): Long? {
        if (contentRange.isNullOrBlank()) return null
        val slashIndex = contentRange.lastIndexOf('/')
        if (slashIndex <= 0 || slashIndex >= contentRange.length - 1) return null
        return contentRange.substring(slashIndex + 1).toLongOrNull()
    }

    /**
     * The filename* form is preferred over filename; its charset prefix before '' is dropped and
     * the rest URL-decoded, so "UTF-8''report%20v2.pdf" gives "report v2.pdf". If decoding fails,
     * null is returned without falling back to filename=.
     */
    private fun parseFileNameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrBlank()) return null
        val parts = contentDisposition.split(";").map { it.trim() }
        val encodedPart = parts.firstOrNull { it.startsWith("filename*=", ignoreCase = true) }
        if (encodedPart != null) {
            val raw = encodedPart.substringAfter("=", "").trim()
            val decodableRaw = raw.substringAfter("''", raw)
            return runCatching {
                URLDecoder.decode(decodableRaw, StandardCharsets.UTF_8.name())
            }.getOrNull()
        }
        val filenamePart = parts.firstOrNull { it.startsWith("filename=", ignoreCase = true) }
        if (filenamePart != null) {
            return filenamePart.substringAfter("=", "").trim().removeSurrounding("\"")
        }
        return null
    }

    /**
     * Keeps the current base name and replaces only its extension; the Content-Disposition name
     * supplies just an extension. For example, "file.php" with header "report.pdf" and no URL
     * extension gives "file.pdf", and with no extension found "file.bin".
     */
    private fun refineFileName(
        currentName: String,
        url: String,
        requestMime: String,
        responseMime: String,
        contentDispositionName: String?,
    ): String {
        val base = sanitizeFileName(currentName) ?: "download"
        val baseName = base.substringBeforeLast(".", base)
        val ext = chooseExtension(
            responseMime = responseMime,
            requestMime = requestMime,
            url = url,
            headerName = sanitizeFileName(contentDispositionName),
        )
        return if (ext.isNotBlank()) "$baseName.$ext" else "$baseName.bin"
    }

    /**
     * Order: URL path extension, then header file name extension, then response MIME, then request
     * MIME; the first non-blank one wins, else an empty string.
     */
    private fun chooseExtension(
        responseMime: String,
        requestMime: String,
        url: String,
        headerName: String?,
    ): String {
        extractUrlExtension(url).let { if (it.isNotBlank()) return it }
        headerName?.substringAfterLast(".", "")?.lowercase(Locale.ROOT)?.let {
            if (it.isNotBlank()) return it
        }
        MimeTypeMap.getSingleton().getExtensionFromMimeType(responseMime)?.lowercase(Locale.ROOT)?.let {
            if (it.isNotBlank()) return it
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(requestMime)?.lowercase(Locale.ROOT).orEmpty()
    }

    /**
     * Only the last path segment counts, and only 1 to 8 lowercase letters or digits are accepted:
     * "/a/b.tar.gz" gives "gz", "/dir.v2/file" gives "".
     */
    private fun extractUrlExtension(url: String): String {
        val fromUrl = runCatching { Uri.parse(url).path }.getOrNull().orEmpty()
        val ext = fromUrl.substringAfterLast('/', "").substringAfterLast('.', "")
        val sanitized = ext.trim().lowercase(Locale.ROOT)
        return if (sanitized.matches(Regex("[a-z0-9]{1,8}"))) sanitized else ""
    }

    private fun sanitizeFileName(name: String?): String? {
        if (name.isNullOrBlank()) return null
        return name
            .trim()
            .replace("\\", "_")
            .replace("/", "_")
            .takeIf { it.isNotBlank() }
    }

    /**
     * Defaults to the app's external Downloads directory, falling back to internal storage. A name
     * is free when neither it nor its .part exists, or when it is ownPath; otherwise "(n)" is
     * tried from 1 upward, so "a.pdf" becomes "a(1).pdf", then "a(2).pdf". A leading dot is not
     * treated as an extension, so ".hidden" becomes ".hidden(1)".
     */
    private fun allocateFileInDir(fileName: String, dir: File?, ownPath: String? = null): File {
        val targetDir = dir ?: (appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: appContext.filesDir)
        targetDir.mkdirs()

        val safeName = fileName
            .replace('/', '_')
            .replace('\\', '_')
            .trim()
            .takeUnless { it.isBlank() || it == "." || it == ".." }
            ?: "download.bin"
        var candidate = File(targetDir, safeName)
        if (candidate.absolutePath == ownPath || (!candidate.exists() && !File(candidate.absolutePath + ".part").exists())) {
            return candidate
        }

        val dot = safeName.lastIndexOf('.')
        val stem = if (dot > 0) safeName.substring(0, dot) else safeName
        val ext = if (dot > 0) safeName.substring(dot) else ""
        var index = 1
        while (true) {
            candidate = File(targetDir, "$stem($index)$ext")
            if (candidate.absolutePath == ownPath || (!candidate.exists() && !File(candidate.absolutePath + ".part").exists())) {
                return candidate
            }
            index++
        }
    }

    /**
     * A name with a dot anywhere except at the end is kept as is; otherwise the extension comes
     * from the MIME type, then from the URL's last path segment, then "bin". For example, "report"
     * with "application/pdf" gives "report.pdf".
     */
    private fun ensureFilenameWithExtension(fileName: String, mimeType: String, url: String): String {
        val cleanName = fileName.ifBlank { "download" }.trim()
        if (cleanName.contains('.') && !cleanName.endsWith(".")) {
            return cleanName
        }

        val extByMime = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.trim()
            ?.lowercase()
            .orEmpty()
        if (extByMime.isNotBlank()) {
            return "$cleanName.$extByMime"
        }

        val fromLastSegment = runCatching { Uri.parse(url).lastPathSegment }.getOrNull().orEmpty()
        val extByUrl = fromLastSegment.substringAfterLast('.', "").lowercase()
        if (extByUrl.isNotBlank()) {
            return "$cleanName.$extByUrl"
        }
        return "$cleanName.bin"
    }

    /**
     * Every public method except openFile calls this first, so use before initialize fails fast
     * instead of hitting an uninitialized lateinit.
     */
    private fun ensureInit() {
        if (!::appContext.isInitialized) {
            throw IllegalStateException("DownloadEngine not initialized")
        }
    }

    /**
     * Holds the job together with its network call because cancelling the job alone does not
     * interrupt a blocking OkHttp read.
     */
    private data class RunningTask(
        val job: Job,
        val callRef: AtomicReference<Call?> = AtomicReference(),
    )
}
