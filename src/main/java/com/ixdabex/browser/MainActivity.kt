/*
 * Runs the browser screen. onCreate loads the stored config, wires the WebView, the address bar
 * and the buttons, then either navigates to an "open_url" extra or shows the start-page preview,
 * and starts an update check. A navigation turns the typed text into a URL and, unless DoH is
 * temporarily disabled, runs an ECH preflight for the host on a background thread, then posts the
 * outcome back to the UI thread. The preview, update check and APK download also run on their own
 * threads, share one OkHttpClient, and return to the UI thread with runOnUiThread. The config
 * field is reloaded in onResume and replaced by the language spinner, so each navigation reads
 * whichever value was set last.
 */
package com.ixdabex.browser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixdabex.browser.config.AppConfig
import com.ixdabex.browser.config.ConfigStore
import com.ixdabex.browser.config.LanguageMode
import com.ixdabex.browser.data.BrowserDataStore
import com.ixdabex.browser.download.DownloadEngine
import com.ixdabex.browser.i18n.LocaleController
import com.ixdabex.browser.security.DohClient
import com.ixdabex.browser.security.DohException
import com.ixdabex.browser.security.DohUnavailableException
import com.ixdabex.browser.security.EchPreflightInterceptor
import com.ixdabex.browser.ui.RecordsActivity
import com.ixdabex.browser.ui.SettingsActivity
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The one browser page: an address bar whose navigation passes the DoH / ECH check first, the
 * settings sheet, page downloads, the update check and the start-page preview.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Public, so handleOptionClick can read the current URL and title from it.
     */
    lateinit var webView: WebView
    /**
     * Loaded in onCreate and again in onResume; the language spinner replaces it with a changed
     * copy and saves that copy.
     */
    lateinit var config: AppConfig
    /**
     * While true, navigate skips the DoH/ECH preflight, loads the URL directly and shows both
     * indicators as off.
     */
    var dohTemporarilyDisabled = false
    var updateDialogShown = false

    private lateinit var addressBar: EditText
    private lateinit var dohStatus: TextView
    private lateinit var echStatus: TextView
    /**
     * Set together with updateProgressBar by downloadAndInstallUpdateApk and cleared with it by
     * hideUpdateDownloadDialog; progress updates do nothing while the bar is null.
     */
    private var updateDownloadDialog: AlertDialog? = null
    private var updateProgressBar: ProgressBar? = null
    /**
     * One client serves the preview, the update check, the APK download and the DohClient built
     * for each navigation.
     */
    private val httpClient = OkHttpClient()
    /**
     * Lazy because cacheDir needs the activity's base context, which is not attached when fields
     * initialise. It holds the last preview fetched, which is shown at once on a later start.
     */
    private val previewCache by lazy { File(cacheDir, "preview.html") }

    /**
     * Parsed from the update JSON; latestVersionCode is compared with the installed
     * longVersionCode.
     */
    data class UpdateInfo(val latestVersionCode: Int, val downloadUrl: String, val message: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        config = ConfigStore(this).load()
        webView = findViewById(R.id.webView)
        addressBar = findViewById(R.id.addressBar)
        dohStatus = findViewById(R.id.dohStatus)
        echStatus = findViewById(R.id.echStatus)
        /**
         * Both indicators read off until a navigation sets them.
         */
        updateDohIndicator(on = false)
        updateEchIndicator(on = false)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Pages the app shows itself are data pages or the preview, so they stay out.
                if (url != null && URLUtil.isNetworkUrl(url) && url != PREVIEW_URL) {
                    // A page with a null title is stored with an empty title.
                    BrowserDataStore(this@MainActivity).addHistory(view.title.orEmpty(), url)
                }
            }
        }
        /**
         * The content length argument is ignored. The file name is guessed from the URL,
         * Content-Disposition and MIME type, and a null MIME type is passed on as an empty string.
         */
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            confirmDownload(url, userAgent, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType.orEmpty())
        }
        /**
         * Navigates on the keyboard's Go action or on a hardware Enter key-down. Returns true only
         * for those events, so an Enter key-up goes unhandled.
         */
        addressBar.setOnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_GO || enter) navigate(addressBar.text.toString())
            actionId == EditorInfo.IME_ACTION_GO || enter
        }
        findViewById<Button>(R.id.btnBack).setOnClickListener { webView.goBack() }
        findViewById<Button>(R.id.btnForward).setOnClickListener { webView.goForward() }
        findViewById<Button>(R.id.btnRefresh).setOnClickListener { webView.reload() }
        findViewById<Button>(R.id.openSettings).setOnClickListener { showSettingsSheet() }

        /**
         * An open_url extra, as sent by a tapped bookmark or history row, navigates at once;
         * otherwise the cached or fetched preview is shown.
         */
        val openUrl = intent.getStringExtra("open_url")
        if (openUrl != null) navigate(openUrl) else showPreview()
        checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        // SettingsActivity may have changed the config while this screen was in the background.
        config = ConfigStore(this).load()
        // Reapplying the user agent here lets a value changed in settings take effect on the next
        // load.
        webView.settings.userAgentString = config.unifiedUserAgent
    }

    private fun navigate(input: String) {
        val text = input.trim()
        if (text.isEmpty()) return
        val url = if (text.contains("://")) text else "https://$text"
        addressBar.setText(url)
        if (dohTemporarilyDisabled) {
            updateDohIndicator(on = false)
            updateEchIndicator(on = false)
            webView.loadUrl(url)
            return
        }
        // A URL that parses with no host passes an empty host to the preflight.
        val host = Uri.parse(url).host.orEmpty()
        // Built anew on each navigation, so the preflight uses the DoH provider in the current
        // config.
        val interceptor = EchPreflightInterceptor(DohClient(httpClient, config))
        // The preflight does network I/O, so it runs off the UI thread. Each handled outcome is
        // posted back with runOnUiThread because views may only be touched on that thread.
        thread {
            try {
                val ech = interceptor.inspect(host)
                runOnUiThread { navigateWithEch(ech, url) }
            } catch (e: DohUnavailableException) {
                runOnUiThread { navigateWithDohDisabled(url) }
            } catch (e: DohException) {
                runOnUiThread { showDnssecFailure(e) }
            }
        }
    }

    /**
     * True when no real page is shown: no URL yet, about:blank or the preview. handleOptionClick
     * then sends an empty URL and an empty title.
     */
    fun isCurrentTabBlankSlot(): Boolean {
        val url = webView.url
        return url == null || url == "about:blank" || url == PREVIEW_URL
    }

    fun updateDohIndicator(on: Boolean) = showIndicator(dohStatus, "DoH", on)

    fun updateEchIndicator(on: Boolean) = showIndicator(echStatus, "ECH", on)

    /**
     * Example: showIndicator(dohStatus, "DoH", true) shows "DoH on" in the safe colour; with false
     * it shows "DoH off" in the warn colour.
     */
    private fun showIndicator(view: TextView, name: String, on: Boolean) {
        view.text = if (on) "$name on" else "$name off"
        view.setTextColor(getColor(if (on) R.color.safe else R.color.warn))
    }

    /**
     * Shows a local message page in place of the site; the host is taken from the URL and escaped
     * by showPage.
     */
    fun showBlockedByEchPolicy(url: String) {
        val host = Uri.parse(url).host.orEmpty()
        showPage(
            if (isChineseUiLanguage()) "已拦截 $host：该网站不支持 ECH" else "Blocked $host: the site offers no ECH"
        )
    }

    /**
     * Only Continue loads the URL, through loadUrl. Cancel just closes the dialog, and nothing
     * loads.
     */
    fun showEchRiskDialog(url: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.ech_warning_title)
            .setMessage(R.string.ech_warning_body)
            .setPositiveButton(R.string.continue_anyway) { _, _ -> webView.loadUrl(url) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showDnssecFailurePage(message: String) {
        showPage(if (isChineseUiLanguage()) "DNSSEC 校验失败：$message" else "DNSSEC check failed: $message")
    }

    private fun showPage(message: String) {
        // The message is HTML-escaped, so a host or resolver text holding < or & shows as plain
        // text.
        val html = "<html><body><h3>${TextUtils.htmlEncode(message)}</h3></body></html>"
        // The null base URL gives the page no network origin. The page is not loaded through
        // loadUrl, so the tests can tell it apart from a site load.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /**
     * AUTO follows the first system locale. Any locale whose language code is "zh", such as zh-TW,
     * counts as Chinese; an empty locale list yields null and counts as not Chinese.
     */
    fun isChineseUiLanguage(): Boolean = when (config.languageMode) {
        LanguageMode.CHINESE -> true
        LanguageMode.ENGLISH -> false
        LanguageMode.AUTO -> ConfigurationCompat.getLocales(resources.configuration)[0]?.language == "zh"
    }

    /**
     * The guessed name can be edited before confirming. The current page is sent as referer, and
     * the cookies the WebView holds for the download URL are sent as cookie; a missing value
     * becomes an empty string. Any exception from initialize or enqueue is caught by runCatching
     * and shown as the failure toast.
     */
    private fun confirmDownload(url: String, userAgent: String, guessedName: String, mimeType: String) {
        val nameField = EditText(this).apply {
            setText(guessedName)
            setHint(R.string.download_filename_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.download_confirm_title)
            .setMessage(R.string.download_confirm_body)
            .setView(nameField)
            .setPositiveButton(R.string.download_action) { _, _ ->
                val started = runCatching {
                    DownloadEngine.initialize(applicationContext)
                    DownloadEngine.enqueue(
                        url = url,
                        fileName = nameField.text.toString(),
                        mimeType = mimeType,
                        userAgent = userAgent,
                        referer = webView.url.orEmpty(),
                        cookie = CookieManager.getInstance().getCookie(url).orEmpty(),
                    )
                }.isSuccess
                Toast.makeText(this, if (started) R.string.download_started else R.string.download_failed, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showSettingsSheet() {
        val dialog = BottomSheetDialog(this)
        val sheet = layoutInflater.inflate(R.layout.dialog_settings_sheet, null)
        dialog.setContentView(sheet)

        val languageSpinner = sheet.findViewById<Spinner>(R.id.languageSpinner)
        languageSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.language_auto), getString(R.string.language_english), getString(R.string.language_chinese)),
        )
        // Assumes the spinner order (auto, English, Chinese) matches LanguageMode's ordinal order,
        // both here and in values()[position] below.
        languageSpinner.setSelection(config.languageMode.ordinal)
        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val mode = LanguageMode.values()[position]
                // A selection event for the mode already set, such as the initial one, returns
                // here without saving or applying a locale.
                if (mode == config.languageMode) return
                config = config.copy(languageMode = mode)
                ConfigStore(this@MainActivity).save(config)
                LocaleController.apply(mode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // Every child of the view tagged "options" must be a TextView, or the cast throws. Each
        // row passes its own index, which handleOptionClick maps to a screen.
        val options = sheet.findViewWithTag<LinearLayout>("options")
        for (index in 0 until options.childCount) {
            val row = options.getChildAt(index) as TextView
            row.setOnClickListener(OptionClickListener(this, index, row, options, dialog))
        }
        sheet.findViewById<Button>(R.id.btnSettingsDone).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Shows any cached copy at once, then fetches a fresh one on a background thread. A network
     * error or a non-success status leaves the shown page as it is; only a successful body
     * overwrites the cache and is loaded.
     */
    private fun showPreview() {
        if (previewCache.exists()) loadCachedPreview(previewCache.readText())
        thread {
            val fetched = runCatching { fetch(PREVIEW_URL) }.getOrNull() ?: return@thread
            previewCache.writeText(fetched)
            runOnUiThread { loadFetchedPreview(fetched) }
        }
    }

    private fun checkForUpdate() {
        // Read on the UI thread before the worker thread starts.
        val installed = packageManager.getPackageInfo(packageName, 0).longVersionCode
        thread {
            // Any failure yields null and no dialog. That covers a network error, a non-success
            // status (fetch returns null and !! throws), malformed JSON, or a missing versionCode
            // or downloadUrl. An absent message becomes an empty string.
            val info = runCatching {
                val json = JSONObject(fetch(UPDATE_URL)!!)
                UpdateInfo(json.getInt("versionCode"), json.getString("downloadUrl"), json.optString("message"))
            }.getOrNull()
            // Example: if the installed version is 41, a versionCode of 42 shows the dialog; 41 or
            // lower does nothing.
            if (info != null && info.latestVersionCode > installed) runOnUiThread { showUpdateDialog(info) }
        }
    }

    /** The body of a successful GET, or null. */
    private fun fetch(url: String): String? =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() else null
        }

    /**
     * Shows a non-cancelable dialog with a horizontal bar on a scale of 100, then streams the APK
     * into a file on a background thread. Progress is posted once before the first byte and again
     * after each buffer is written. ok is true only for a successful response with a body copied
     * to the end without an exception; it is posted together with the file.
     */
    fun downloadAndInstallUpdateApk(url: String, versionCode: Int) {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        updateProgressBar = bar
        updateDownloadDialog = AlertDialog.Builder(this)
            .setTitle(if (isChineseUiLanguage()) "正在下载更新" else "Downloading update")
            .setView(bar)
            .setCancelable(false)
            .show()
        // mkdirs creates cacheDir/updates on first use; a file of the same version already there
        // is overwritten by outputStream.
        val apkFile = File(File(cacheDir, "updates").apply { mkdirs() }, "update-$versionCode.apk")
        thread {
            val ok = runCatching {
                httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@use false
                    // contentLength is -1 when the response gives no length.
                    val total = body.contentLength()
                    runOnUiThread { reportDownloadProgressFirst(0L, total) }
                    var downloaded = 0L
                    body.byteStream().use { input ->
                        apkFile.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                // Copied to a val because the lambda would otherwise capture the
                                // changing var; each post reports the count at its own read.
                                val done = downloaded
                                runOnUiThread { reportDownloadProgressSecond(done, total) }
                            }
                        }
                    }
                    true
                }
            }.getOrDefault(false)
            runOnUiThread { finishUpdateDownload(ok, apkFile) }
        }
    }

    /**
     * Example: 12,000 of 48,000 bytes gives 12,000 * 100 / 48,000 = 25. The product is taken in
     * Long, so large files do not overflow Int. A total of 0 or less makes the bar indeterminate
     * and leaves its progress alone.
     */
    fun updateUpdateDownloadProgress(downloaded: Long, total: Long) {
        val bar = updateProgressBar ?: return
        bar.isIndeterminate = total <= 0
        if (total > 0) bar.progress = (downloaded * 100 / total).toInt()
    }

    /**
     * Nulling both fields makes later progress calls return at once.
     */
    fun hideUpdateDownloadDialog() {
        updateDownloadDialog?.dismiss()
        updateDownloadDialog = null
        updateProgressBar = null
    }

    /**
     * getUriForFile throws unless the provider for "<packageName>.fileprovider" exposes this path.
     * The read grant lets the installer open the content URI, and NEW_TASK lets it start in its
     * own task.
     */
    fun installDownloadedApk(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Loads of this URL stay out of history and count as a blank slot.
         */
        private const val PREVIEW_URL = "https://app.example/preview.html"
        private const val UPDATE_URL = "https://app.example/update.json"

        /** Dismisses the settings sheet and opens the screen of the row at index. */
        internal fun handleOptionClick(
            activity: MainActivity,
            index: Int,
            view: TextView,
            layout: LinearLayout,
            dialog: BottomSheetDialog,
            v: View?,
        ) {
            dialog.dismiss()
            // Rows 0, 1 and 2 open Records in bookmarks, history and downloads mode; index 3 or
            // any higher index opens SettingsActivity.
            val modes = listOf(RecordsActivity.MODE_BOOKMARKS, RecordsActivity.MODE_HISTORY, RecordsActivity.MODE_DOWNLOADS)
            val intent = if (index < modes.size) {
                Intent(activity, RecordsActivity::class.java).putExtra(RecordsActivity.EXTRA_MODE, modes[index])
            } else {
                // The page shown, if any: a blank slot or the preview is no page to bookmark.
                val shown = !activity.isCurrentTabBlankSlot()
                // When no page is shown, empty extras reach SettingsActivity; in the tests its
                // add-bookmark button then reports "No page to bookmark".
                Intent(activity, SettingsActivity::class.java)
                    .putExtra("current_url", if (shown) activity.webView.url else "")
                    .putExtra("current_title", if (shown) activity.webView.title else "")
            }
            activity.startActivity(intent)
        }
    }
}
