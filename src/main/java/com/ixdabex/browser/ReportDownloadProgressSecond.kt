/*
 * Works like reportDownloadProgressFirst: both counts go straight to updateUpdateDownloadProgress.
 */
package com.ixdabex.browser

internal fun MainActivity.reportDownloadProgressSecond(
    downloaded: Long,
    total: Long
) = updateUpdateDownloadProgress(downloaded, total)
