/*
 * Passes the downloaded and total counts unchanged to updateUpdateDownloadProgress.
 */
package com.ixdabex.browser

internal fun MainActivity.reportDownloadProgressFirst(
    downloaded: Long,
    total: Long
) = updateUpdateDownloadProgress(downloaded, total)
