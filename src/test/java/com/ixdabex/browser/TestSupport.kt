package com.ixdabex.browser

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.ixdabex.browser.download.DownloadEngine
import com.ixdabex.browser.ui.RecordsActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, in real time for the app's background threads, until done() or 10 s. */
fun runUntil(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun startMain(intent: Intent? = null): MainActivity {
    // DownloadEngine and FileProvider keep the first application's folders for the process, which
    // here outlives each test's application.
    DownloadEngine::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun openRecords(mode: String): RecordsActivity =
    Robolectric.buildActivity(RecordsActivity::class.java, Intent().putExtra(RecordsActivity.EXTRA_MODE, mode)).setup().get()

/** Types the address into the address bar and presses Go. */
fun MainActivity.enter(address: String) {
    findViewById<EditText>(R.id.addressBar).apply { setText(address) }.onEditorAction(EditorInfo.IME_ACTION_GO)
}

fun MainActivity.indicators(): String =
    "${findViewById<TextView>(R.id.dohStatus).text}, ${findViewById<TextView>(R.id.echStatus).text}"
