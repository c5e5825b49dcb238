/*
 * Hides the download dialog, then installs the APK or, on failure or a missing file, shows a
 * localized toast.
 */
package com.ixdabex.browser

import android.widget.Toast
import java.io.File

internal fun MainActivity.finishUpdateDownload(ok: Boolean, apkFile: File) {
    hideUpdateDownloadDialog()
    if (!ok || !apkFile.exists()) {
        Toast.makeText(this, if (isChineseUiLanguage()) "下载更新失败" else "Failed to download update", Toast.LENGTH_LONG).show()
        return
    }
    installDownloadedApk(apkFile)
}
