/*
 * Shows cached HTML as the preview page, only while the current tab is a blank slot.
 */
package com.ixdabex.browser

internal fun MainActivity.loadCachedPreview(cached: String) {
    if (!isCurrentTabBlankSlot()) return
    webView.loadDataWithBaseURL(
        "https://app.example/preview.html",
        cached,
        "text/html",
        "utf-8",
        null
    )
}
