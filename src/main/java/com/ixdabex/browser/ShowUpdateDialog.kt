/*
 * Shows a localized update prompt that the user cannot dismiss, only while the activity is alive
 * and updateDialogShown is unset; Cancel closes the app through finishAffinity, and Update starts
 * the APK download.
 */
package com.ixdabex.browser

import androidx.appcompat.app.AlertDialog

internal fun MainActivity.showUpdateDialog(info: MainActivity.UpdateInfo) {
    if (isFinishing || isDestroyed) return
    // The flag is set before the dialog is built, so repeated calls cannot stack a second prompt.
    if (updateDialogShown) return
    updateDialogShown = true

    AlertDialog.Builder(this)
        .setTitle(
            if (isChineseUiLanguage()) "发现新版本" else "Update available"
        )
        .setMessage(
            info.message.ifBlank {
                if (isChineseUiLanguage()) "检测到新版本，是否前往更新？" else "A newer version is available. Update now?"
            }
        )
        .setNegativeButton(getString(R.string.cancel)) { _, _ ->
            finishAffinity()
        }
        .setPositiveButton(if (isChineseUiLanguage()) "立即更新" else "Update") { _, _ ->
            downloadAndInstallUpdateApk(info.downloadUrl, info.latestVersionCode)
        }
        .setCancelable(false)
        .show()
}
